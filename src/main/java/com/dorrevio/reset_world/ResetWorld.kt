package com.dorrevio.reset_world

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.logging.Level
import kotlin.random.Random
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.title.Title
import org.bukkit.Bukkit
import org.bukkit.Difficulty
import org.bukkit.GameMode
import org.bukkit.HeightMap
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.WorldCreator
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerPortalEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin

/**
 * Cuando un jugador muere en el mundo de juego (y esta incluido en `trigger-players`):
 *   1. A TODOS los jugadores conectados se les muestra el titulo y se les manda
 *      al mundo de espera (void) en modo espectador.
 *   2. Se descargan el mundo de juego (y nether/end), se borra su carpeta
 *      (con copia de seguridad opcional) y se recrean con una seed nueva.
 *   3. Al terminar, todos vuelven al nuevo mundo en supervivencia y con el
 *      inventario vacio.
 *
 * Dependencia usada: Paper API + Adventure (ya integrado en Paper), nada mas.
 */
class ResetWorld : JavaPlugin(), Listener {

    private lateinit var state: ResetState
    private lateinit var gameKey: NamespacedKey
    private lateinit var limboKey: NamespacedKey

    private var gameWorld: World? = null
    private var limboWorld: World? = null
    private var resetting = false

    // -------------------------------------------------------------- Ciclo --

    override fun onEnable() {
        saveDefaultConfig()
        state = StateStore.load(this)
        gameKey = NamespacedKey(this, config.getString("game-world") ?: "overworld")
        limboKey = NamespacedKey(this, config.getString("waiting-world") ?: "limbo")

        server.pluginManager.registerEvents(this, this)
        setupWorlds()
    }

    override fun onDisable() {
        if (::state.isInitialized) StateStore.save(this, state)
    }

    /** Localiza o crea el mundo de juego y el mundo de espera. */
    private fun setupWorlds() {
        limboWorld = Bukkit.getWorld(limboKey) ?: createLimboWorld()
        gameWorld = Bukkit.getWorld(gameKey) ?: createGameWorld(Random.nextLong())

        gameWorld?.let {
            applyHardcore(it)
            state.currentWorld = it.name
            state.baseWorld = limboWorld?.name
            saveState()
            server.setRespawnWorld(it)
        }

        // Por si quedaron jugadores en donde no corresponde tras un /reload (el nether y el end son del juego).
        server.onlinePlayers.forEach { if (isOutsideGame(it.world)) enterNewWorld(it) }
    }

    // ------------------------------------------------------ Eventos vanilla --

