// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.generator

import java.util.Random
import org.bukkit.Location
import org.bukkit.World

abstract class ChunkGenerator {
    open fun shouldGenerateNoise() = false
    open fun getFixedSpawnLocation(world: World, random: Random): Location? = null
}
