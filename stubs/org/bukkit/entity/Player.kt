// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.PlayerInventory
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

interface Player : CommandSender {
    val isOnline: Boolean
    val isDead: Boolean
    val world: World
    val uniqueId: UUID
    var gameMode: GameMode
    var fallDistance: Float
    var fireTicks: Int
    var allowFlight: Boolean
    var isInvulnerable: Boolean
    var noDamageTicks: Int
    var maximumNoDamageTicks: Int
    val inventory: PlayerInventory
    val enderChest: Inventory
    var level: Int
    var exp: Float
    var totalExperience: Int
    var maxHealth: Double
    var health: Double
    var foodLevel: Int
    var saturation: Float
    val activePotionEffects: Collection<PotionEffect>
    fun removePotionEffect(type: PotionEffectType)
    fun closeInventory()
    fun teleport(location: Location): Boolean
    fun setRespawnLocation(location: Location?, force: Boolean)
    fun spigot(): Spigot

    open class Spigot {
        open fun respawn(): Unit = throw UnsupportedOperationException()
    }
}