    /**
     * Muerte dentro del mundo de juego: si la causa un jugador valido y el
     * reinicio por muerte esta activo, oculta el mensaje de muerte y empieza
     * el reinicio.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerDeath(event: PlayerDeathEvent) {
        // Deaths in the waiting world, nether or end never trigger a reset; only the current game
        // world counts.
        if (gameWorld == null || event.entity.world != gameWorld) return
        if (isResetting()) return
        if (!config.getBoolean("reset-on-death")) return
        // Solo los jugadores listados disparan el reinicio (el resto muere "por su cuenta").
        if (!isTrigger(event.entity)) return

        // The death message is hidden and the death screen shows the loading text, since the reset
        // replaces the normal death flow.
        event.setShowDeathMessages(false)
        event.deathScreenMessageOverride(comp(msg("reset-cargando"), NamedTextColor.YELLOW))

        beginReset(event.entity.name)
    }

    /**
     * Fija el destino del respawn: si ya estamos reiniciando, ese destino es
     * limbo; en gameplay normal, es safeSpawn del mundo de juego.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerRespawn(event: PlayerRespawnEvent) {
        // During a reset anyone respawning is kept in the waiting world so they are not placed in
        // a world being unloaded.
        if (isResetting()) {
            limboSpawn()?.let { event.setRespawnLocation(it) }
        } else {
            gameWorld?.let { event.setRespawnLocation(safeSpawn(it)) }
        }
    }



    @EventHandler(priority = EventPriority.LOWEST)
    fun onPlayerJoin(event: PlayerJoinEvent) {
        // Un tick despues, el jugador ya esta dentro del servidor.
        server.scheduler.runTask(this, Runnable {
            // During a reset a joining player waits in the waiting world like everyone else. If the
            // player is already in the game world or its nether or end nothing is done, so rejoining
            // keeps inventory and position.
            if (resetting) sendToWaiting(event.player)
            else if (event.player.isOnline && isOutsideGame(event.player.world)) {
                enterNewWorld(event.player)
            }
        })
    }

    /**
     * LOWEST para ser quien primero fije el destino; si otro plugin lo cambia
     * despues, se respeta su decision.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onPlayerPortal(event: PlayerPortalEvent) {
        val destination = event.to ?: return
        val game = gameWorld ?: return
        // Only portals that lead to the vanilla overworld are redirected; travel into nether or
        // end is left unchanged.
        if (destination.world?.key != realOverworldKey) return

        // Leaving the end goes to the safe spawn of the game world, while a nether portal keeps
        // its computed coordinates and only swaps the world.
        if (event.cause == PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            event.to = safeSpawn(game)
        } else {
            destination.world = game
        }
    }

    // ---------------------------------------------------------- Secuencia --

    private fun beginReset(triggerName: String) {
        // Guards against a second trigger, such as a death and a command at once, starting an
        // overlapping reset.
        if (isResetting()) return
        resetting = true
        // Both the field and the saved state are set; isResetting checks either, so a reset left
        // marked in the saved state still blocks new triggers after a restart.
        state.resetting = true
        broadcast("reset-iniciando", mapOf("jugador" to triggerName))
        saveState()

        // Primero sacar a todos: un mundo no se descarga con jugadores dentro.
        server.onlinePlayers.forEach {
            rememberMode(it)
            sendToWaiting(it)
        }

        // La regeneracion empieza un par de ticks despues.
        server.scheduler.runTaskLater(this, Runnable { regenerateWorlds() }, 2L)
    }

    /** Recuperacion si fallo la regeneracion: los jugadores vuelven al mundo de juego actual. */
    private fun abortReset() {
        resetting = false
        state.resetting = false
        saveState()
        // The game world may already be unloaded and deleted: it is loaded or made again, and if
        // that fails too, players go to the vanilla overworld.
        gameWorld = Bukkit.getWorld(gameKey) ?: createGameWorld(Random.nextLong())
        (gameWorld ?: realOverworld()).let { game ->
            server.onlinePlayers.forEach {
                if (it.world == limboWorld) enterNewWorld(it, game)
            }
        }
        broadcast("reset-error")
    }

    /**
     * Descarga, borra y recrea los mundos.
     */
    private fun regenerateWorlds() {
        // Mundos a descargar y borrar
        val targets = buildList {
            gameWorld?.let { add(Target(gameKey, it.name, true)) }
            // Nether y end solo si `reset-nether-and-end` esta activo
            if (config.getBoolean("reset-nether-and-end", true)) {
                Bukkit.getWorld(NamespacedKey.minecraft("the_nether"))
                    ?.let { add(Target(NamespacedKey.minecraft("the_nether"), it.name, false)) }
                Bukkit.getWorld(NamespacedKey.minecraft("the_end"))
                    ?.let { add(Target(NamespacedKey.minecraft("the_end"), it.name, false)) }
            }
        }
        processTarget(targets, 0, 0)
    }

