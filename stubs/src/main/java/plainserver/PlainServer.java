// Stand-in for a Bukkit server (CraftServer), which is not to be had here: it loads plug-ins from
// their plugin.yml, gives each a data folder and a logger on standard output, keeps services,
// registers and calls @EventHandler methods, runs async tasks and dispatches commands with their
// permission. Its console reads lines from standard input; see the README for its commands.
package plainserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class PlainServer implements Server, PluginManager, ServicesManager, BukkitScheduler {

    /** The console: every permission, messages to standard output. */
    public static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(final String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(final String permission) {
            // Always true here, whereas Bukkit's console, an operator, still lacks a permission
            // declared with default false.
            return true;
        }
    };

    private final File pluginsFolder;
    private final String bukkitVersion;
    private final Thread primaryThread = Thread.currentThread();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, Object[]> services = new ConcurrentHashMap<>();
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool();
    private final List<Future<?>> asyncTasks = new CopyOnWriteArrayList<>();
    private final Map<String, GameProfile> accounts = new ConcurrentHashMap<>();
    private final MinecraftSessionService sessionService = new MinecraftSessionService(accounts);
    private final MinecraftServer minecraftServer;
    private final MojangProfileApi profileApi;
    private final Map<UUID, PlainPlayer> playerData = new ConcurrentHashMap<>();
    private final Map<String, PlainPlayer> onlinePlayers = new ConcurrentHashMap<>();
    private final Logger logger = createLogger("Server");
    private int nextClientPort = 50000;

    /** A mojangPort of 0 takes any free port for the profile API stand-in. */
    public PlainServer(final File folder, final String bukkitVersion, final int mojangPort) throws Exception {
        this.pluginsFolder = new File(folder, "plugins");
        this.bukkitVersion = bukkitVersion;
        this.minecraftServer = new MinecraftServer(sessionService);
        this.profileApi = new MojangProfileApi(accounts, mojangPort);
        Bukkit.setServer(this);
    }

    public static UUID offlineUuid(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A Mojang account, known to the profile API and the session service. */
    public GameProfile addAccount(final String name) {
        final GameProfile account = new GameProfile(UUID.randomUUID(), name);
        accounts.put(name.toLowerCase(Locale.ROOT), account);
        return account;
    }

    public String getProfileApiUrl() {
        return profileApi.getBaseUrl();
    }

    /** The game server object that CraftServer.getServer() returns. */
    public MinecraftServer getServer() {
        return minecraftServer;
    }

    MinecraftSessionService sessionService() {
        return sessionService;
    }

    public JavaPlugin enableProtocolLib(final String version) {
        return enable(new PlainProtocol(), new PluginDescriptionFile("ProtocolLib", version,
                PlainProtocol.class.getName()), PlainProtocol.class.getClassLoader());
    }

    /** Loads the plug-in that the loader's plugin.yml names, and enables it. */
    public JavaPlugin loadPlugin(final ClassLoader loader) throws Exception {
        final PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        final JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        return enable(plugin, description, loader);
    }

    public JavaPlugin enable(final JavaPlugin plugin, final PluginDescriptionFile description, final ClassLoader loader) {
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader,
                createLogger(description.getName()));
        plugins.put(description.getName(), plugin);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (final RuntimeException | LinkageError ex) {
            plugin.getLogger().severe("Error while enabling " + description.getName() + ": " + ex);
            disablePlugin(plugin);
        }
        return plugin;
    }

    private static Logger createLogger(final String name) {
        final Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public Plugin getPlugin(final String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // No enabled check here; Bukkit's plugin manager throws IllegalPluginAccessException when
        // a disabled plug-in registers a listener.
        HandlerList.register(listener, plugin);
    }

    @Override
    public void disablePlugin(final Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            // An exception from onDisable propagates here once the finally block has run, where
            // Bukkit catches and logs it; the plug-in's scheduled tasks are not cancelled either,
            // as Bukkit's plugin manager would do.
            plugin.onDisable();
        } finally {
            ((JavaPlugin) plugin).setEnabled(false);
            HandlerList.unregisterAll(plugin);
            services.values().removeIf(entry -> entry[1] == plugin);
        }
    }

    @Override
    public <T> void register(final Class<T> service, final T provider, final Plugin plugin, final ServicePriority priority) {
        // One provider per service: a later register replaces the earlier one whatever the
        // priority, where Bukkit keeps them all and load returns the highest-priority one.
        services.put(service, new Object[] {provider, plugin});
    }

    @Override
    public void unregister(final Class<?> service, final Object provider) {
        services.computeIfPresent(service, (key, entry) -> entry[0] == provider ? null : entry);
    }

    @Override
    public <T> T load(final Class<T> service) {
        final Object[] entry = services.get(service);
        return entry == null ? null : service.cast(entry[0]);
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        // No check that the plug-in is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException; the returned BukkitTask cannot cancel or identify the
        // task.
        asyncTasks.add(asyncExecutor.submit(task));
        return new BukkitTask() {
        };
    }

    /** Waits until every async task has ended. */
    public void awaitAsyncTasks() {
        for (final Future<?> task : asyncTasks) {
            try {
                task.get();
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            } catch (final ExecutionException ex) {
                System.out.println("[SEVERE] An async task failed: " + ex.getCause());
            }
            asyncTasks.remove(task);
        }
    }

    @Override
    public String getVersion() {
        return "plain-server (MC: " + bukkitVersion.split("-")[0] + ")";
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    /** The player with this UUID joins, keeping the tags of that player's data, as a server does after login. */
    public PlainPlayer join(final String name, final UUID uniqueId, final InetSocketAddress address) {
        final PlainPlayer player = playerData.computeIfAbsent(uniqueId, PlainPlayer::new);
        player.joined(name, address);
        onlinePlayers.put(name.toLowerCase(Locale.ROOT), player);
        // Only the join event fires here; a Bukkit server calls AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent before it, which neither this method nor the packet login raises.
        HandlerList.call(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /** A client logs in through the login packets; premium clients use the account of that name. */
    public String login(final String name, final boolean premium) throws GeneralSecurityException {
        final GameProfile account = premium ? accounts.get(name.toLowerCase(Locale.ROOT)) : null;
        if (premium && account == null) {
            return "No Mojang account is named " + name;
        }
        return new LoginClient(this, name, account).login(new InetSocketAddress("127.0.0.1", nextClientPort++));
    }

    public PlainPlayer getPlayer(final String name) {
        return onlinePlayers.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatchCommand(final CommandSender sender, final String line) {
        final String[] words = line.trim().split(" ");
        final PluginCommand command = findCommand(words[0]);
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(final CommandSender sender, final String line) {
        // A trailing space starts an empty last argument, as the client's tab key does.
        final String[] words = line.split(" ", -1);
        final PluginCommand command = findCommand(words[0]);
        return command == null ? Collections.emptyList()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand findCommand(final String name) {
        for (final JavaPlugin plugin : plugins.values()) {
            if (plugin.isEnabled() && plugin.getCommand(name) != null) {
                return plugin.getCommand(name);
            }
        }
        return null;
    }

    /** Calls a method of a registered service by the service's simple name, as another plug-in would. */
    public Object callService(final String serviceName, final String methodName, final String... args) throws Exception {
        for (final Map.Entry<Class<?>, Object[]> entry : services.entrySet()) {
            if (!entry.getKey().getSimpleName().equals(serviceName)) {
                continue;
            }
            for (final Method method : entry.getKey().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    final Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = method.getParameterTypes()[i] == String.class ? args[i] : getPlayer(args[i]);
                    }
                    return method.invoke(entry.getValue()[0], values);
                }
            }
        }
        return "No service " + serviceName + " with " + methodName + " taking " + args.length + " arguments";
    }

    public void stop() {
        final List<JavaPlugin> enabled = new ArrayList<>(plugins.values());
        Collections.reverse(enabled);
        enabled.forEach(this::disablePlugin);
        asyncExecutor.shutdownNow();
        profileApi.stop();
    }

    /** Runs one console line; false for "stop". */
    public boolean console(final String line) throws Exception {
        final String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "stop":
                stop();
                return false;
            case "join":
                System.out.println(join(words[1], "offline".equals(words[2]) ? offlineUuid(words[1])
                        : UUID.fromString(words[2]), new InetSocketAddress("127.0.0.1", nextClientPort++)) + " joined");
                break;
            case "tag":
                getPlayer(words[1]).addScoreboardTag(words[2]);
                System.out.println(getPlayer(words[1]));
                break;
            case "login":
                System.out.println(login(words.length > 1 ? words[1] : "", words.length > 2 && "premium".equals(words[2])));
                break;
            case "call":
                System.out.println(callService(words[1], words[2], Arrays.copyOfRange(words, 3, words.length)));
                break;
            case "complete":
                System.out.println(tabComplete(CONSOLE, line.replaceFirst("^\\s*complete ?", "")));
                break;
            case "":
                break;
            default:
                if (!dispatchCommand(CONSOLE, line)) {
                    System.out.println("Unknown command: " + words[0]);
                }
        }
        return true;
    }

    /**
     * Arguments: [--dir DIR] [--version BUKKIT_VERSION] [--protocollib VERSION] [--mojang-port PORT]
     * [--account NAME]... PLUGIN.jar...
     */
    public static void main(final String[] args) throws Exception {
        File dir = new File("run");
        String version = "1.20.1-R0.1-SNAPSHOT";
        String protocolLib = null;
        int mojangPort = 0;
        final List<String> accountNames = new ArrayList<>();
        final List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir": dir = new File(args[++i]); break;
                case "--version": version = args[++i]; break;
                case "--protocollib": protocolLib = args[++i]; break;
                case "--mojang-port": mojangPort = Integer.parseInt(args[++i]); break;
                case "--account": accountNames.add(args[++i]); break;
                default: jars.add(new File(args[i]));
            }
        }
        final PlainServer server = new PlainServer(dir, version, mojangPort);
        for (final String name : accountNames) {
            System.out.println("Mojang account " + name + ": " + server.addAccount(name).getId());
        }
        System.out.println("Plain server for Bukkit " + version + " in " + dir + "; Mojang profile API at "
                + server.getProfileApiUrl());
        if (protocolLib != null) {
            server.enableProtocolLib(protocolLib);
        }
        for (final File jar : jars) {
            // A plug-in's resources (plugin.yml, config.yml) come from its own jar first, as on Bukkit.
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, PlainServer.class.getClassLoader()) {
                @Override
                public URL getResource(final String name) {
                    final URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            });
        }
        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean running = true;
        while (running && (line = console.readLine()) != null) {
            System.out.println("> " + line);
            try {
                running = server.console(line);
            } catch (final Exception ex) {
                System.out.println("[SEVERE] " + line + " failed: " + ex);
            }
        }
        if (running) {
            server.stop();
        }
    }
}
