// Stand-in for the Paper server and its API, not Paper.
package standin

import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.title.Title
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.World.Environment
import org.bukkit.entity.Player
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerPortalEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

/** Inventario como lista de objetos. */
class Items : PlayerInventory {
    val items = mutableListOf<ItemStack>()
    override fun clear() = items.clear()
    /**
     * The armor is ignored in this stub, whereas Bukkit's setArmorContents fills the armor slots.
     */
    override fun setArmorContents(items: Array<ItemStack?>) {}
}

class StandInPlayer(private val server: StandInServer, override val name: String, var location: Location) : Player {
    override val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    override var isOnline = false
    override var isDead = false
    var op = false
    var respawnLocation: Location? = null
    var deathScreen: Component? = null
    val messages = mutableListOf<Component>()
    override var gameMode = GameMode.SURVIVAL
        set(mode) {
            field = mode
            server.say("$name: game mode $mode")
        }
    override var fallDistance = 0f
    override var fireTicks = 0
    override var allowFlight = false
    override var isInvulnerable = false
    override var noDamageTicks = 0
    override var maximumNoDamageTicks = 20
    override val inventory = Items()
    override val enderChest = Items()
    override var level = 0
    override var exp = 0f
    override var totalExperience = 0
    override var maxHealth = 20.0
    override var health = 20.0
    override var foodLevel = 20
    override var saturation = 5f
    val effects = mutableListOf<PotionEffect>()
    override val activePotionEffects get() = effects.toList()
    override val world get() = location.world!!

    override fun removePotionEffect(type: PotionEffectType) {
        effects.removeAll { it.type == type }
    }

    /**
     * This does nothing here, whereas in Bukkit it closes the player's open inventory view.
     */
    override fun closeInventory() {}

    override fun hasPermission(name: String) = when (server.permissionDefault(name)) {
        "true" -> true
        "false" -> false
        "not op" -> !op
        else -> op
    }

    override fun sendMessage(message: Component) {
        messages += message
        server.say("[$name] ${plain(message)}")
    }

    override fun showTitle(title: Title) = server.say("[$name] title: ${plain(title.title())} / ${plain(title.subtitle())}")

    override fun setRespawnLocation(location: Location?, force: Boolean) {
        respawnLocation = location
    }

    override fun teleport(location: Location): Boolean {
        if (isDead || location.world !in server.worlds) return false
        this.location = location
        server.say("$name -> ${describe(location)}")
        return true
    }

    override fun spigot() = object : Player.Spigot() {
        override fun respawn() = this@StandInPlayer.respawn()
    }

    /** Muere durante el tick de los mundos; el mensaje de muerte va a todos salvo que se oculte. */
    fun die() = server.tickingWorlds {
        if (!isOnline || isDead) return@tickingWorlds
        isDead = true
        health = 0.0
        val event = PlayerDeathEvent(this)
        server.fire(event)
        if (event.getShowDeathMessages()) server.onlinePlayers.forEach { it.sendMessage(Component.text("$name died")) }
        deathScreen = event.deathScreenMessageOverride() ?: Component.text("You died!")
        server.say("$name sees: ${plain(deathScreen!!)}")
    }

    /** Reaparece en su punto de respawn o, si no hay, en el spawn del mundo de respawn. */
    fun respawn() {
        if (!isOnline || !isDead) return
        val event = PlayerRespawnEvent(this, respawnLocation?.takeIf { it.world in server.worlds } ?: server.respawnTarget.spawnLocation)
        server.fire(event)
        isDead = false
        health = maxHealth
        teleport(event.getRespawnLocation())
    }

    /** Cruza un portal hacia su destino vanilla, que los plugins pueden cambiar. */
    fun portal(end: Boolean) = server.tickingWorlds {
        val toOverworld = world.environment != Environment.NORMAL
        val key = if (toOverworld) "overworld" else if (end) "the_end" else "the_nether"
        val scale = if (toOverworld) 8.0 else 0.125
        val to = server.getWorld(NamespacedKey.minecraft(key))?.let {
            when {
                end && toOverworld -> it.spawnLocation
                end -> Location(it, 100.5, 49.0, 0.5)
                else -> Location(it, location.x * scale, location.y, location.z * scale)
            }
        }
        val event = PlayerPortalEvent(this, to, if (end) TeleportCause.END_PORTAL else TeleportCause.NETHER_PORTAL)
        server.fire(event)
        event.to?.let { teleport(it) }
    }
}
