// Stand-in for the Minecraft server's console (the start): loads RentTools and plays players' actions, line by line.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.StandInEconomy;

import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class ServerConsole {

    private final Server server;
    private final StandInEconomy economy;

    public ServerConsole(File folder, boolean vault, Consumer<String> out) throws Exception {
        server = new Server(out);
        // Without Vault no Economy service is registered, and money throws.
        economy = vault ? new StandInEconomy() : null;
        if (economy != null) {
            server.getServicesManager().register(Economy.class, economy);
        }
        server.getPluginManager().loadPlugin(server, new File(folder, "plugins"));
    }

    // java org.bukkit.ServerConsole <server folder> [--no-vault]; one console line a tick, 20 ticks a second
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        File folder = new File(options.stream().filter(arg -> !arg.startsWith("--")).findFirst().orElse("server"));
        ServerConsole console = new ServerConsole(folder, !options.contains("--no-vault"), System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
            }
            // End of input or a read error also queues stop, so the loop ends and plugins are
            // disabled.
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            // The scheduler ticks before a line is read, so every pass is one tick whether or not
            // a line came; the sleep pads each pass to 50 ms.
            console.server.getScheduler().tick();
            String line = lines.poll();
            if (line != null && line.trim().equals("stop")) {
                break;
            }
            if (line != null) {
                try {
                    console.execute(line);
                } catch (RuntimeException exception) {
                    console.server.print("Error: " + exception);
                }
            }
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - start) / 1_000_000L));
        }
        console.server.stop();
    }

    public Server server() {
        return server;
    }

    public void execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(player(words[1]));
            case "op" -> player(words[1]).setOp(true);
            case "give" -> give(player(words[1]), words);
            case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
            case "drag" -> drag(player(words[1]), Integer.parseInt(words[2]));
            case "drop" -> drop(player(words[1]));
            case "die" -> die(player(words[1]));
            case "chest" -> player(words[1]).openInventory(((Container) server.getWorlds().get(0).getLoadedChunks()[0].getTileEntities()[0]).getInventory());
            case "inv" -> server.printInventory(words[1], "Inventory", player(words[1]).getInventory());
            case "money" -> money(words);
            case "tab" -> {
                server.print("[" + words[1] + "] Tab: " + server.tabComplete(sender(words[1]), line.substring(line.indexOf('/') + 1)));
            }
            default -> {
                String text = line.trim().substring(words[0].length()).trim();
                if (text.startsWith("/")) {
                    server.dispatch(sender(words[0]), text.substring(1));
                } else {
                    chat(player(words[0]), text);
                }
            }
        }
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : player(name);
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    // give <name> <MATERIAL> [amount] [<enchant>=<level> ...]
    private void give(Player player, String[] words) {
        Material material = Material.matchMaterial(words[2]);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + words[2]);
        }
        int next = words.length > 3 && words[3].matches("\\d+") ? 4 : 3;
        ItemStack item = new ItemStack(material, next == 4 ? Integer.parseInt(words[3]) : 1);
        ItemMeta meta = item.getItemMeta();
        for (String word : Arrays.copyOfRange(words, next, words.length)) {
            String[] enchant = word.split("=");
            meta.addEnchant(Enchantment.valueOf(enchant[0].toUpperCase()), Integer.parseInt(enchant[1]), true);
        }
        if (next < words.length) {
            item.setItemMeta(meta);
        }
        player.getInventory().addItem(item);
    }

    // click <name> <raw slot> [shift|key<1-9>]: the server moves the items unless a listener cancels
    private void click(Player player, int rawSlot, String mode) {
        InventoryView view = player.getOpenInventory();
        int key = mode.startsWith("key") ? Integer.parseInt(mode.substring(3)) - 1 : -1;
        // Only four outcomes exist: with items on both cursor and slot it always swaps, unlike the
        // game, which stacks matching items.
        InventoryAction action = mode.equals("shift") ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : key >= 0 ? InventoryAction.HOTBAR_SWAP
                : view.getCursor() == null ? InventoryAction.PICKUP_ALL
                : view.getItem(rawSlot) == null ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        // A cancelled click, or a listener that closes or replaces the view, leaves all items
        // where they are.
        if (call(new InventoryClickEvent(view, rawSlot, action == InventoryAction.MOVE_TO_OTHER_INVENTORY, action, key))
                || view != player.getOpenInventory()) {
            return;
        }
        Inventory clicked = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && current != null) {
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            // addItem returns what did not fit under key 0; when everything fits, get(0) is null
            // and the slot empties.
            clicked.setItem(slot, other.addItem(current).get(0));
        } else if (action == InventoryAction.HOTBAR_SWAP) {
            clicked.setItem(slot, view.getBottomInventory().getItem(key));
            view.getBottomInventory().setItem(key, current);
        } else {
            clicked.setItem(slot, view.getCursor());
            view.setCursor(current);
        }
    }

    private void drag(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view.getCursor() != null && !call(new InventoryDragEvent(view, view.getCursor(), Set.of(rawSlot)))) {
            view.getInventory(rawSlot).setItem(view.convertSlot(rawSlot), view.getCursor());
            view.setCursor(null);
        }
    }

    private void drop(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType().isAir()) {
            return;
        }
        inventory.setItemInMainHand(null);
        Item item = server.getWorlds().get(0).dropItem(hand);
        // The item lies in the world during the event; cancelling removes it and puts the stack
        // back in the hand.
        if (call(new PlayerDropItemEvent(player, item))) {
            item.remove();
            inventory.setItemInMainHand(hand);
        } else {
            server.print(player.getName() + " dropped " + hand.getType());
        }
    }

    // The inventory falls out as drops; what the listeners leave in them lands in the world
    private void die(Player player) {
        // Drops go in a mutable list, so death listeners can remove items or zero their amounts;
        // what is left after the event falls into the world.
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(player.getInventory().getContents()).filter(item -> item != null).toList());
        server.print(player.getName() + " died");
        call(new PlayerDeathEvent(player, drops));
        player.getInventory().setStorageContents(new ItemStack[0]);
        drops.stream().filter(item -> item.getAmount() > 0).forEach(server.getWorlds().get(0)::dropItem);
    }

    private void chat(Player player, String text) {
        if (!call(new AsyncPlayerChatEvent(player, text))) {
            server.print("<" + player.getName() + "> " + text);
        }
    }

    // money <name> [amount]: sets and shows the stand-in economy's balance
    private void money(String[] words) {
        if (economy == null) {
            throw new IllegalStateException("started without Vault");
        }
        Player player = player(words[1]);
        if (words.length > 2) {
            economy.setBalance(player.getUniqueId(), Double.parseDouble(words[2]));
        }
        server.print("[" + player.getName() + "] balance: " + economy.getBalance(player.getUniqueId()));
    }

    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
