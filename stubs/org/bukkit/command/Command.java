// Stand-in for the Spigot/Bukkit API (org.bukkit.command.Command): not the real thing.
package org.bukkit.command;

/**
 * Empty here, unlike Bukkit's Command with its name and aliases.
 */
public abstract class Command {
}