    /**
     * Procesa UNA dimension y, solo al estar totalmente borrada, pasa a la
     * siguiente.
     */
    private fun processTarget(targets: List<Target>, index: Int, attempts: Int) {
        // Recreation starts only after every target has been unloaded and deleted, one at a time,
        // so no new world is created over a folder still being removed.
        if (index >= targets.size) {
            recreateWorlds(targets)
            return
        }
        val target = targets[index]
        // A target whose world is already gone is skipped with its attempt count reset to zero.
        val world = Bukkit.getWorld(target.key) ?: run {
            processTarget(targets, index + 1, 0)
            return
        }

        // Solo se puede descargar con todos sus jugadores fuera.
        val stillInside = world.players.isNotEmpty() || Bukkit.isTickingWorlds()
        // Past 120 retries (about 120 × 4 ticks, so roughly 24 seconds) the reset is abandoned
        // through abortReset; until then the same index is retried every 4 ticks with the attempt
        // count increased.
        if (stillInside || attempts > 120) {
            if (attempts > 120) {
                logger.warning("No se pudo descargar '${target.label}': quedan jugadores dentro")
                abortReset()
            } else {
                server.scheduler.runTaskLater(this,
                    Runnable { processTarget(targets, index, attempts + 1) }, 4L)
            }
            return
        }

        // false: NO guardar (iria en contra del objetivo de borrar el estado).
        if (!Bukkit.unloadWorld(world, false)) {
            if (attempts > 120) {
                logger.warning("El mundo '${target.label}' no se pudo descargar")
                abortReset()
            } else {
                server.scheduler.runTaskLater(this,
                    Runnable { processTarget(targets, index, attempts + 1) }, 4L)
            }
            return
        }
        logger.info("Mundo '${target.label}' descargado")

        val folder = world.worldFolder.toPath()
        // Backup and deletion touch only files, so they run off the main thread; the next
        // dimension is scheduled back on the main thread because world APIs must not be called
        // asynchronously.
        server.scheduler.runTaskAsynchronously(this, Runnable {
            try {
                // Copia de seguridad opcional antes de destruir (desactivada por defecto).
                if (isBackupEnabled()) {
                    makeBackup(target.label, folder)?.let { logger.info("Copia de seguridad: $it") }
                }
                if (!deleteFolder(folder)) logger.warning("No se pudo borrar del todo '${target.label}'")
            } catch (ex: Exception) {
                logger.log(Level.WARNING, "Error al borrar '${target.label}'", ex)
                // A failed backup leaves the folder in place, so the reset is abandoned instead of
                // recreating the world from it.
                server.scheduler.runTask(this, Runnable { abortReset() })
                return@Runnable
            }
            // A folder that could not be fully deleted only logs a warning and the chain goes on.
            server.scheduler.runTask(this, Runnable { processTarget(targets, index + 1, 0) })
        })
    }

    /** Recrea todos los objetivos con seeds nuevas y devuelve a los jugadores. */
    private fun recreateWorlds(targets: List<Target>) {
        // A fresh random seed each reset; if the game world cannot be created, the reset is
        // abandoned through abortReset.
        val newGame = createGameWorld(Random.nextLong())
        if (newGame == null) {
            abortReset()
            return
        }
        // Nether and end are recreated by key from the vanilla overworld settings with their own
        // environment and seeds; a failure only logs and does not stop the return of players.
        targets.filterNot { it.isGame }.forEach { target ->
            try {
                val created = WorldCreator(target.key)
                    .copy(realOverworld())
                    .environment(if (target.key.key == "the_nether") World.Environment.NETHER else World.Environment.THE_END)
                    .seed(Random.nextLong())
                    .createWorld()
                if (created != null) logger.info("Regenerado ${target.label}")
            } catch (ex: Exception) {
                logger.log(Level.WARNING, "No se pudo regenerar ${target.label}", ex)
            }
        }

        gameWorld = newGame
        state.currentWorld = newGame.name
        // The saved flag is cleared now, but the field stays true until players are moved back, so
        // deaths during the spectator wait cannot start another reset.
        state.resetting = false
        state.counter += 1
        saveState()
        server.setRespawnWorld(newGame)
        logger.info("Mundo de juego regenerado: ${newGame.name}")

        // Periodo en espectador (minimo un segundo) antes de volver al nuevo mundo.
        val delay = config.getInt("spectator-seconds", 3).coerceAtLeast(1) * 20L
        server.scheduler.runTaskLater(this, Runnable {
            server.onlinePlayers.forEach { enterNewWorld(it) }
            broadcast("reset-listo", mapOf("mundo" to newGame.name))
            resetting = false
        }, delay)
    }

    // ------------------------------------------------------------- Mundos --

    /** "world" real, base de los mundos derivados. */
    private fun realOverworld(): World =
        Bukkit.getWorld(realOverworldKey) ?: server.worlds.first()

