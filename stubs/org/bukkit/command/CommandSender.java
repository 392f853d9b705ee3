// Stand-in for the Spigot/Bukkit API (org.bukkit.command.CommandSender): not the real thing.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
