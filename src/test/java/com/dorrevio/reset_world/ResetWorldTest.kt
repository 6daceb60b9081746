/*
 * Drives the ResetWorld plugin through scripted console lines and ticks on a StandInServer rooted
 * in a fresh temporary folder, then checks worlds, players, messages and files. Each test calls
 * start or startWithAna first, because server is lateinit and every other helper reads it. The
 * ticks helper then advances the server until a condition holds or a tick cap runs out. Messages
 * are matched on their plain text, so most checks depend on the plugin's Spanish message texts.
 * Tests under Tareas cover commands, joins, respawns, portals and saved state, while those under
 * Reglas cover deaths that must not reset, a failed reset, bad config values and message
 * formatting.
 */
package com.dorrevio.reset_world

import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Difficulty
import org.bukkit.GameMode
import org.bukkit.HeightMap
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.World.Environment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInServer
import standin.StandInWorld
import standin.plain

/** Cada prueba arranca el servidor de sustitucion con el plugin, como el arranque real. */
class ResetWorldTest {

    /**
     * JUnit gives each test a new empty folder, so every server starts without config.yml or
     * state.yml unless the test writes one first, as the bad-config test does.
     */
    @TempDir
    lateinit var dir: File
    private lateinit var server: StandInServer
    /**
     * This is a getter rather than a stored value, so after start replaces server it reads Ana
     * from the new server.
     */
    private val ana get() = server.player("Ana")

    // ---------------------------------------------------------- Ayudantes --

    private fun start(vararg lines: String) {
        // Reassigns the field, so a second start in one test, as in the state test, works on a new
        // server over the same folder.
        server = StandInServer(dir).start()
        // Runs each line in order with no tick between them, and tests that need later effects
        // call ticks afterwards.
        lines.forEach(server::run)
    }

    /** Mueve los ticks hasta que se cumpla [until], como mucho [limit] ticks. */
    private fun ticks(limit: Int = 3000, until: () -> Boolean = { false }) {
        // The condition is checked before each tick, so a condition that already holds runs no
        // tick. Because n++ < limit compares the old value, at most limit ticks run: ticks(5) with
        // the never-true default runs ticks at n = 0 to 4 and stops at 5. Reaching the limit does
        // not fail the test here; the assertions that follow do.
        var n = 0
        while (!until() && n++ < limit) {
            server.tick()
            // Gives other threads a millisecond per tick, which adds about three seconds at the
            // 3000 default when the condition never holds.
            Thread.sleep(1)
        }
    }

    /**
     * Plugin worlds are keyed by the plugin's lowercased name, so world("limbo") asks for
     * resetworld:limbo. The cast throws if no such world is loaded.
     */
    private fun world(key: String) = server.getWorld(NamespacedKey(server.plugin, key)) as StandInWorld
    /**
     * Searches every message Ana has received, not only the last, by substring of the plain text.
     */
    private fun said(text: String) = ana.messages.any { plain(it).contains(text) }
    /**
     * Changes only the plugin's loaded config, not config.yml on disk, and a null value removes
     * the key.
     */
    private fun configure(path: String, value: Any?) = server.plugin.config.set(path, value)

    /** Jugadora Ana, op y ya dentro del mundo de juego. */
    private fun startWithAna(vararg lines: String) {
        // Ana joins before op is granted, and five ticks let the join settle before the test's own
        // lines run.
        start("join Ana", "op Ana")
        ticks(5)
        lines.forEach(server::run)
    }

    /**
     * Waits for the completion message, then five more ticks for whatever the reset does after
     * announcing it.
     */
    private fun resetDone() = ticks { said("Mundo nuevo listo") }.also { ticks(5) }

    // ------------------------------------------------------------- Tareas --

