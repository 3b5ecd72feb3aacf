// Stand-in for the Paper API's org.bukkit.command.PluginCommand: a plugin.yml command with its executor.
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final Map<String, Object> props;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, Map<String, Object> props) {
        super(name);
        this.owner = owner;
        this.props = props == null ? Map.of() : props;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    public boolean matches(String label) {
        Object a = props.get("aliases");
        List<?> aliases = a instanceof List<?> l ? l : a == null ? List.of() : List.of(a);
        return getName().equalsIgnoreCase(label) || aliases.stream().anyMatch(x -> x.toString().equalsIgnoreCase(label));
    }

    /**
     * Runs for a disabled owner too, whereas Bukkit throws a CommandException then.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        Object perm = props.get("permission");
        if (perm != null && !sender.hasPermission(perm.toString())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command.", NamedTextColor.RED));
            return true;
        }
        boolean ok;
        try {
            // With no executor set, the call counts as a failure here; Bukkit defaults the
            // executor to the owning plug-in.
            ok = executor != null && executor.onCommand(sender, this, label, args);
        } catch (Throwable t) {
            throw new RuntimeException("Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), t);
        }
        Object usage = props.get("usage");
        if (!ok && usage != null) {
            for (String line : usage.toString().replace("<command>", label).split("\n")) sender.sendMessage(Component.text(line));
        }
        return true;
    }
}
