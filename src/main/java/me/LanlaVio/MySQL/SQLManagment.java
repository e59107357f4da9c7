/*
 * Keeps a Jail table of player names, times and reasons: one method checks whether a name has a
 * row, one inserts a row, one deletes every row for a name. Each builds SQL text by concatenation,
 * passing strings through escape.
 */
package me.LanlaVio.MySQL;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLManagment {
	
	
	/*
	 * SQL-Befehle
	 */
	
	public static boolean isUserInList(String playername) {
		ResultSet rs = MySQL.getResult("SELECT * FROM Jail WHERE Playername='" + escape(playername) + "'");
		try {
			// True when the query returned at least one row.
			return rs.next();
		} catch (SQLException exept) {
			exept.printStackTrace();
		}
		// Reached only after an SQLException, which is reported as not listed.
		return false;
	}
	
	public static void addPlayer(String playername, int time, String grund) {
		MySQL.update("INSERT INTO Jail (Playername, Zeit, Grund) VALUES ('" + escape(playername) + "', '" + time + "', '" + escape(grund) + "')");
		
	}
	
	public static void removePlayer(String name) {
		MySQL.update("DELETE FROM Jail WHERE Playername='" + escape(name) + "'");
	}
	
	// Escapes backslashes and single quotes for use inside a quoted SQL string literal
	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		// For example, O'Neil becomes O''Neil.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
