// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.plugin

import org.bukkit.event.Listener

interface Plugin {
    val name: String
}

interface PluginManager {
    fun registerEvents(listener: Listener, plugin: Plugin)
}
