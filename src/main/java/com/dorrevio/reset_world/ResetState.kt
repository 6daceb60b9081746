package com.dorrevio.reset_world

/**
 * Estado guardado del plugin: mundo actual, mundo de espera, si hay un
 * reinicio en curso, cuantos reinicios van y el modo de juego previo de
 * cada jugador (UUID -> nombre del modo).
 */
class ResetState(
    var currentWorld: String? = null,
    var baseWorld: String? = null,
    var resetting: Boolean = false,
    var counter: Int = 0,
    val previousModes: MutableMap<String, String> = mutableMapOf()
)
