// Stand-in for the Spigot/Bukkit API (org.bukkit.event.Listener): not the real thing.
package org.bukkit.event;

public interface Listener {
}
