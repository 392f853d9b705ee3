// Stand-in for a Minecraft world (org.bukkit.World): one loaded chunk with a chest, and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class World {

    private final List<Entity> entities = new ArrayList<>();
    private final Chunk chunk = new Chunk(this);

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public Chunk[] getLoadedChunks() {
        // Always this one chunk, unlike Bukkit's every loaded chunk.
        return new Chunk[] {chunk};
    }

    public Item dropItem(ItemStack item) {
        Item entity = new Item(this, item.clone());
        entities.add(entity);
        return entity;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
