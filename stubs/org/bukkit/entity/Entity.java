// Stand-in for the Spigot/Bukkit API (org.bukkit.entity.Entity): not the real thing.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;

public abstract class Entity {

    private final World world;

    protected Entity(World world) {
        this.world = world;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public void remove() {
        world.removeEntity(this);
    }
}
