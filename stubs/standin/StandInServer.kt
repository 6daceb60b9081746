// Stand-in for the Paper server and its API, not Paper.
package standin

import java.io.File
import java.lang.reflect.Method
import java.util.Properties
import java.util.Random
import java.util.concurrent.Executors
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.WorldCreator
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask
import org.yaml.snakeyaml.Yaml

/** Texto plano de un componente Adventure. */
fun plain(component: Component): String =
    ((component as? TextComponent)?.content() ?: "") + component.children().joinToString("") { plain(it) }

/** Mundo y posicion de [location], como los muestra la consola. */
fun describe(location: Location) = "${location.world?.name} (${location.x}, ${location.y}, ${location.z})"

/**
 * Servidor de sustitucion: carga el plugin de plugin.yml, guarda los mundos en
 * `<dir>/worlds`, lleva jugadores y eventos y ejecuta las tareas por ticks.
 */
class StandInServer(private val dir: File) : Server, PluginManager, BukkitScheduler {
    private class Task(val due: Long, val task: Runnable) : BukkitTask
    private class Handler(val type: Class<*>, val priority: EventPriority, val listener: Listener, val method: Method)

    private val description: Map<String, Any?> = Yaml().load(javaClass.getResourceAsStream("/plugin.yml"))
    private val loaded = LinkedHashMap<NamespacedKey, StandInWorld>()
    private val players = LinkedHashMap<String, StandInPlayer>()
    private val handlers = mutableListOf<Handler>()
    private val tasks = mutableListOf<Task>()
    private val async = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    @Volatile private var currentTick = 0L
    @Volatile private var ticking = false
    lateinit var plugin: JavaPlugin
    lateinit var respawnTarget: World
    var running = true

    override val pluginManager get() = this
    override val scheduler get() = this
    override val onlinePlayers get() = players.values.filter { it.isOnline }
    override val worlds: List<World> get() = loaded.values.toList()
    override val worldContainer = File(dir, "worlds").absoluteFile

    val console = object : CommandSender {
        override val name = "CONSOLE"
        override fun hasPermission(name: String) = true
        override fun sendMessage(message: Component) = say(plain(message))
    }

    fun say(text: String) = println(text)

    // -------------------------------------------------------------- Ciclo --