    /** Crea el mundo de juego con una semilla concreta, listo y terminado. */
    private fun createGameWorld(seed: Long): World? {
        val creator = WorldCreator(gameKey)
            .copy(realOverworld())
            .environment(World.Environment.NORMAL)
            .generateStructures(true)
            .seed(seed)
            .hardcore(true) // modo extremo desde la creacion
        // An exception from world creation is logged and treated the same as a null result.
        val world = try {
            creator.createWorld()
        } catch (ex: Exception) {
            logger.log(Level.SEVERE, "No se pudo crear el mundo de juego", ex)
            null
        } ?: return null
        applyHardcore(world)

        // Only logs when the highest block is at or below the minimum height; the world is still
        // used.
        verifyTerrain(world)

        logger.info("Mundo de juego creado con semilla $seed")
        return world
    }

    /**
     * El mundo de espera es todo void, en pacifico y con las reglas que
     * cambian el mundo (mobs, clima, tiempo, fuego) desactivadas.
     */
    private fun createLimboWorld(): World? {
        val world = try {
            WorldCreator(limboKey).environment(World.Environment.NORMAL)
                .generator(VoidGenerator(LOBBY_Y)).createWorld()
        } catch (ex: Exception) {
            logger.log(Level.SEVERE, "No se pudo crear el mundo de espera", ex)
            null
        } ?: return null

        // Mundo tranquilo: sin mobs, sin clima y sin paso del tiempo.
        world.difficulty = Difficulty.PEACEFUL
        // Gamerule names are tried as given and then with the minecraft prefix, because setRule
        // falls back that way.
        setRule(world, "spawn_mobs", "false")
        setRule(world, "advance_weather", "false")
        setRule(world, "advance_time", "false")
        setRule(world, "fire_damage", "false")
        setRule(world, "keep_inventory", "true")
        world.setStorm(false)
        world.setThundering(false)

        // El spawn se mantiene cargado.
        world.keepSpawnInMemory = true
        world.setSpawnLocation(0, LOBBY_Y, 0)
        logger.info("Mundo de espera listo: ${world.name}")
        return world
    }

    // ---------------------------------------------------------- Ajustes --

    /**
     * Configura el mundo según la seccion `hardcore` del config.yml.
     */
    private fun applyHardcore(world: World) {
        val hc = config.getConfigurationSection("hardcore")
        // If the hardcore section is missing or disabled, only the time and weather below are
        // applied.
        if (hc != null && hc.getBoolean("enabled", true)) {
            // Dificultad (NORMAL si no se indica)
            val difficulty = (hc.getString("difficulty") ?: "NORMAL").uppercase()

            // An unknown difficulty name throws from valueOf; it is caught and logged so the
            // remaining settings still apply.
            runCatching { world.difficulty = Difficulty.valueOf(difficulty) }
                .onFailure { logger.warning("Dificultad no valida: $difficulty") }

            runCatching { world.setHardcore(true) }
                .onFailure { logger.warning("No se pudo activar el modo hardcore: ${it.message}") }

            hc.getConfigurationSection("gamerules")?.getValues(false)?.forEach { (rule, value) ->
                if (!setRule(world, rule, value.toString())) {
                    logger.warning("Gamerule desconocido o valor invalido: '$rule' = $value")
                }
            }
        }

        // Empieza de dia y sin lluvia
        world.setTime(1000)
        world.setStorm(false)
        world.setThundering(false)
    }

    /** Aplica un gamerule aceptando nombres con o sin el prefijo "minecraft:". */
    private fun setRule(world: World, name: String, value: String): Boolean {
        if (world.setGameRuleValue(name, value)) return true
        // A name that already has a namespace is not retried, so an invalid namespaced name
        // returns false.
        if (!name.contains(':')) return world.setGameRuleValue("minecraft:$name", value)
        return false
    }

    /** Comprueba que exista terreno debajo del punto de spawn. */
    private fun verifyTerrain(world: World) {
        val spawn = world.spawnLocation
        val ground = world.getHighestBlockAt(spawn.blockX, spawn.blockZ, HeightMap.MOTION_BLOCKING).y
        if (ground <= world.minHeight) {
            logger.warning("El mundo '${world.name}' se genero SIN terreno en el punto de aparicion")
        }
    }

    // --------------------------------------------------------------- Jugadores --

