/*
 * Plugin entry point. onEnable stores the singleton, registers the jail command, writes default
 * settings into config.yml when the file is empty, connects to MySQL and creates its table, and
 * then registers the login listener. The static jailList is the in-memory roster of jailed players
 * shared by the command and the listener.
 */
package me.LanlaVio.Jail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.LanlaVio.MySQL.MySQL;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Jail extends Plugin{
    /**
     * Holds the UUIDs of jailed players. The command adds entries, and they are removed when a
     * countdown reaches zero.
     */
    public static List<UUID> jailList = new ArrayList<UUID>();
    
    Configuration config;
    int configint = 0;
	
	private static Jail instance;
	
    
	 public void onEnable() {
		 // Set before anything else, so that getInstance returns this plugin whenever the command
		 // or the listener later runs.
		 instance = this;
		 getProxy().getPluginManager().registerCommand(this, new COMMAND_Jail("jail"));
	  	  getProxy().getConsole().sendMessage("§4[Jail] §ewurde gestartet!");
	  	  getProxy().getConsole().sendMessage("§4[Jail] §eDeveloper: JailDev");
	  	  getProxy().getConsole().sendMessage("§4[Jail] §eVersion: " + getDescription().getVersion());
	  	  
		  	  if (!getDataFolder().exists())
		          getDataFolder().mkdir(); 
		      File file = new File(getDataFolder().getPath(), "config.yml");
		      if (!file.exists())
		          try {
		              file.createNewFile();
		          } catch (IOException e) {
		              e.printStackTrace();
		          } 
		      
		      // Defaults are written only when config.yml is new or empty, so an edited file is
		      // never overwritten. The MySQL keys hold placeholder text that must be replaced.
		      if(file.length() == 0) {
		      try {
		          config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		          config.set("JailServer", "18jail");
		          config.set("MainServer", "02spawn");
		          config.set("MSG", "&4Der Spieler %JailPlayer% ist für %Zeit% %Value% von dem Team-Mitglied %Teamler% im Jail. Grund: %Grund%");
		          config.set("Host", "YOURHOST");
		          config.set("Password", "YOURPASSWORD");
		          config.set("Username", "YOURUSERNAME");
		          config.set("Database", "YOURDATABASE");
		          config.set("Port", "YOURPORT");
		          ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
		      } catch (IOException e1) {
		          e1.printStackTrace();
		      }  
		      configint++;
		        }
		      
		      MySQL.connect();
		  		MySQL.createTable();
  		
		  		getProxy().getConsole().sendMessage("§4MySQL hat die Tabelle erstellt!");

        getProxy().getPluginManager().registerListener(this, new EVENT_Join());
	  }

	 public void onDisable() {
		 // After disable, getInstance returns null.
		 instance = null;
	 }
	 
	 public static Jail getInstance() {
		 return instance;
	 }
}
