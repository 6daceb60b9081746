// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.potion

abstract class PotionEffectType

class PotionEffect(val type: PotionEffectType)
