/*
 * Stand-in for the BungeeCord proxy, which no registry we reach serves. Not the real proxy:
 * it loads the plug-ins of a folder through the API's own PluginManager, knows the servers
 * 02spawn and 18jail, and reads players and commands from standard input, a line at a time:
 *   login <Name> [permission ...] | logout <Name> | as <Name> <command line> | end | <console command>
 * It prints what players get as "[Name] message", console messages as they are, connects as "Name -> server".
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	// runs each task in real time, in the unit the plug-in gives; a test may set a scheduler of its own
	public TaskScheduler scheduler = proxy(TaskScheduler.class, (p, m, a) -> {
		if (m.getName().equals("cancel")) {
			((ScheduledTask) a[0]).cancel();
			return null;
		}
		Future<?> f = timer.scheduleAtFixedRate((Runnable) a[1], (long) a[2], (long) a[3], (TimeUnit) a[4]);
		return proxy(ScheduledTask.class, (q, n, b) -> f.cancel(false));
	});
	private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
	private final Map<String, ServerInfo> servers = new TreeMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
	private PluginManager pluginManager;
	private File pluginsFolder;

	public static void main(String[] args) throws Exception {
		BungeeCord proxy = new BungeeCord();
		proxy.start(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.equals("end");) {
			proxy.line(line);
		}
		proxy.stop();
		System.exit(0);
	}

	public BungeeCord() {
		setInstance(this);
		for (String name : new String[] { "02spawn", "18jail" }) {
			servers.put(name, proxy(ServerInfo.class, (p, m, a) -> name));
		}
	}

	public static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	// a new PluginManager loads and enables the plug-ins of the folder, as BungeeCord does at its start
	public void start(File folder) {
		pluginsFolder = folder;
		players.clear();
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(folder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public void line(String line) {
		String[] words = line.split(" ");
		switch (words[0]) {
		case "login" -> {
			ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], Arrays.asList(words).subList(2, words.length));
			players.put(words[1], player);
			pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> {}));
		}
		case "logout" -> players.remove(words[1]);
		case "as" -> pluginManager.dispatchCommand(players.get(words[1]), line.split(" ", 3)[2]);
		default -> pluginManager.dispatchCommand(console, line);
		}
	}

	// the console (no permissions list: it may do all) or a player in offline mode
	private <T extends CommandSender> T sender(Class<T> type, String name, List<String> permissions) {
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		return proxy(type, (p, m, a) -> switch (m.getName()) {
		case "getName" -> name;
		case "getUniqueId" -> id;
		case "hasPermission" -> permissions == null || permissions.contains(a[0]);
		// a player's connection that has left gets no messages and is moved nowhere
		case "sendMessage" -> permissions != null && players.get(name) != p ? null : print((permissions == null ? "" : "[" + name + "] ") + a[0]);
		case "connect" -> players.get(name) != p ? null : print(name + " -> " + ((ServerInfo) a[0]).getName());
		case "equals" -> p == a[0];
		case "hashCode" -> id.hashCode();
		default -> null;
		});
	}

	private Object print(String line) {
		System.out.println(line);
		return null;
	}

	@Override
	public void stop() {
		for (Plugin plugin : pluginManager.getPlugins()) {
			plugin.onDisable();
		}
	}

	@Override
	public String getName() {
		return "BungeeCord";
	}

	@Override
	public String getVersion() {
		// A fixed string, where BungeeCord reports its own build version.
		return "stand-in";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Gives the key back unformatted and ignores args, while BungeeCord looks the key up in
		// its message bundle and formats it.
		return name;
	}

	@Override
	public Logger getLogger() {
		return Logger.getLogger("BungeeCord");
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		return servers;
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return servers.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		return null;
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		return null;
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
	}

	@Override
	public void stop(String reason) {
		stop();
	}

	@Override
	public void registerChannel(String channel) {
	}

	@Override
	public void unregisterChannel(String channel) {
	}

	@Override
	public Collection<String> getChannels() {
		return List.of();
	}

	@Override
	public String getGameVersion() {
		return null;
	}

	@Override
	public int getProtocolVersion() {
		return 0;
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return null;
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		return null;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public int getOnlineCount() {
		return players.size();
	}

	/**
	 * All three broadcasts do nothing in this stub, while BungeeCord sends the message to every
	 * player and the console.
	 */
	@Override
	public void broadcast(String message) {
	}

	@Override
	public void broadcast(BaseComponent... message) {
	}

	@Override
	public void broadcast(BaseComponent message) {
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return List.of();
	}

	@Override
	public ProxyConfig getConfig() {
		return proxy(ProxyConfig.class, (p, m, a) -> false);
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String name) {
		// Always empty in this stub, while BungeeCord returns the online players whose names
		// match.
		return List.of();
	}

	@Override
	public Title createTitle() {
		return null;
	}

	@Override
	public Unsafe unsafe() {
		return null;
	}
}