    @Test
    fun `start makes the waiting world and the hardcore game world`() {
        start()
        assertTrue(File(dir, "plugins/ResetWorld/config.yml").exists())
        // The waiting world must be empty at column 0,0, with its highest block at or below
        // minHeight.
        val limbo = world("limbo")
        assertEquals(Difficulty.PEACEFUL, limbo.difficulty)
        assertEquals(100.0, limbo.spawnLocation.y)
        assertEquals(false, limbo.rules["minecraft:spawn_mobs"])
        assertTrue(limbo.getHighestBlockAt(0, 0, HeightMap.MOTION_BLOCKING).y <= limbo.minHeight)
        val game = world("overworld")
        assertTrue(game.isHardcore())
        assertEquals(Difficulty.HARD, game.difficulty)
        assertEquals(100, game.rules["minecraft:players_sleeping_percentage"])
        // The game world, not the waiting world, must be the server's respawn world.
        assertSame(game, server.respawnTarget)
    }

    @Test
    fun `death of a player resets the worlds with new seeds`() {
        // The dirt given here must be gone after the reset, which is checked near the end.
        startWithAna("give Ana dirt 5")
        val old = world("overworld")
        server.run("kill Ana")
        // A death that triggers a reset is expected to hide the normal death message and replace
        // the death screen text.
        assertFalse(said("Ana died"))
        assertEquals("Generando un mundo nuevo...", plain(ana.deathScreen!!))
        assertTrue(said("Reinicio iniciado por Ana"))
        // Ana must reach the waiting world as a living spectator before the reset completes.
        ticks { ana.world.name == "limbo" && ana.gameMode == GameMode.SPECTATOR && !ana.isDead }
        assertEquals("limbo", ana.world.name)
        resetDone()
        val game = world("overworld")
        // A different seed shows the game world was created again rather than kept.
        assertNotEquals(old.seed, game.seed)
        assertSame(game, ana.world)
        assertEquals(GameMode.SURVIVAL, ana.gameMode)
        assertTrue(ana.inventory.items.isEmpty())
        assertEquals(Environment.NETHER, server.getWorld(NamespacedKey.minecraft("the_nether"))!!.environment)
        assertEquals(Environment.THE_END, server.getWorld(NamespacedKey.minecraft("the_end"))!!.environment)
    }

    @Test
    fun `reset command resets once and refuses a second reset while one runs`() {
        // Both lines run before any tick, so the second request arrives while the first reset is
        // still going. The final count of 1 shows that only the first one ran.
        startWithAna("resetworld reset", "Ana: resetworld reset")
        assertTrue(said("Ya hay un reinicio en curso"))
        resetDone()
        server.run("Ana: resetworld estado")
        assertTrue(said("reinicios: 1"))
    }

    @Test
    fun `estado shows the game world and the count`() {
        startWithAna("Ana: resetworld estado")
        // The new folder has no state.yml, so StateStore.load reads a counter of 0.
        assertTrue(said("Mundo de juego: overworld - reinicios: 0"))
    }

    @Test
    fun `backup on is saved and copies the old worlds, off turns it off`() {
        startWithAna("Ana: resetworld backup on")
        // The command must write the setting to config.yml on disk, not only to the loaded config.
        assertTrue(File(dir, "plugins/ResetWorld/config.yml").readText().contains("enabled: true"))
        server.run("resetworld reset")
        resetDone()
        // listFiles returns null when the backups folder does not exist, which makes the !! fail
        // the test.
        val copies = File(dir, "backups").listFiles()!!.map { it.name }
        assertTrue(copies.any { it.startsWith("overworld_") }, copies.toString())
        // The copy must contain level.dat, so it holds the world's files and is not just an empty
        // folder.
        assertTrue(File(dir, "backups/${copies.first { it.startsWith("overworld_") }}/level.dat").exists())
        server.run("Ana: resetworld backup off")
        // With no on or off argument, the command only reports the current setting.
        server.run("Ana: resetworld backup")
        assertTrue(said("Copia de seguridad: DESACTIVADO"))
        assertTrue(File(dir, "plugins/ResetWorld/config.yml").readText().contains("enabled: false"))
    }

