/*
 * Turns an item stack into Base64 text and back through Bukkit's object streams, so items can sit
 * as plain strings in the YAML data files. I/O failures in either direction come out as
 * IllegalStateException.
 */
package com.cylelia.renttools.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemSerializer {

    private ItemSerializer() {
    }

    public static String toBase64(ItemStack item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            output.writeObject(item);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not serialize item", exception);
        }
        // The bytes are read only after the try block has closed the stream, which flushes
        // everything it buffered.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static ItemStack fromBase64(String data) {
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which
        // this catch does not cover.
        try (BukkitObjectInputStream input = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            // Any object that is not an ItemStack fails this cast with ClassCastException.
            return (ItemStack) input.readObject();
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not deserialize item", exception);
        }
    }
}
