// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.configuration

interface ConfigurationSection {
    fun get(path: String): Any?
    fun set(path: String, value: Any?)
    fun getValues(deep: Boolean): Map<String, Any?>

    fun getString(path: String): String? = get(path)?.toString()
    fun getBoolean(path: String): Boolean = getBoolean(path, false)
    fun getBoolean(path: String, def: Boolean): Boolean = get(path) as? Boolean ?: def
    fun getInt(path: String): Int = getInt(path, 0)
    fun getInt(path: String, def: Int): Int = (get(path) as? Number)?.toInt() ?: def
    fun getStringList(path: String): List<String> = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()

    fun getConfigurationSection(path: String): ConfigurationSection? {
        if (get(path) !is Map<*, *>) return null
        val parent = this
        return object : ConfigurationSection {
            override fun get(child: String) = parent.get("$path.$child")
            override fun set(child: String, value: Any?) = parent.set("$path.$child", value)
            /**
             * The deep flag is ignored here, whereas Bukkit also lists nested keys by path when it
             * is true.
             */
            override fun getValues(deep: Boolean) =
                (parent.get(path) as Map<*, *>).entries.associate { it.key.toString() to it.value }
        }
    }
}
