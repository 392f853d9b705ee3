// Stand-in for the Spigot/Bukkit API (org.bukkit.block.BlockState): not the real thing.
package org.bukkit.block;

public class BlockState {

    // A state with nothing of its own to write back
    public boolean update(boolean force) {
        // Always true, unlike Bukkit, where an update can fail.
        return true;
    }
}