    /**
     * Muestra el titulo de reinicio y manda al jugador al mundo de espera en
     * modo ESPECTADOR. Si esta muerto, lo hace reaparecer alli.
     */
    private fun sendToWaiting(player: Player) {
        if (!player.isOnline) return

        player.showTitle(
            Title.title(
                comp(msg("titulo-reinicio"), NamedTextColor.RED),
                comp(msg("reset-cargando"), NamedTextColor.YELLOW)
            )
        )

        val lobby = limboSpawn()
        // A dead player cannot be teleported, so the respawn point is set to the waiting world and
        // the respawn is forced one tick later.
        if (player.isDead) {
            // Muerto: espectador, respawn forzado en el mundo de espera y teletransporte si hace falta
            player.gameMode = GameMode.SPECTATOR
            if (lobby != null) player.setRespawnLocation(lobby, false)
            server.scheduler.runTask(this, Runnable {
                if (!player.isOnline) return@Runnable
                if (player.isDead) player.spigot().respawn()
                // Two more ticks let the respawn finish before checking the world and teleporting
                // if the respawn landed elsewhere.
                server.scheduler.runTaskLater(this, Runnable {
                    if (!player.isOnline) return@Runnable
                    if (lobby != null && (player.world != lobby.world || player.isDead)) {
                        player.teleport(lobby)
                    }
                    spectator(player)
                }, 2L)
            })
            return
        }

        // Sin mundo de espera: espectador en el mundo actual
        if (lobby == null) {
            logger.warning("Mundo de espera no disponible: se usa espectador en el mundo actual")
            spectator(player)
            return
        }

        // Flujo normal: teletransporte al mundo de espera y modo espectador
        if (!player.teleport(lobby)) logger.warning("${player.name} no se pudo teletransportar al mundo de espera")
        spectator(player)
    }

    /** Modo espectador sin caida ni fuego acumulados. */
    private fun spectator(player: Player) {
        // Dead players are skipped because their game mode is set again after the respawn.
        if (!player.isOnline || player.isDead) return
        player.gameMode = GameMode.SPECTATOR
        player.fallDistance = 0f
        player.fireTicks = 0
        player.allowFlight = true
    }

    /** Deja al jugador listo en el mundo que toque: vivo, limpio y con el inventario vacio. */
    private fun enterNewWorld(player: Player, world: World? = gameWorld) {
        if (!player.isOnline || world == null) return

        // Si esta muerto, reaparece directamente en el nuevo mundo.
        if (player.isDead) {
            player.setRespawnLocation(safeSpawn(world), false)
            server.scheduler.runTask(this, Runnable {
                if (player.isOnline && player.isDead) player.spigot().respawn()
            })
        }

        if (!player.teleport(safeSpawn(world))) {
            logger.warning("${player.name} no se pudo teletransportar al mundo de juego")
        }
        // Limpia su estado un instante despues del teletransporte.
        server.scheduler.runTaskLater(this, Runnable { resetPlayerState(player) }, 2L)
    }

    /** Deja al jugador en supervivencia, sin objetos, experiencia ni efectos y con la salud llena. */
    private fun resetPlayerState(player: Player) {
        if (!player.isOnline || player.isDead) return

        player.gameMode = GameMode.SURVIVAL
        player.isInvulnerable = false
        player.noDamageTicks = 0
        player.maximumNoDamageTicks = 20

        // Inventario, armadura y cofre de ender
        with(player.inventory) {
            clear()
            // Four slots cover helmet, chest, legs and boots; null empties each one.
            setArmorContents(arrayOfNulls<ItemStack>(4))
        }
        player.enderChest.clear()
        player.closeInventory()

        // Experiencia
        player.level = 0
        player.exp = 0f
        player.totalExperience = 0

        // Salud estandar
        player.maxHealth = 20.0
        player.health = 20.0
        player.foodLevel = 20
        player.saturation = 5f

        player.fallDistance = 0f
        player.fireTicks = 0
        player.allowFlight = false
        player.activePotionEffects.forEach { player.removePotionEffect(it.type) }

        player.sendMessage(comp(msg("bienvenido"), NamedTextColor.GREEN))
    }

    private fun rememberMode(player: Player) {
        val id = player.uniqueId.toString()
        // Only the first recorded mode is kept, so a player caught in two resets keeps the mode
        // from before the first one.
        if (id in state.previousModes) return
        state.previousModes[id] = player.gameMode.name
    }

