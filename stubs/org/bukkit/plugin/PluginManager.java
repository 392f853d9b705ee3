// Stand-in for the Spigot/Bukkit API and server (org.bukkit.plugin.PluginManager): loads the plugin, its commands and listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    // Reads plugin.yml from the class path: main, name and commands; data goes to <pluginsFolder>/<name>
    public JavaPlugin loadPlugin(Server server, File pluginsFolder) throws ReflectiveOperationException, java.io.IOException {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        String name = description.getString("name");
        plugin.init(server, name, new File(pluginsFolder, name));
        ConfigurationSection section = description.getConfigurationSection("commands");
        if (section != null) {
            section.getKeys(false).forEach(command -> commands.put(command.toLowerCase(), new PluginCommand(plugin)));
        }
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    // Hands the event to every @EventHandler method whose parameter takes it
    public void callEvent(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            // Handler priority and ignoreCancelled are not applied here, unlike Bukkit.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException exception) {
                        // Bukkit logs a failing handler and goes on to the rest; this stops the
                        // event here.
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception.getCause());
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    public void disablePlugins() {
        plugins.forEach(this::disablePlugin);
    }
}
