// Stand-in for the Paper API's org.bukkit.command.Command (only what StoreAgent uses).
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
