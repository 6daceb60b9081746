// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.event.entity

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player

class PlayerDeathEvent(val entity: Player) {
    private var showDeathMessages = true
    private var deathScreenMessage: Component? = null

    fun getShowDeathMessages() = showDeathMessages
    fun setShowDeathMessages(show: Boolean) {
        showDeathMessages = show
    }

    fun deathScreenMessageOverride() = deathScreenMessage
    fun deathScreenMessageOverride(message: Component?) {
        deathScreenMessage = message
    }
}
