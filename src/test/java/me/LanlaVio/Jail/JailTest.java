/*
 * Runs the jar end to end against the stub proxy: setUp buffers System.out, swaps in a scheduler
 * that only records tasks, and opens its own JDBC connection for checking rows. Each test restarts
 * the plug-ins, empties the Jail table, feeds lines through run and compares the printed text and
 * rows(). Recorded tasks run only on a "tick" line, once per tick, so a sentence of n minutes ends
 * on tick n + 1.
 */
package me.LanlaVio.Jail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The plug-in as the stand-in proxy loads it from target/Jail.jar, against the MariaDB that .ci/run sets up.
public class JailTest {
	static final BungeeCord proxy = new BungeeCord();
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	static final List<Object[]> tasks = new ArrayList<>(); // task, Runnable, TimeUnit: run by hand on "tick"
	static Connection db;
	static File plugins;
	/**
	 * Config text from the first start in the last configured() call, before its placeholders were
	 * replaced.
	 */
	static String defaults;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setOut(new PrintStream(output, true, UTF_8));
		// Cancel removes the entry holding that same task object; any other call is taken as the
		// five-argument schedule and records its runnable and unit, dropping both delays.
		proxy.scheduler = BungeeCord.proxy(TaskScheduler.class, (p, m, a) -> {
			if (m.getName().equals("cancel")) {
				return tasks.removeIf(t -> t[0] == a[0]);
			}
			ScheduledTask task = BungeeCord.proxy(ScheduledTask.class, (q, n, b) -> null);
			tasks.add(new Object[] { task, a[1], a[4] });
			return task;
		});
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/jail", "jail", "jail");
		plugins = configured();
	}

	// a first start in a new plugins folder, then the admin sets the database keys in config.yml
	static File configured() throws Exception {
		File folder = Files.createTempDirectory("plugins").toFile();
		Files.copy(Path.of("target/Jail.jar"), folder.toPath().resolve("Jail.jar"));
		// This first start makes the plug-in write its default config.yml, which is then filled in
		// as an admin would.
		proxy.start(folder);
		Path config = folder.toPath().resolve("Jail/config.yml");
		defaults = Files.readString(config);
		Files.writeString(config, defaults.replace("YOURHOST", "localhost").replace("YOURPORT", "3306")
				.replace("YOURDATABASE", "jail").replace("YOURUSERNAME", "jail").replace("YOURPASSWORD", "jail"));
		return folder;
	}

	@Before
	public void start() throws Exception {
		// Tasks recorded for the previous plug-in instance must not run on the next tick.
		tasks.clear();
		proxy.start(plugins);
		// After start, which creates the table if it is missing.
		db.createStatement().executeUpdate("DELETE FROM Jail");
	}

	static String run(String... lines) {
		output.reset();
		for (String line : lines) {
			if (!line.equals("tick")) {
				proxy.line(line);
			} else {
				// A copy, because a running task may cancel itself or another; the contains check
				// skips one cancelled earlier in this tick.
				for (Object[] task : new ArrayList<>(tasks)) {
					if (tasks.contains(task)) {
						((Runnable) task[1]).run();
					}
				}
			}
		}
		return output.toString(UTF_8);
	}

	static String rows() throws Exception {
		String rows = "";
		ResultSet rs = db.createStatement().executeQuery("SELECT * FROM Jail");
		while (rs.next()) {
			rows += rs.getString("Playername") + "|" + rs.getInt("Zeit") + "|" + rs.getString("Grund") + "\n";
		}
		return rows;
	}

	@Test
	public void startWritesDefaultsOnceAndCreatesTable() throws Exception {
		// A first start in a fresh folder must create the dropped table again, as the empty rows()
		// shows.
		db.createStatement().executeUpdate("DROP TABLE Jail");
		File folder = configured();
		assertTrue(defaults, defaults.contains("JailServer: 18jail") && defaults.contains("Host: YOURHOST") && defaults.contains("Port: YOURPORT"));
		// The second start must keep the edited keys.
		proxy.start(folder);
		String config = Files.readString(folder.toPath().resolve("Jail/config.yml"));
		assertTrue(config, config.contains("Host: localhost") && config.contains("Port: 3306"));
		assertEquals("", rows());
	}

	@Test
	public void jail() throws Exception {
		assertEquals("Du bist kein Spieler.\n", run("jail Bob 2 m Spam"));
		// Only a holder of jail.set may jail.
		assertEquals("[Bob] §cDu bist nicht berechtigt für diesen Command.\n", run("login Alice jail.set", "login Bob", "login Carl", "as Bob jail Carl 2 m Spam"));
		assertEquals("[Alice] §c/jail <Name> <Zeit> <Value> <Grund>\n", run("as Alice jail Bob 2 m"));
		// Each word of the reason is followed by a space, hence "Spam now ".
		String out = run("as Alice jail Bob 2 m Spam now");
		String msg = "§4Der Spieler Bob ist für 2 m von dem Team-Mitglied Alice im Jail. Grund: Spam now \n";
		assertTrue(out, out.startsWith("Bob -> 18jail\n") && out.contains("[Alice] " + msg) && out.contains("[Bob] " + msg) && out.contains("[Carl] " + msg));
		assertEquals("Bob|2|Spam now \n", rows());
		assertEquals(TimeUnit.MINUTES, tasks.get(0)[2]);
		// Tick 1 prints 2, tick 2 prints 1, tick 3 sends Bob to 02spawn and deletes the row, tick
		// 4 prints nothing.
		assertEquals("[Bob] §cDu bist noch: §b2 §cMinuten im Jail.\n[Bob] §cDu bist noch: §b1 §cMinuten im Jail.\nBob -> 02spawn\n", run("tick", "tick", "tick", "tick"));
		assertEquals("", rows());
		run("as Alice jail Carl 1 h Bad", "as Alice jail Bob 1 d Bad");
		assertEquals(TimeUnit.HOURS, tasks.get(0)[2]);
		assertEquals(TimeUnit.DAYS, tasks.get(1)[2]);
		assertEquals("[Carl] §cDu bist noch: §b1 §cStunden im Jail.\n[Bob] §cDu bist noch: §b1 §cTage im Jail.\n", run("tick"));
	}

	@Test
	public void twoJailedAreEachReleasedAfterTheirOwnTime() throws Exception {
		run("login Alice jail.set", "login Bob", "login Carl", "as Alice jail Bob 3 m Spam", "as Alice jail Carl 2 m Bad");
		assertEquals("[Bob] §cDu bist noch: §b3 §cMinuten im Jail.\n[Carl] §cDu bist noch: §b2 §cMinuten im Jail.\n", run("tick"));
		assertEquals("[Bob] §cDu bist noch: §b2 §cMinuten im Jail.\n[Carl] §cDu bist noch: §b1 §cMinuten im Jail.\n", run("tick"));
		// Carl is released on tick 3 while Bob's row stays until his own release.
		assertEquals("[Bob] §cDu bist noch: §b1 §cMinuten im Jail.\nCarl -> 02spawn\n", run("tick"));
		assertEquals("Bob|3|Spam \n", rows());
		assertEquals("Bob -> 02spawn\n", run("tick", "tick"));
		assertEquals("", rows());
		// jailed again before the end: the new sentence replaces the running one
		run("as Alice jail Bob 1 m Spam", "as Alice jail Bob 2 m Spam");
		// One countdown per tick: the 1 m sentence no longer runs.
		assertEquals("[Bob] §cDu bist noch: §b2 §cMinuten im Jail.\n[Bob] §cDu bist noch: §b1 §cMinuten im Jail.\nBob -> 02spawn\n", run("tick", "tick", "tick", "tick"));
	}

	@Test
	public void rejoinSendsJailedBackToJail() throws Exception {
		run("login Alice jail.set", "login Bob", "as Alice jail Bob 2 m Spam", "logout Bob");
		assertEquals("Bob -> 18jail\n[Bob] §cDu bist noch im Jail!\n", run("login Bob"));
		assertEquals("", run("login Carl"));
		// released on the connection he has now, or while he is away
		assertEquals("[Bob] §cDu bist noch: §b2 §cMinuten im Jail.\n[Bob] §cDu bist noch: §b1 §cMinuten im Jail.\nBob -> 02spawn\n", run("tick", "tick", "tick"));
		// Carl's 1 m ends on the second tick while he is away, and his row is still deleted.
		run("as Alice jail Carl 1 m Spam", "logout Carl", "tick", "tick");
		assertEquals("", rows());
		assertEquals("", run("login Carl"));
	}

	@Test
	public void isUserInList() throws Exception {
		// Apostrophes check that quotes reach the table and the lookup intact.
		run("login Alice jail.set", "login O'Neil", "as Alice jail O'Neil 2 m it's");
		// SQLManagment is looked up through the plug-in's class loader, the one that loaded the
		// jar, and its static isUserInList is called by reflection.
		ClassLoader plugin = proxy.getPluginManager().getPlugin("Jail").getClass().getClassLoader();
		Class<?> sql = Class.forName("me.LanlaVio.MySQL.SQLManagment", true, plugin);
		assertEquals(true, sql.getMethod("isUserInList", String.class).invoke(null, "O'Neil"));
		assertEquals(false, sql.getMethod("isUserInList", String.class).invoke(null, "Bob"));
		assertEquals("O'Neil|2|it's \n", rows());
	}
}
