// Stand-in for the Paper server and its API, not Paper.
package org.bukkit

import java.io.File
import java.util.Random
import kotlin.math.floor
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.generator.ChunkGenerator
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

interface Keyed {
    val key: NamespacedKey
}

interface Server {
    val pluginManager: PluginManager
    val scheduler: BukkitScheduler
    val onlinePlayers: Collection<Player>
    val worlds: List<World>
    val worldContainer: File
    fun setRespawnWorld(world: World)
    fun getWorld(key: NamespacedKey): World?
    fun createWorld(creator: WorldCreator): World?
    fun unloadWorld(world: World, save: Boolean): Boolean
    fun isTickingWorlds(): Boolean
}

interface World : Keyed {
    val name: String
    val seed: Long
    val environment: Environment
    val generator: ChunkGenerator?
    val players: List<Player>
    val worldFolder: File
    var difficulty: Difficulty
    var keepSpawnInMemory: Boolean
    val spawnLocation: Location
    val maxHeight: Int
    val minHeight: Int
    fun isHardcore(): Boolean
    fun setHardcore(hardcore: Boolean)
    fun setTime(time: Long)
    fun setStorm(hasStorm: Boolean)
    fun setThundering(thundering: Boolean)
    fun setGameRuleValue(rule: String, value: String): Boolean
    fun setSpawnLocation(x: Int, y: Int, z: Int): Boolean
    fun getHighestBlockAt(x: Int, z: Int, heightMap: HeightMap): Block
    fun getBlockAt(x: Int, y: Int, z: Int): Block

    /**
     * Only three values exist here, while Bukkit's Environment also has CUSTOM.
     */
    enum class Environment { NORMAL, NETHER, THE_END }
}

class Location(var world: World?, val x: Double, val y: Double, val z: Double) {
    val blockX get() = floor(x).toInt()
    val blockZ get() = floor(z).toInt()
}

class WorldCreator(private val key: NamespacedKey) {
    private var environment = World.Environment.NORMAL
    private var seed = Random().nextLong()
    private var generator: ChunkGenerator? = null
    private var hardcore = false

    fun key() = key
    fun environment() = environment
    fun environment(environment: World.Environment) = apply { this.environment = environment }
    fun seed() = seed
    fun seed(seed: Long) = apply { this.seed = seed }
    fun generator() = generator
    fun generator(generator: ChunkGenerator?) = apply { this.generator = generator }
    fun hardcore() = hardcore
    fun hardcore(hardcore: Boolean) = apply { this.hardcore = hardcore }
    /**
     * The flag is ignored in this stub, whereas Bukkit's WorldCreator keeps it for the world it
     * creates.
     */
    fun generateStructures(generate: Boolean) = this
    fun copy(world: World) =
        seed(world.seed).environment(world.environment).generator(world.generator).hardcore(world.isHardcore())
    fun createWorld(): World? = Bukkit.createWorld(this)
}

enum class Difficulty { PEACEFUL, EASY, NORMAL, HARD }

enum class GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }

/**
 * Only MOTION_BLOCKING exists here, while Bukkit's HeightMap has several more kinds.
 */
enum class HeightMap { MOTION_BLOCKING }