    @Test
    fun `help for other arguments and refusal without permission`() {
        // Bob is never given op, so his reset request must be refused, while 'otra' is not a known
        // subcommand and gets the usage text.
        startWithAna("Ana: resetworld otra", "join Bob", "Bob: resetworld reset")
        assertTrue(said("Uso: /resetworld"))
        assertTrue(server.player("Bob").messages.any { plain(it).contains("No tienes permiso") })
        // Twenty ticks give a wrongly started reset time to announce itself before the check.
        ticks(20)
        assertFalse(said("Reinicio iniciado"))
    }

    @Test
    fun `respawn goes to the waiting world during a reset, else to the game world`() {
        startWithAna()
        // Only Bob counts as a trigger now, so Ana's death must not start a reset.
        configure("trigger-players", listOf("Bob"))
        server.run("kill Ana")
        server.run("respawn Ana")
        assertSame(world("overworld"), ana.world)
        assertEquals(0.5, ana.location.x)
        server.run("resetworld reset")
        // The trigger list still names only Bob, so this death happens during the command-started
        // reset and must respawn her in the waiting world.
        ticks { ana.world.name == "limbo" }
        server.run("kill Ana")
        server.run("respawn Ana")
        assertEquals("limbo", ana.world.name)
    }

    @Test
    fun `join brings a player into the game world cleared, a rejoin keeps items and place, a join in a reset waits`() {
        // Dirt is given before her first join, and that first join must leave her inventory empty.
        start("give Ana dirt 5", "join Ana")
        ticks(5)
        assertSame(world("overworld"), ana.world)
        assertTrue(ana.inventory.items.isEmpty())
        server.run("give Ana stone 2")
        ana.teleport(Location(ana.world, 10.5, 70.0, 3.5))
        // Outside a reset, a rejoin must keep the stone stack and the position set before
        // quitting.
        server.run("quit Ana")
        server.run("join Ana")
        ticks(5)
        assertEquals(10.5, ana.location.x)
        assertEquals(1, ana.inventory.items.size)
        // A rejoin while in the nether must leave her in the nether rather than pulling her back
        // to the game world.
        server.run("portal Ana nether")
        server.run("quit Ana")
        server.run("join Ana")
        ticks(5)
        assertEquals(Environment.NETHER, ana.world.environment)
        assertEquals(1, ana.inventory.items.size)
        server.run("resetworld reset")
        // Bob's first join comes while the reset started just before is still running, so he must
        // wait in the waiting world.
        server.run("join Bob")
        ticks(5)
        assertEquals("limbo", server.player("Bob").world.name)
    }

    @Test
    fun `portals back to the overworld lead into the game world`() {
        startWithAna()
        // x 16 becomes 2 in the nether (16 × 0.125) and 16 again on the way back (2 × 8), so the
        // return keeps portal coordinates.
        ana.teleport(Location(ana.world, 16.0, 70.0, 8.0))
        server.run("portal Ana nether")
        assertEquals(Environment.NETHER, ana.world.environment)
        server.run("portal Ana nether")
        // The portal's own target is minecraft:overworld, so landing in the plugin's game world
        // shows the plugin redirected the portal event.
        assertSame(world("overworld"), ana.world)
        assertEquals(16.0, ana.location.x)
        server.run("portal Ana end")
        assertEquals(Environment.THE_END, ana.world.environment)
        server.run("portal Ana end")
        assertSame(world("overworld"), ana.world)
        // Leaving the end must land at x 0.5, the spawn, not at the 16 she entered from.
        assertEquals(0.5, ana.location.x)
    }

    @Test
    fun `state survives a stop and a new start`() {
        startWithAna("resetworld reset")
        resetDone()
        // stop must have written state.yml with the count before the second start reads it back.
        server.run("stop")
        assertTrue(File(dir, "plugins/ResetWorld/state.yml").readText().contains("counter: 1"))
        // The second start in the same folder replaces server, so the count shown must come from
        // the saved file.
        startWithAna("Ana: resetworld estado")
        assertTrue(said("Mundo de juego: overworld - reinicios: 1"))
    }

    // -------------------------------------------------------------- Reglas --

