package com.dorrevio.reset_world

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin

/** Lee y guarda el [ResetState] en `state.yml`, dentro de la carpeta del plugin. */
object StateStore {

    // ------------------------------------------------------------ Fichero --

    private fun file(plugin: JavaPlugin) = File(plugin.dataFolder, "state.yml")

    /** Estado guardado, o uno nuevo si aun no hay nada guardado. */
    fun load(plugin: JavaPlugin): ResetState {
        val yaml = YamlConfiguration()
        // With no file every key is missing, giving null worlds, not resetting, counter 0 and no
        // saved modes.
        if (file(plugin).exists()) yaml.load(file(plugin))
        // Saved mode values are read back through toString, so any scalar stored there comes back
        // as its text.
        return ResetState(
            yaml.getString("current-world"),
            yaml.getString("base-world"),
            yaml.getBoolean("resetting"),
            yaml.getInt("counter"),
            yaml.getConfigurationSection("previous-modes")?.getValues(false)
                ?.mapValuesTo(mutableMapOf()) { it.value.toString() } ?: mutableMapOf()
        )
    }

    fun save(plugin: JavaPlugin, state: ResetState) {
        // This builds a fresh configuration each time, so any key not set below is dropped from
        // state.yml.
        val yaml = YamlConfiguration()
        yaml.set("current-world", state.currentWorld)
        yaml.set("base-world", state.baseWorld)
        yaml.set("resetting", state.resetting)
        yaml.set("counter", state.counter)
        yaml.set("previous-modes", state.previousModes)
        yaml.save(file(plugin))
    }
}