    /** Punto de aparicion en el mundo de espera. */
    private fun limboSpawn(): Location? {
        val world = limboWorld ?: return null
        return Location(world, 0.5, LOBBY_Y.toDouble(), 0.5)
    }

    /**
     * Spawn al aire libre: un bloque por encima de la superficie. Sube mas
     * hasta encontrar dos bloques libres seguidos.
     */
    private fun safeSpawn(world: World): Location {
        val spawn = world.spawnLocation
        val x = spawn.blockX + 0.5
        val z = spawn.blockZ + 0.5
        // Starts one block above the highest motion-blocking block; for example, with the surface
        // at y 64 the first candidate is 65.
        var y = world.getHighestBlockAt(spawn.blockX, spawn.blockZ, HeightMap.MOTION_BLOCKING).y + 1

        // The climb stops two below the maximum height so that y + 1 stays inside the world; if no
        // gap is found, the limit itself is returned.
        val limit = world.maxHeight - 2
        while (y < limit
            && (!world.getBlockAt(spawn.blockX, y, spawn.blockZ).isPassable
                    || !world.getBlockAt(spawn.blockX, y + 1, spawn.blockZ).isPassable)
        ) y++

        return Location(world, x, y.toDouble(), z)
    }

    // ----------------------------------------------------------- Backups --

    private fun isBackupEnabled() = config.getBoolean("backup.enabled", false)

    private fun makeBackup(name: String, folder: Path): Path? {
        if (!Files.isDirectory(folder)) return null
        val root = config.getString("backup.folder") ?: "backups"
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
        // Each backup goes into its own folder named with a second-precision timestamp, beside the
        // world container, under the configured root.
        val target = serverDir().resolve(root).resolve("${name}_$stamp")
        Files.createDirectories(target)
        copyFolder(folder, target)
        return target
    }

