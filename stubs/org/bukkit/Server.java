// Stand-in for the Minecraft server behind the Bukkit API (org.bukkit.Server): not the real thing.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {

    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = new World();
    /**
     * known keeps every player who has joined, so getOfflinePlayer still has a name after a quit;
     * online alone backs getPlayer and getPlayerExact.
     */
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(Consumer<String> out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = known.get(id);
        return new OfflinePlayer(id, player == null ? null : player.getName());
    }

    // Offline-mode ids: the same name gets the same id on every start
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // A player who rejoins gets the same Player object back, inventory included, because known
        // holds it.
        Player player = known.computeIfAbsent(id, key -> new Player(world, key, name));
        online.put(id, player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        online.remove(player.getUniqueId());
        print(player.getName() + " left the game");
    }

    public void dispatch(CommandSender sender, String line) {
        // Splitting on single spaces with limit -1 turns double spaces and a trailing space into
        // empty arguments; tabComplete relies on this for the word being typed.
        String[] words = line.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() {
        pluginManager.disablePlugins();
        print("Server stopped");
    }

    public void print(String line) {
        // Drops each § and the character after it, so colour codes never reach the output.
        out.accept(line.replaceAll("§.", ""));
    }

    // One line a filled slot: slot, material, amount, name, enchantments, persistent data and lore
    public void printInventory(String who, String title, Inventory inventory) {
        print("[" + who + "] " + title);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder line = new StringBuilder("  " + slot + ": " + item.getType());
            if (item.getAmount() != 1) {
                line.append(" x").append(item.getAmount());
            }
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta.hasDisplayName()) {
                    line.append(" \"").append(meta.getDisplayName()).append('"');
                }
                if (!meta.getEnchants().isEmpty()) {
                    line.append(' ').append(meta.getEnchants());
                }
                for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
                    line.append(" [").append(key).append('=').append((Object) meta.getPersistentDataContainer().get(key, null)).append(']');
                }
                if (meta.hasLore()) {
                    line.append(" | ").append(String.join(" | ", meta.getLore()));
                }
            }
            print(line.toString());
        }
    }
}
