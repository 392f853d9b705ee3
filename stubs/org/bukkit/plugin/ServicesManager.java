// Stand-in for the Spigot/Bukkit API (org.bukkit.plugin.ServicesManager): one provider a service.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * One provider per service, the last registered, where Bukkit keeps several ranked by priority.
 */
public final class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new HashMap<>();

    public <T> void register(Class<T> service, T provider) {
        registrations.put(service, new RegisteredServiceProvider<>(provider));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }
}
