// Stand-in for the Spigot/Bukkit API (org.bukkit.configuration.file.FileConfiguration): not the real thing.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    private final Options options = new Options();

    public Options options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
        if (options.copyDefaults) {
            copyMissing(defaults);
        }
    }

    public void setDefaults(ConfigurationSection newDefaults) {
        defaults = newDefaults;
    }

    public abstract void save(File file) throws IOException;

    public final class Options {

        private boolean copyDefaults;

        // With copyDefaults on, the defaults become values of their own and are saved with them
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            if (value && defaults != null) {
                copyMissing(defaults);
            }
            return this;
        }
    }
}
