/*
 * Captures the next chat line a player types after a prompt and passes it to a stored callback.
 * await stores the callback under the player's UUID, closes the player's inventory and sends the
 * prompt. onChat removes that callback on the player's next message and hides the message from
 * chat. It then either reports a cancel or runs the callback on the main server thread.
 */
package com.cylelia.renttools.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatInputManager implements Listener {

    private final JavaPlugin plugin;
    private final Map<UUID, Consumer<String>> inputs = new ConcurrentHashMap<>();

    public ChatInputManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void await(Player player, String prompt, Consumer<String> callback) {
        // A second await before the player answers replaces the earlier callback, so the earlier
        // one is never called.
        inputs.put(player.getUniqueId(), callback);
        player.closeInventory();
        player.sendMessage(prompt);
        player.sendMessage("§7Напишите §ccancel §7для отмены.");
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Consumer<String> callback = inputs.remove(event.getPlayer().getUniqueId());
        if (callback == null) {
            return;
        }

        event.setCancelled(true);
        if (event.getMessage().equalsIgnoreCase("cancel")) {
            event.getPlayer().sendMessage("§eВвод отменён.");
            return;
        }

        // The chat event can fire off the main thread, so the callback is scheduled onto the
        // server thread, where Bukkit API calls are allowed.
        Bukkit.getScheduler().runTask(plugin, () -> callback.accept(event.getMessage()));
    }
}
