// Stand-in for the Spigot/Bukkit API (org.bukkit.plugin.RegisteredServiceProvider): not the real thing.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {

    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
