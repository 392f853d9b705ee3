// Stand-in for the Spigot/Bukkit API (org.bukkit.command.TabCompleter): not the real thing.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
