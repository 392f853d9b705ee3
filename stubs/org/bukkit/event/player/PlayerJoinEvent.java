// Stand-in for the Spigot/Bukkit API (org.bukkit.event.player.PlayerJoinEvent): not the real thing.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
