// Stand-in for a Paper server (host side): Vault's economy (in-memory) and a LuckPerms API answering only what StoreAgent calls.
package stubs.server;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import net.luckperms.api.*;
import net.luckperms.api.model.data.*;
import net.luckperms.api.model.user.*;
import net.luckperms.api.node.*;
import net.luckperms.api.node.types.*;
import net.milkbowl.vault.economy.*;
import org.bukkit.OfflinePlayer;

public class StubProviders implements Economy {
    private final StubServer server;
    final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    /** Saved node keys per user ("group.vip", "essentials.fly"); pending holds loaded users' unsaved changes. */
    final Map<UUID, Set<String>> nodes = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> pending = new ConcurrentHashMap<>();
    final LuckPerms luckPerms;

    StubProviders(StubServer server) {
        this.server = server;
        Object userManager = proxy(this::users, UserManager.class);
        Object registry = proxy((p, m, a) -> m.getName().startsWith("for") ? builder(a == null ? null : (String) a[0]) : base(p, m, a), NodeBuilderRegistry.class);
        luckPerms = (LuckPerms) proxy((p, m, a) -> switch (m.getName()) {
            case "getUserManager" -> userManager;
            case "getNodeBuilderRegistry" -> registry;
            default -> base(p, m, a);
        }, LuckPerms.class);
        server.getServicesManager().register(Economy.class, this, server.addPlugin("Vault", "1.7.3"));
        server.getServicesManager().register(LuckPerms.class, luckPerms, server.addPlugin("LuckPerms", "5.4"));
        server.addPlugin("PlaceholderAPI", "2.11.6");
        providerHook("register", luckPerms);
    }

    static void providerHook(String method, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(method, args.length == 1 ? new Class<?>[] {LuckPerms.class} : new Class<?>[0]);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(true, null);
    }

    public String format(double amount) { return String.format(Locale.ROOT, "%.2f coins", amount); }

    private Object users(Object p, Method m, Object[] a) {
        return switch (m.getName()) {
            case "loadUser" -> {
                UUID id = (UUID) a[0];
                pending.put(id, new CopyOnWriteArraySet<>(nodes.getOrDefault(id, Set.of())));
                // The future is already complete and the saved nodes come from memory, whereas
                // LuckPerms loads the user from its storage asynchronously.
                yield CompletableFuture.completedFuture(user(id));
            }
            case "saveUser" -> {
                UUID id = ((User) a[0]).getUniqueId();
                nodes.put(id, new CopyOnWriteArraySet<>(pending.get(id)));
                yield CompletableFuture.completedFuture(null);
            }
            default -> base(p, m, a);
        };
    }

    private Object user(UUID id) {
        Object data = proxy((p, m, a) -> m.getName().equals("add") && a.length == 1
                ? pending.get(id).add(((Node) a[0]).getKey()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS
                : base(p, m, a), NodeMap.class);
        return proxy((p, m, a) -> switch (m.getName()) {
            case "getUniqueId" -> id;
            case "getUsername" -> server.getOfflinePlayer(id).getName();
            case "data" -> data;
            default -> base(p, m, a);
        }, User.class);
    }

    private Object builder(String key) {
        String[] k = {key};
        return proxy((p, m, a) -> switch (m.getName()) {
            case "group", "permission" -> {
                k[0] = (m.getName().equals("group") ? "group." : "") + a[0];
                yield p;
            }
            case "build" -> node(k[0]);
            // Other builder calls that return the builder, such as value, expiry or withContext,
            // are silently ignored here, so every built node has only its key and a true value,
            // unlike LuckPerms.
            default -> m.getReturnType().isInstance(p) ? p : base(p, m, a);
        }, InheritanceNode.Builder.class, PermissionNode.Builder.class);
    }

    private Object node(String key) {
        return proxy((p, m, a) -> switch (m.getName()) {
            case "getKey", "getPermission", "toString" -> key;
            case "getGroupName" -> key.substring(key.indexOf('.') + 1);
            case "getValue" -> true;
            case "equals" -> a[0] instanceof Node n && n.getKey().equals(key);
            case "hashCode" -> key.hashCode();
            default -> base(p, m, a);
        }, InheritanceNode.class, PermissionNode.class);
    }

    private static Object base(Object p, Method m, Object[] a) {
        return switch (m.getName()) {
            case "toString" -> m.getDeclaringClass().getSimpleName() + " stand-in";
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == a[0];
            // Any API method not matched above throws here, whereas the real LuckPerms API
            // implements it.
            default -> throw new UnsupportedOperationException("LuckPerms stand-in does not implement " + m);
        };
    }

    private static Object proxy(InvocationHandler h, Class<?>... types) {
        return Proxy.newProxyInstance(StubProviders.class.getClassLoader(), types, h);
    }
}
