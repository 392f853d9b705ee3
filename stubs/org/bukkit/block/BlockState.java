// Stand-in for the Spigot/Bukkit API (org.bukkit.block.BlockState): not the real thing.
package org.bukkit.block;

public class BlockState {

    // The stand-in's states are live, so there is nothing to write back
    public boolean update(boolean force) {
        return true;
    }
}
