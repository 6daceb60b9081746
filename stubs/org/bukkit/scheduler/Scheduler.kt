// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

interface BukkitTask

interface BukkitScheduler {
    fun runTask(plugin: Plugin, task: Runnable): BukkitTask
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask
    fun runTaskAsynchronously(plugin: Plugin, task: Runnable): BukkitTask
}
