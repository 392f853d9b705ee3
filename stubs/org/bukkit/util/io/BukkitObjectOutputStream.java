// Stand-in for the Spigot/Bukkit API (org.bukkit.util.io.BukkitObjectOutputStream): the stand-in's items are Serializable.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        // Plain Java serialization; Bukkit's stream also writes ConfigurationSerializable objects.
        super(out);
    }
}
