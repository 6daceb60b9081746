// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.event

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)
