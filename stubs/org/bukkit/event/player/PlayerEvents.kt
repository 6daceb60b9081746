// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.event.player

import org.bukkit.Location
import org.bukkit.entity.Player

class PlayerJoinEvent(val player: Player)

class PlayerRespawnEvent(val player: Player, private var respawnLocation: Location) {
    fun getRespawnLocation() = respawnLocation
    /**
     * A location without a world is accepted here, whereas Bukkit rejects it.
     */
    fun setRespawnLocation(location: Location) {
        respawnLocation = location
    }
}

open class PlayerTeleportEvent(val player: Player, var to: Location?, val cause: TeleportCause) {
    enum class TeleportCause { NETHER_PORTAL, END_PORTAL }
}

class PlayerPortalEvent(player: Player, to: Location?, cause: TeleportCause) : PlayerTeleportEvent(player, to, cause)
