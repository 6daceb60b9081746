// Stand-in for the Paper server and its API, not Paper.
package org.bukkit.inventory

interface Inventory {
    fun clear()
}

interface PlayerInventory : Inventory {
    fun setArmorContents(items: Array<ItemStack?>)
}

class ItemStack(val type: String, val amount: Int)
