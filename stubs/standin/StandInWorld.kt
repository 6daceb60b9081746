// Stand-in for the Paper server and its API, not Paper.
package standin

import java.io.File
import java.util.Random
import org.bukkit.Difficulty
import org.bukkit.HeightMap
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.generator.ChunkGenerator

/** Reglas de juego conocidas, con el tipo de su valor. */
private val GAME_RULES = mapOf(
    "spawn_mobs" to true, "advance_weather" to true, "advance_time" to true, "fire_damage" to true,
    "keep_inventory" to true, "natural_health_regeneration" to true, "players_sleeping_percentage" to 100
).mapKeys { "minecraft:${it.key}" }

/**
 * Mundo plano: el bloque solido mas alto esta en y 64, salvo con un generador
 * que no genera ruido, que deja el mundo vacio.
 */
class StandInWorld(
    private val server: StandInServer,
    override val key: NamespacedKey,
    override val name: String,
    override val worldFolder: File,
    override val environment: World.Environment,
    override val seed: Long,
    override val generator: ChunkGenerator?,
) : World {
    private val empty = generator?.shouldGenerateNoise() == false
    private var hardcore = false
    val rules = HashMap<String, Any>()
    override var difficulty = Difficulty.NORMAL
    override var keepSpawnInMemory = false
    override var spawnLocation = generator?.getFixedSpawnLocation(this, Random(seed)) ?: Location(this, 0.0, 65.0, 0.0)
    /**
     * These limits are the same for every environment, whereas vanilla Nether and End worlds span
     * y 0 to 256.
     */
    override val maxHeight = 320
    override val minHeight = -64
    override val players get() = server.onlinePlayers.filter { it.world == this }

    override fun isHardcore() = hardcore
    override fun setHardcore(hardcore: Boolean) {
        this.hardcore = hardcore
    }

    /**
     * These setters are empty, unlike Paper, where they change the world's time and weather.
     */
    override fun setTime(time: Long) {}
    override fun setStorm(hasStorm: Boolean) {}
    override fun setThundering(thundering: Boolean) {}

    override fun setGameRuleValue(rule: String, value: String): Boolean {
        val parsed: Any = when (GAME_RULES[rule] ?: return false) {
            is Boolean -> value.toBooleanStrictOrNull()
            else -> value.toIntOrNull()
        } ?: return false
        rules[rule] = parsed
        return true
    }

    override fun setSpawnLocation(x: Int, y: Int, z: Int): Boolean {
        spawnLocation = Location(this, x.toDouble(), y.toDouble(), z.toDouble())
        return true
    }

    override fun getHighestBlockAt(x: Int, z: Int, heightMap: HeightMap) = getBlockAt(x, if (empty) minHeight else 64, z)

    override fun getBlockAt(x: Int, y: Int, z: Int) = object : Block {
        override val y = y
        override val isPassable = empty || y > 64
    }
}