    /** Carga los mundos vanilla y activa el plugin de plugin.yml. */
    fun start() = apply {
        Bukkit.setServer(this)
        val seed = Random().nextLong()
        loadWorld("world", WorldCreator(NamespacedKey.minecraft("overworld")).seed(seed))
        loadWorld("world_nether", WorldCreator(NamespacedKey.minecraft("the_nether")).environment(World.Environment.NETHER).seed(seed))
        loadWorld("world_the_end", WorldCreator(NamespacedKey.minecraft("the_end")).environment(World.Environment.THE_END).seed(seed))
        respawnTarget = worlds.first()
        val name = description["name"] as String
        plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, name, File(dir, "plugins/$name"))
        plugin.onEnable()
        say("$name enabled")
    }

    fun stop() {
        plugin.onDisable()
        async.shutdown()
        running = false
        say("Server stopped")
    }

    /** Un tick: ejecuta las tareas que ya tocan, en orden. */
    fun tick() {
        currentTick++
        while (true) {
            val due = synchronized(tasks) { tasks.firstOrNull { it.due <= currentTick }?.also { tasks.remove(it) } } ?: return
            due.task.run()
        }
    }

    /** Fase de los mundos, donde ocurren muertes y portales. */
    fun tickingWorlds(block: () -> Unit) {
        ticking = true
        try {
            block()
        } finally {
            ticking = false
        }
    }

    override fun isTickingWorlds() = ticking

    override fun runTask(plugin: Plugin, task: Runnable) = runTaskLater(plugin, task, 1)

    override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask =
        Task(currentTick + maxOf(delay, 1), task).also { synchronized(tasks) { tasks += it } }

    override fun runTaskAsynchronously(plugin: Plugin, task: Runnable): BukkitTask =
        Task(currentTick, task).also { async.execute(task) }

    // ------------------------------------------------------------ Eventos --

    override fun registerEvents(listener: Listener, plugin: Plugin) {
        // Only public methods are scanned, and the first parameter is taken without checking it is
        // a single event. Bukkit also registers declared non-public handlers and rejects bad
        // signatures.
        listener.javaClass.methods.forEach { method ->
            method.getAnnotation(EventHandler::class.java)
                ?.let { handlers += Handler(method.parameterTypes[0], it.priority, listener, method) }
        }
        handlers.sortBy { it.priority }
    }

    /**
     * Unlike Bukkit, ignoreCancelled is not honoured, so every matching handler runs even for a
     * cancelled event.
     */
    fun fire(event: Any) = handlers.filter { it.type.isInstance(event) }.forEach { it.method.invoke(it.listener, event) }

    fun permissionDefault(permission: String) =
        ((description["permissions"] as? Map<*, *>)?.get(permission) as? Map<*, *>)?.get("default")?.toString()

    /** Comando del plugin escrito por [sender], sin la barra. */
    fun command(sender: CommandSender, line: String) {
        val words = line.trim().removePrefix("/").split(Regex("\\s+"))
        val label = words[0].lowercase()
        if ((description["commands"] as Map<*, *>).containsKey(label)) {
            // Unlike Bukkit's plugin commands, this skips the command permission from plugin.yml
            // and does not match aliases. A false result sends no usage message.
            plugin.onCommand(sender, object : Command(label) {}, label, words.drop(1).toTypedArray())
        } else {
            sender.sendMessage(Component.text("Unknown command: $label"))
        }
    }

    // ------------------------------------------------------------- Mundos --

    override fun getWorld(key: NamespacedKey): World? = loaded[key]

    override fun createWorld(creator: WorldCreator): World = loaded[creator.key()] ?: loadWorld(creator.key().key, creator)

    /** Carga el mundo de su carpeta si tiene fichero de nivel; si no, lo crea con la semilla del creador. */
    private fun loadWorld(name: String, creator: WorldCreator): World {
        val folder = File(worldContainer, name)
        val level = File(folder, "level.dat")
        val properties = Properties()
        if (level.exists()) {
            level.reader().use { properties.load(it) }
        } else {
            folder.mkdirs()
            properties["seed"] = creator.seed().toString()
            properties["environment"] = creator.environment().name
            level.writer().use { properties.store(it, "level") }
        }
        val world = StandInWorld(this, creator.key(), name, folder, World.Environment.valueOf(properties.getProperty("environment")),
            properties.getProperty("seed").toLong(), creator.generator())
        world.setHardcore(creator.hardcore())
        loaded[world.key] = world
        say("World $name (${world.key}) loaded: ${world.environment}, seed ${world.seed}")
        return world
    }

    /**
     * The save flag is ignored, unlike Bukkit, which saves the world first when it is true.
     */
    override fun unloadWorld(world: World, save: Boolean): Boolean {
        if (world == worlds.first() || world.players.isNotEmpty()) return false
        loaded.remove(world.key)
        say("World ${world.name} unloaded")
        return true
    }

    override fun setRespawnWorld(world: World) {
        respawnTarget = world
    }

    // ---------------------------------------------------------- Jugadores --

    fun player(name: String) = players.getOrPut(name) { StandInPlayer(this, name, worlds.first().spawnLocation) }

    fun join(name: String) = player(name).takeUnless { it.isOnline }?.let {
        if (it.location.world !in worlds) it.location = worlds.first().spawnLocation
        it.isOnline = true
        say("$name joined in ${it.world.name}")
        fire(PlayerJoinEvent(it))
    }

    // ------------------------------------------------------------ Consola --

    /** Una linea de la consola: comando del servidor, `NOMBRE: comando` o comando del plugin. */
    fun run(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val target by lazy { player(words[1]) }
        when (words[0]) {
            "" -> {}
            "join" -> join(words[1])
            "quit" -> target.isOnline = false
            "op" -> target.op = true
            "give" -> target.inventory.items += ItemStack(words[2], words.getOrNull(3)?.toInt() ?: 1)
            "kill" -> target.die()
            "respawn" -> target.respawn()
            "portal" -> target.portal(words[2] == "end")
            "list" -> list()
            "wait" -> repeat(words[1].toInt() * 20) {
                tick()
                Thread.sleep(50)
            }
            "stop" -> stop()
            else -> if (words[0].endsWith(":")) command(player(words[0].dropLast(1)), line.substringAfter(':'))
            else command(console, line)
        }
    }

    private fun list() {
        loaded.values.forEach {
            say("world ${it.name} ${it.key} ${it.environment} seed=${it.seed} hardcore=${it.isHardcore()} difficulty=${it.difficulty}")
        }
        players.values.forEach {
            say("player ${it.name}${if (it.isOnline) "" else " (offline)"} ${describe(it.location)} ${it.gameMode}" +
                " health=${it.health} items=${it.inventory.items.map { item -> "${item.type} x${item.amount}" }}")
        }
    }
}
