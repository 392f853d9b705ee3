/*
 * Boots the plugin on a test server built by ServerConsole and keeps every output line that the
 * console reports. Tests use it to send console lines, advance the scheduler, restart on the same
 * folder and inspect inventories, files and printed text. All text checks read the joined output,
 * so clear narrows later checks and id lookups to what comes after it.
 */
package com.cylelia.renttools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.ServerConsole;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

// The stand-in server with RentTools loaded from plugin.yml, driven by console lines as a person plays it
final class Fixture {

    final Path folder;
    final ServerConsole console;
    final Server server;
    private final List<String> out = new ArrayList<>();

    Fixture(Path folder, boolean vault, String config) throws Exception {
        this.folder = folder;
        // An empty config writes nothing, and the plugin then creates its own config.yml.
        if (!config.isEmpty()) {
            Files.createDirectories(data());
            Files.writeString(data().resolve("config.yml"), config);
        }
        console = new ServerConsole(folder.toFile(), vault, out::add);
        server = console.server();
    }

    Fixture(Path folder, String config) throws Exception {
        // Vault is present unless a test asks otherwise.
        this(folder, true, config);
    }

    Path data() {
        return folder.resolve("plugins/RentTools");
    }

    String file(String name) throws IOException {
        return Files.readString(data().resolve(name));
    }

    // Each line takes a tick, as in the console
    Fixture run(String... lines) {
        for (String line : lines) {
            console.execute(line);
            ticks(1);
        }
        return this;
    }

    void ticks(int count) {
        for (int tick = 0; tick < count; tick++) {
            server.getScheduler().tick();
        }
    }

    Fixture restart() throws Exception {
        // Stopping makes the plugin save its files. The new fixture reuses the folder with an
        // empty config, so the existing config.yml stays, and it always starts with Vault present.
        server.stop();
        return new Fixture(folder, "");
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    Inventory top(String name) {
        return player(name).getOpenInventory().getTopInventory();
    }

    int count(String name, Material material) {
        // Sums the amounts over every stack of the material, so two stacks of 3 give 6.
        return Arrays.stream(player(name).getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).mapToInt(item -> item.getAmount()).sum();
    }

    ItemStack find(String name, Material material) {
        // Returns the first matching stack, or null when there is none.
        return Arrays.stream(player(name).getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).findFirst().orElse(null);
    }

    String log() {
        return String.join("\n", out);
    }

    void clear() {
        out.clear();
    }

    void saw(String... texts) {
        for (String text : texts) {
            // Each text need only be a substring of the whole output joined with newlines, so one
            // text can span several lines.
            assertTrue(log().contains(text), () -> "missing \"" + text + "\" in:\n" + log());
        }
    }

    // The newest id with this prefix that the output shows (rent-, active-, ann-, req-, pen-, wh-)
    String id(String prefix) {
        // The last match wins, and null comes back when no such id has been printed since the last
        // clear.
        Matcher matcher = Pattern.compile(prefix + "-[0-9a-z]+-[0-9a-z]+").matcher(log());
        String last = null;
        while (matcher.find()) {
            last = matcher.group();
        }
        return last;
    }
}
