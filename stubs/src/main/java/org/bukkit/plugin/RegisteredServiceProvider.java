// Stand-in for the Paper API's org.bukkit.plugin.RegisteredServiceProvider (only what StoreAgent uses).
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin) {
    public T getProvider() { return provider; }
}