    private fun copyFolder(from: Path, to: Path) {
        Files.walkFileTree(from, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()))
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /** Borra una carpeta con todo su contenido. */
    private fun deleteFolder(path: Path): Boolean = try {
        // A folder that is already gone counts as deleted.
        if (!Files.exists(path)) true
        else {
            Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.deleteIfExists(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: java.io.IOException?): FileVisitResult {
                    Files.deleteIfExists(dir)
                    return FileVisitResult.CONTINUE
                }
            })
            // Success is judged by whether the folder still exists, not by the walk finishing.
            !Files.exists(path)
        }
    } catch (ex: Exception) {
        logger.log(Level.WARNING, "No se pudo borrar la carpeta $path", ex)
        false
    }

    // --------------------------------------------------------------- Util --

    private fun isResetting() = resetting || state.resetting

    /** Fuera del juego: ni el mundo de juego ni un nether o end. */
    private fun isOutsideGame(world: World) = world != gameWorld && world.environment == World.Environment.NORMAL

    private fun isTrigger(player: Player): Boolean {
        val list = config.getStringList("trigger-players")
        // An empty list makes every player a trigger; names are compared ignoring case.
        return list.isEmpty() || list.any { it.equals(player.name, true) }
    }

    /** Carpeta padre del contenedor de mundos. */
    private fun serverDir(): Path = server.worldContainer.parentFile.toPath()

    private fun saveState() = StateStore.save(this, state)

    private fun msg(key: String, values: Map<String, String> = emptyMap()): String {
        // A missing message key shows the key in gray brackets, so a gap in the config is visible
        // instead of blank.
        var s = config.getString("mensajes.$key") ?: "&7[$key]"
        values.forEach { (k, v) -> s = s.replace("{$k}", v) }
        return s
    }

    private fun broadcast(key: String, values: Map<String, String> = emptyMap()) {
        val text = msg(key, values)
        server.onlinePlayers.forEach { it.sendMessage(comp(text)) }
        // Color codes are stripped for the console log; the pattern matches the same codes that
        // comp understands.
        logger.info(COLOR_CODE.replace(text, ""))
    }

    /** Convierte texto con codigos de color (&a, &e, &l…) a un componente Adventure. */
    private fun comp(text: String, base: NamedTextColor? = null): Component {
        val colors = mapOf(
            '0' to NamedTextColor.BLACK, '1' to NamedTextColor.DARK_BLUE,
            '2' to NamedTextColor.DARK_GREEN, '3' to NamedTextColor.DARK_AQUA,
            '4' to NamedTextColor.DARK_RED, '5' to NamedTextColor.DARK_PURPLE,
            '6' to NamedTextColor.GOLD, '7' to NamedTextColor.GRAY,
            '8' to NamedTextColor.DARK_GRAY, '9' to NamedTextColor.BLUE,
            'a' to NamedTextColor.GREEN, 'b' to NamedTextColor.AQUA,
            'c' to NamedTextColor.RED, 'd' to NamedTextColor.LIGHT_PURPLE,
            'e' to NamedTextColor.YELLOW, 'f' to NamedTextColor.WHITE
        )
        var current = base
        var deco = setOf<TextDecoration>()
        val buffer = StringBuilder()
        var out: Component = Component.empty()

        fun flush() {
            if (buffer.isEmpty()) return
            var piece: Component = Component.text(buffer.toString())
            current?.let { piece = piece.color(it) }
            if (deco.isNotEmpty()) piece = piece.decorate(*deco.toTypedArray())
            out = out.append(piece)
            buffer.clear()
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A trailing ampersand or an unknown code is kept as literal text.
            if (c == '&' && i + 1 < text.length) {
                val code = text[i + 1].lowercaseChar()
                val color = colors[code]
                val decoration = when (code) {
                    'k' -> deco + TextDecoration.OBFUSCATED
                    'l' -> deco + TextDecoration.BOLD
                    'm' -> deco + TextDecoration.STRIKETHROUGH
                    'n' -> deco + TextDecoration.UNDERLINED
                    'o' -> deco + TextDecoration.ITALIC
                    'r' -> emptySet<TextDecoration>()
                    else -> null
                }
                if (color != null || decoration != null) {
                    // Buffered text is emitted with the old style before the new color or
                    // decoration applies.
                    flush()
                    if (color != null) current = color
                    if (decoration != null) deco = decoration
                    i += 2
                    continue
                }
            }
            buffer.append(c)
            i++
        }
        flush()
        return out
    }

    // -------------------------------------------------------------- Comandos --

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (!command.name.equals("resetworld", true)) return false
        if (!sender.hasPermission("resetworld.admin")) {
            sender.sendMessage(comp(msg("sin-permiso"))); return true
        }

        when (args.getOrNull(0)?.lowercase()) {
            "estado" ->
                sender.sendMessage(comp(msg("estado").replace("{mundo}", gameWorld?.name ?: "?").replace("{reinicios}", state.counter.toString())))
            "backup" ->
                when (args.getOrNull(1)?.lowercase()) {
                    "on" -> setBackup(true, sender)
                    "off" -> setBackup(false, sender)
                    else -> sender.sendMessage(comp(msg("backup-estado").replace("{estado}", if (isBackupEnabled()) "ACTIVADO" else "DESACTIVADO")))
                }
            "reset" -> {
                if (isResetting()) sender.sendMessage(comp(msg("ya-en-curso")))
                else beginReset(sender.name)
            }
            else -> sender.sendMessage(comp(msg("ayuda")))
        }
        return true
    }

    private fun setBackup(enabled: Boolean, sender: CommandSender) {
        config.set("backup.enabled", enabled)
        saveConfig()
        sender.sendMessage(comp(msg("backup-cambiado").replace("{estado}", if (enabled) "ACTIVADO" else "DESACTIVADO")))
        logger.info("Copia de seguridad ${if (enabled) "activada" else "desactivada"} por ${sender.name}")
    }

    private data class Target(val key: NamespacedKey, val label: String, val isGame: Boolean)

    private val realOverworldKey = NamespacedKey.minecraft("overworld")
    // Y fija del piso del mundo de espera y patron de los codigos de color
    private companion object {
        const val LOBBY_Y = 100
        const val NORMAL_GENERATOR = "minecraft:normal"
        val COLOR_CODE = Regex("&[0-9a-fA-Fk-oK-OrR]")
    }
}
