// Stand-in for the Spigot/Bukkit API (org.bukkit.entity.Player): an online player whose messages the server prints.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class Player extends HumanEntity {

    private final UUID uniqueId;
    private final String name;
    private final Spigot spigot = new Spigot();
    private boolean op;

    public Player(World world, UUID uniqueId, String name) {
        super(world);
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setOp(boolean value) {
        op = value;
    }

    // Operators hold every permission; others none of the plugin's
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        // Messages are printed to the server's output with the name in brackets instead of going
        // to a client.
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public Spigot spigot() {
        return spigot;
    }

    public final class Spigot {

        public void sendMessage(BaseComponent... components) {
            Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    }
}
