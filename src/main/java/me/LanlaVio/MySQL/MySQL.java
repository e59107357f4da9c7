/*
 * Keeps one static JDBC connection, opened by connect from the Host, Port, Database, Username and
 * Password keys of config.yml in the plug-in's data folder. createTable, update and getResult all
 * send SQL text over it, so connect has to run first, or con is null and they throw. SQL and I/O
 * errors are printed, not thrown.
 */
package me.LanlaVio.MySQL;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import me.LanlaVio.Jail.Jail;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MySQL {

	private static Connection con;

	public static void connect() {
		try {
			Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Jail.getInstance().getDataFolder().getPath(), "config.yml"));
			con = DriverManager.getConnection("jdbc:mysql://" + config.get("Host") + ":" + config.get("Port") + "/" + config.get("Database"), config.getString("Username"), config.getString("Password"));
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}

	public static void createTable() {
		update("CREATE TABLE IF NOT EXISTS Jail (Playername VARCHAR(100), Zeit INT, Grund VARCHAR(255))");
	}

	public static void update(String qry) {
		try {
			con.createStatement().executeUpdate(qry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static ResultSet getResult(String qry) {
		try {
			return con.createStatement().executeQuery(qry);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached only after a failed query, so callers get null instead of a result set.
		return null;
	}
}
