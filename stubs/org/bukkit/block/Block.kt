// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.block

interface Block {
    val y: Int
    val isPassable: Boolean
}
