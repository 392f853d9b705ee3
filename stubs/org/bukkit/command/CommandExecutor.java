// Stand-in for the Spigot/Bukkit API (org.bukkit.command.CommandExecutor): not the real thing.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
