// Stand-in for the Paper server and its API, not Paper.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * This stub replaces any earlier server, whereas Bukkit throws on a second call.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static World getWorld(NamespacedKey key) {
        return server.getWorld(key);
    }

    public static World createWorld(WorldCreator creator) {
        return server.createWorld(creator);
    }

    public static boolean unloadWorld(World world, boolean save) {
        return server.unloadWorld(world, save);
    }

    public static boolean isTickingWorlds() {
        return server.isTickingWorlds();
    }
}
