package com.dorrevio.reset_world

import java.util.Random
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.generator.ChunkGenerator

/** Generador del mundo de espera: no genera nada y fija el spawn a la altura [spawnY]. */
class VoidGenerator(private val spawnY: Int) : ChunkGenerator() {

    /**
     * The 0.5 offsets put the spawn in the middle of block 0,0.
     */
    override fun getFixedSpawnLocation(world: World, random: Random): Location =
        Location(world, 0.5, spawnY.toDouble(), 0.5)
}
