// Stand-in for the Spigot/Bukkit API (org.bukkit.util.io.BukkitObjectInputStream): the stand-in's items are Serializable.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        // Plain Java serialization; Bukkit's stream also reads ConfigurationSerializable objects.
        super(in);
    }
}
