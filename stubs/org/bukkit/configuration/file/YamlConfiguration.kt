// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.configuration.file

import java.io.File
import java.io.Reader
import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

abstract class FileConfiguration : ConfigurationSection {
    var defaults: ConfigurationSection? = null
    protected val data = LinkedHashMap<String, Any?>()

    override fun get(path: String): Any? =
        path.split('.').fold<String, Any?>(data) { node, part -> (node as? Map<*, *>)?.get(part) }
            ?: defaults?.get(path)

    @Suppress("UNCHECKED_CAST")
    override fun set(path: String, value: Any?) {
        val parts = path.split('.')
        var node: MutableMap<String, Any?> = data
        parts.dropLast(1).forEach { node = node.getOrPut(it) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?> }
        if (value == null) node.remove(parts.last()) else node[parts.last()] = value
    }

    /**
     * This ignores deep and returns only the top level, with nested values as plain maps, whereas
     * Bukkit lists nested keys by path when deep is true.
     */
    override fun getValues(deep: Boolean): Map<String, Any?> = LinkedHashMap(data)

    abstract fun loadFromString(contents: String)
    abstract fun saveToString(): String

    fun load(reader: Reader) = loadFromString(reader.readText())
    fun load(file: File) = file.reader().use { load(it) }
    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(saveToString())
    }
}

class YamlConfiguration : FileConfiguration() {
    override fun loadFromString(contents: String) {
        data.clear()
        Yaml().load<Map<String, Any?>>(contents)?.let { data.putAll(it) }
    }

    override fun saveToString(): String =
        Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(data)
}
