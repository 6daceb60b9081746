// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.plugin.java

import java.io.File
import java.nio.file.Files
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    lateinit var server: Server
        private set
    lateinit var dataFolder: File
        private set
    private lateinit var pluginName: String
    override val name get() = pluginName
    val logger: Logger by lazy { Logger.getLogger(name) }

    private val configFile get() = File(dataFolder, "config.yml")
    private var loadedConfig: FileConfiguration? = null

    /** config.yml de la carpeta del plugin, con el del jar como valores por defecto. */
    val config: FileConfiguration
        get() = loadedConfig ?: YamlConfiguration().also {
            if (configFile.exists()) it.load(configFile)
            it.defaults = YamlConfiguration().apply { resource()?.reader()?.use { reader -> load(reader) } }
            loadedConfig = it
        }

    /** Lo llama el servidor al cargar el plugin. */
    internal fun init(server: Server, name: String, dataFolder: File) {
        this.server = server
        this.pluginName = name
        this.dataFolder = dataFolder
    }

    private fun resource() = javaClass.getResourceAsStream("/config.yml")

    open fun onEnable() {}
    open fun onDisable() {}
    open fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean = false

    fun saveDefaultConfig() {
        if (configFile.exists()) return
        dataFolder.mkdirs()
        // A missing jar resource is skipped silently here, whereas Bukkit's saveDefaultConfig
        // throws in that case.
        resource()?.use { Files.copy(it, configFile.toPath()) }
    }

    /**
     * Write errors propagate from this stub, whereas Bukkit's saveConfig catches them and logs
     * them.
     */
    fun saveConfig() = config.save(configFile)
}
