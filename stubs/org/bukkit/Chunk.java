// Stand-in for a loaded chunk (org.bukkit.Chunk): holds one chest, handed out as a snapshot state, and sees the world's entities.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;

public final class Chunk {

    private final World world;
    private final Container chest = new Container(27, "Chest");

    Chunk(World world) {
        this.world = world;
    }

    public BlockState[] getTileEntities() {
        return new BlockState[] {chest.snapshot()};
    }

    public Entity[] getEntities() {
        return world.getEntities().toArray(Entity[]::new);
    }
}