    @Test
    fun `deaths that must not reset`() {
        // Three deaths follow that must not reset: one by a player missing from the trigger list,
        // one with reset-on-death off, and one outside the game world.
        startWithAna()
        val game = world("overworld")
        configure("trigger-players", listOf("Bob"))
        server.run("kill Ana")
        server.run("respawn Ana")
        configure("trigger-players", emptyList<String>())
        configure("reset-on-death", false)
        server.run("kill Ana")
        server.run("respawn Ana")
        configure("reset-on-death", true)
        // With reset-on-death back on, Ana dies in the nether, and a death outside the game world
        // must not reset either.
        server.run("portal Ana nether")
        server.run("kill Ana")
        ticks(20)
        // Each of the three deaths kept its normal death message.
        assertEquals(3, ana.messages.count { plain(it) == "Ana died" })
        assertFalse(said("Reinicio iniciado"))
        // Getting the same world object shows that no reset replaced it.
        assertSame(game, world("overworld"))
    }

    @Test
    fun `a reset that fails after deleting the game world brings players back to a game world`() {
        startWithAna("join Bob")
        ticks(5)
        server.run("resetworld reset")
        // The test relies on Bob standing in the nether during the reset to make it fail. It then
        // expects Ana to be back in a game world in survival.
        server.player("Bob").teleport(Location(server.getWorld(NamespacedKey.minecraft("the_nether")), 0.5, 65.0, 0.5))
        ticks { said("No se pudo reiniciar") }
        ticks(5)
        assertSame(world("overworld"), ana.world)
        assertEquals(GameMode.SURVIVAL, ana.gameMode)
    }

    @Test
    fun `unknown difficulty or game rule is warned and the rest applied`() {
        val config = File(dir, "plugins/ResetWorld/config.yml")
        config.parentFile.mkdirs()
        // Edits the jar's config.yml text. Both original lines must appear in it exactly, or
        // replace changes nothing and the warnings are never logged.
        config.writeText(javaClass.getResource("/config.yml")!!.readText()
            .replace("difficulty: HARD", "difficulty: IMPOSSIBLE").replace("keep_inventory: false", "keep_inventory: maybe"))
        val warnings = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { warnings += record.message }
            override fun flush() {}
            override fun close() {}
        }
        // JavaPlugin.logger is Logger.getLogger(name), so this is the plugin's logger. The handler
        // is removed in finally so that later tests do not collect these warnings.
        Logger.getLogger("ResetWorld").addHandler(handler)
        try {
            start()
        } finally {
            Logger.getLogger("ResetWorld").removeHandler(handler)
        }
        assertTrue(warnings.any { it.contains("Dificultad no valida: IMPOSSIBLE") })
        assertTrue(warnings.any { it.contains("'keep_inventory' = maybe") })
        val game = world("overworld")
        // Hardcore and the valid game rules must still be applied despite the two bad values.
        assertTrue(game.isHardcore())
        assertEquals(true, game.rules["minecraft:natural_health_regeneration"])
    }

    @Test
    fun `messages show a missing key in gray and turn codes into colours and decorations`() {
        startWithAna()
        // Clearing the defaults stops get from falling back to the jar's config, so removing
        // mensajes.ayuda really leaves the key missing.
        server.plugin.config.defaults = null
        configure("mensajes.ayuda", null)
        server.run("Ana: resetworld")
        // A missing key must render as its name in brackets, in gray.
        val missing = ana.messages.last().children().single()
        assertEquals("[ayuda]", plain(missing))
        assertEquals(NamedTextColor.GRAY, missing.color())
        // Expected split: &c&l makes 'A' red and bold, then after &r 'B&zC' stays red but loses
        // bold, and the unknown &z is kept as text.
        configure("mensajes.ayuda", "&c&lA&rB&zC")
        server.run("Ana: resetworld")
        // Destructuring takes only the first two children, so any further child would go
        // unchecked.
        val (bold, plainText) = ana.messages.last().children()
        assertEquals(NamedTextColor.RED, bold.color())
        assertTrue(bold.hasDecoration(TextDecoration.BOLD))
        assertEquals("B&zC", plain(plainText))
        assertEquals(NamedTextColor.RED, plainText.color())
        assertFalse(plainText.hasDecoration(TextDecoration.BOLD))
    }
}
