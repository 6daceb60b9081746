// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.command

import net.kyori.adventure.audience.Audience

interface CommandSender : Audience {
    val name: String
    fun hasPermission(name: String): Boolean
}

abstract class Command protected constructor(val name: String)
