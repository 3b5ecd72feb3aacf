// Stand-in for a Paper server (host side): loads plug-in jars (or a test's class path), runs console lines and players.
package stubs.server;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server {
    private static final Component UNKNOWN = Component.text("Unknown command. Type \"/help\" for help.");
    private final File pluginsDir;
    private final StubScheduler scheduler = new StubScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager services = new ServicesManager();
    private final Map<UUID, StubPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Handler[] savedHandlers;
    private final StubProviders providers;
    private List<String> capture;

    private final Handler handler = new StreamHandler() {
        @Override
        public void publish(LogRecord r) {
            StringWriter w = new StringWriter();
            w.write(String.format("[%tT %s]: %s", r.getMillis(), r.getLevel().getName(), getFormatter().formatMessage(r)));
            if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(w.append(System.lineSeparator())));
            out(w.toString().stripTrailing());
        }
    };

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(Component message) { logger.info(plain(message)); }
    };

    /** Becomes Bukkit's server, logging to stdout; with providers, adds Vault, LuckPerms and PlaceholderAPI. */
    public StubServer(File root, boolean withProviders) {
        pluginsDir = new File(root, "plugins");
        pluginsDir.mkdirs();
        Logger rootLogger = Logger.getLogger("");
        savedHandlers = rootLogger.getHandlers();
        for (Handler h : savedHandlers) rootLogger.removeHandler(h);
        rootLogger.addHandler(handler);
        Bukkit.setServer(this);
        providers = withProviders ? new StubProviders(this) : null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -jar stubs.jar [--no-providers] <serverFolder>");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StubServer server = new StubServer(new File(args[args.length - 1]), !args[0].equals("--no-providers"));
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    public static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /** Prints a line to stdout and keeps it; a console line running on the main thread also captures it. */
    public synchronized void out(String line) {
        System.out.println(line);
        log.add(line);
        if (capture != null && scheduler.isPrimaryThread()) capture.add(line);
    }

    /** Every line printed so far: log lines, player messages, console output. */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    JavaPlugin addPlugin(String name, String version) {
        JavaPlugin p = new JavaPlugin() {
        };
        p.init(this, new PluginDescriptionFile(Map.of("name", name, "version", version)), new File(pluginsDir, name), getClass().getClassLoader());
        return enable(p);
    }

    private JavaPlugin enable(JavaPlugin p) {
        pluginManager.addPlugin(p);
        onMain(() -> pluginManager.enablePlugin(p));
        return p;
    }

    /** Loads and enables the plug-in whose plugin.yml the loader holds (a jar's own loader, or a test's class path). */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        PluginDescriptionFile desc;
        try (InputStream in = url.openStream()) {
            desc = new PluginDescriptionFile(new Yaml().load(in));
        }
        JavaPlugin p = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        p.init(this, desc, new File(pluginsDir, desc.getName()), loader);
        // Each plug-in is enabled right after it is loaded, so an earlier jar's plug-in is already
        // enabled before later jars are even read, whereas Bukkit loads every plug-in first and
        // enables them afterwards.
        return enable(p);
    }

    /** Loads every jar in plugins/, each with its own class loader whose parent is the host's. */
    public void loadPlugins() {
        File[] jars = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        // Jars load in plain file-name order; the depend and softdepend entries of plugin.yml,
        // which Bukkit uses to order plug-ins, are not consulted.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                loaders.add(loader);
                loadPlugin(loader);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "'", e);
            }
        }
    }

    public boolean registerExpansion(PlaceholderExpansion expansion) {
        if (!pluginManager.isPluginEnabled("PlaceholderAPI")) return false;
        expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    boolean permissionDefault(String permission) {
        for (Plugin p : pluginManager.getPluginList()) {
            Map<String, Object> perm = p.getDescription().getPermissions().get(permission);
            // Only a default of true or exactly "not op" grants the permission to a non-op here;
            // Bukkit also accepts other spellings such as notop or !op and resolves child
            // permissions, which this stub ignores.
            if (perm != null) return "true".equals(String.valueOf(perm.get("default"))) || "not op".equals(perm.get("default"));
        }
        return false;
    }

    /** Disables the plug-ins (last loaded first) and stops every thread; never exits the JVM. */
    public void stop() throws Exception {
        try {
            List<Plugin> list = pluginManager.getPluginList();
            Collections.reverse(list);
            onMain(() -> list.forEach(pluginManager::disablePlugin));
        } finally {
            scheduler.shutdown();
            if (providers != null) StubProviders.providerHook("unregister");
            for (URLClassLoader l : loaders) l.close();
            Logger rootLogger = Logger.getLogger("");
            rootLogger.removeHandler(handler);
            for (Handler h : savedHandlers) rootLogger.addHandler(h);
        }
    }

    /** Runs the call on the main thread (directly when already on it) and waits up to 60 s for its result. */
    public <T> T sync(Callable<T> call) {
        try {
            return scheduler.isPrimaryThread() ? call.call() : scheduler.main.submit(call).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new RuntimeException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void onMain(Runnable r) {
        sync(() -> {
            r.run();
            return null;
        });
    }

    /** Runs one console line on the main thread; returns what it printed there (also echoed to stdout). */
    public String console(String line) {
        return sync(() -> {
            capture = new ArrayList<>();
            try {
                handle(line.stripLeading());
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error running console line '" + line + "'", t);
            }
            String printed = String.join("\n", capture);
            capture = null;
            return printed;
        });
    }

    private void handle(String line) {
        String[] a = line.trim().split("\\s+", 3);
        StubPlayer p = a.length > 1 ? player(a[1]) : null;
        if (List.of("quit", "as", "tab", "click", "view", "inv").contains(a[0]) && (p == null || !p.online)) {
            out((a.length > 1 ? a[1] : "?") + " is not online");
            return;
        }
        switch (a[0]) {
            case "join" -> join(a[1], a.length > 2 ? UUID.fromString(a[2]) : null);
            case "quit" -> quit(a[1]);
            case "as" -> {
                if (!dispatchCommand(p, a[2])) p.sendMessage(UNKNOWN);
            }
            case "tab" -> {
                List<String> offered = tabComplete(p, line.split("\\s+", 3)[2]);
                out(offered.isEmpty() ? "Nothing offered to " + a[1] : "Offered to " + a[1] + ": " + String.join(", ", offered));
            }
            case "click" -> click(a[1], Integer.parseInt(a[2]));
            case "view" -> {
                InventoryView v = p.getOpenInventory();
                if (v == null) out(a[1] + " has no open inventory");
                else describe("Open inventory of " + a[1] + ": " + plain(v.title()), v.getTopInventory());
            }
            case "inv" -> describe("Inventory of " + a[1] + ":", p.getInventory());
            case "papi" -> out(a[2] + " for " + a[1] + " = " + placeholder(a[1], a[2]));
            case "money" -> out("Balance of " + a[1] + ": " + (providers == null ? "no economy" : providers.format(balance(a[1]))));
            case "perms" -> out("Nodes of " + a[1] + ": " + nodes(a[1]));
            default -> {
                if (!dispatchCommand(console, line)) console.sendMessage(UNKNOWN);
            }
        }
    }

    private void describe(String header, Inventory inv) {
        out(header);
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            ItemMeta meta = item.getItemMeta();
            out("  " + i + ": " + item.getType() + " x" + item.getAmount() + (meta.displayName() == null ? "" : " \"" + plain(meta.displayName()) + "\""));
            if (meta.lore() != null) meta.lore().forEach(l -> out("      | " + plain(l)));
        }
    }

    /** Clicks a slot of the player's open top inventory; an uncancelled click takes the item out. Null if none open. */
    public InventoryClickEvent click(String name, int slot) {
        return sync(() -> {
            StubPlayer p = player(name);
            InventoryView v = p == null ? null : p.getOpenInventory();
            if (v == null || slot < 0 || slot >= v.getTopInventory().getSize()) {
                out("No open inventory with slot " + slot + " for " + name);
                return null;
            }
            InventoryClickEvent e = new InventoryClickEvent(v, slot);
            pluginManager.callEvent(e);
            // An uncancelled click only empties the slot here; on a real server the item would
            // move onto the player's cursor instead.
            if (!e.isCancelled()) v.getTopInventory().setItem(slot, null);
            out("Click by " + name + " on slot " + slot + (e.isCancelled() ? " cancelled" : " not cancelled"));
            return e;
        });
    }

    /** Resolves e.g. %storeagent_balance% through the registered expansion; an unknown one is returned unchanged. */
    public String placeholder(String playerName, String placeholder) {
        String p = placeholder.replace("%", "");
        int i = p.indexOf('_');
        PlaceholderExpansion e = i < 0 ? null : expansions.get(p.substring(0, i).toLowerCase());
        String r = e == null ? null : e.onRequest(getOfflinePlayer(playerName), p.substring(i + 1));
        return r == null ? placeholder : r;
    }

    /** Vault balance (0 without providers). */
    public double balance(String name) {
        return providers == null ? 0 : providers.balances.getOrDefault(getOfflinePlayer(name).getUniqueId(), 0.0);
    }

    /** Saved LuckPerms node keys, sorted (empty without providers). */
    public SortedSet<String> nodes(String name) {
        return new TreeSet<>(providers == null ? Set.of() : providers.nodes.getOrDefault(getOfflinePlayer(name).getUniqueId(), Set.of()));
    }

    /** What the command's TabCompleter offers for the line, e.g. "storeagent " (empty when none). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand c = command(parts[0]);
        List<String> r = c == null || c.getTabCompleter() == null ? null
                : sync(() -> c.getTabCompleter().onTabComplete(sender, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
        return r == null ? List.of() : r;
    }

    private PluginCommand command(String label) {
        for (Plugin p : pluginManager.getPluginList()) {
            // A namespaced label such as x:cmd is looked up without its prefix, in every enabled
            // plug-in in load order, whereas Bukkit takes the command of the named plug-in.
            PluginCommand c = p.isEnabled() ? ((JavaPlugin) p).getCommand(label.substring(label.indexOf(':') + 1)) : null;
            if (c != null) return c;
        }
        return null;
    }

    /** Joins a player (offline-mode UUID unless given), firing PlayerJoinEvent on the main thread. */
    public StubPlayer join(String name, UUID uuid) {
        return sync(() -> {
            StubPlayer p = players.computeIfAbsent(uuid != null ? uuid : StubPlayer.offlineUuid(name), id -> new StubPlayer(this, name, id));
            if (!p.online) {
                p.online = true;
                logger.info(name + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(p));
                p.playedBefore = true;
            }
            return p;
        });
    }

    public void quit(String name) {
        // No PlayerQuitEvent is fired here, unlike a real server; only closing the open inventory
        // fires an event (InventoryCloseEvent).
        onMain(() -> {
            StubPlayer p = (StubPlayer) getPlayerExact(name);
            p.closeInventory();
            p.online = false;
            logger.info(name + " left the game");
        });
    }

    /** A player the server knows (joined or op'd), online or not; null if none. */
    public StubPlayer player(String name) {
        return players.values().stream().filter(p -> name.equalsIgnoreCase(p.getName())).findFirst().orElse(null);
    }

    public String getName() { return "StubServer"; }
    public String getVersion() { return "1.0 (MC: 1.21)"; }
    /**
     * Fixed at false, so players joined without a given UUID get the offline-mode UUID.
     */
    public boolean getOnlineMode() { return false; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return services; }
    public StubScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Collection<StubPlayer> getOnlinePlayers() { return players.values().stream().filter(StubPlayer::isOnline).toList(); }

    public Player getPlayer(UUID id) {
        StubPlayer p = id == null ? null : players.get(id);
        return p != null && p.online ? p : null;
    }

    public Player getPlayerExact(String name) {
        StubPlayer p = player(name);
        return p != null && p.online ? p : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) { return players.getOrDefault(id, new StubPlayer(this, null, id)); }

    public OfflinePlayer getOfflinePlayer(String name) {
        StubPlayer p = player(name);
        return p != null ? p : new StubPlayer(this, name, StubPlayer.offlineUuid(name));
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }

    /** Runs a plug-in command, or the built-in say, op or give; false for an unknown command. Main thread only. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!scheduler.isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        String label = parts[0].toLowerCase();
        String[] a = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand c = command(label);
        if (c != null) return c.execute(sender, label, a);
        // Only say, op and give exist as built-in commands here; any other vanilla command counts
        // as unknown and gives false, unlike a real server.
        if (!List.of("say", "op", "give").contains(label)) return false;
        if (!sender.hasPermission("minecraft.command." + label)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
        } else if (label.equals("say")) {
            // Only logged here; a real /say also reaches every online player, so no StubPlayer
            // records it in its messages.
            logger.info("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", a));
        } else if (label.equals("op")) {
            StubPlayer p = a.length == 0 ? null : player(a[0]);
            if (p == null && a.length > 0) players.put(StubPlayer.offlineUuid(a[0]), p = new StubPlayer(this, a[0], StubPlayer.offlineUuid(a[0])));
            if (p != null) p.op = true;
            sender.sendMessage(Component.text(p == null ? "Usage: /op <player>" : "Made " + a[0] + " a server operator"));
        } else {
            Player p = a.length > 1 ? getPlayerExact(a[0]) : null;
            Material m = p == null ? null : Material.matchMaterial(a[1]);
            // An amount that is not all digits silently falls back to 1 here, where the vanilla
            // command reports a syntax error.
            int n = a.length > 2 && a[2].matches("\\d+") ? Integer.parseInt(a[2]) : 1;
            if (m != null) p.getInventory().addItem(new ItemStack(m, n));
            sender.sendMessage(Component.text(m == null ? "Usage: /" + label + " <player> <item> [amount]" : "Gave " + n + " [" + m + "] to " + p.getName()));
        }
        return true;
    }
}
