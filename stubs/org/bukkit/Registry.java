// Stand-in for the Spigot/Bukkit API (org.bukkit.Registry): not the real thing.
package org.bukkit;

import java.util.List;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = () -> List.of(Enchantment.values()).iterator();
}
