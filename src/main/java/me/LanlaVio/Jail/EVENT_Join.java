/*
 * Sends a player who logs in while listed in Jail.jailList back to the jail server and tells them
 * they are still jailed. It reloads config.yml on every login, creating the folder and file if
 * they are missing, and takes the server name from the JailServer key.
 */
package me.LanlaVio.Jail;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class EVENT_Join implements Listener{
	Configuration config;
    @EventHandler
    public void onJoin(final PostLoginEvent e){
  	  if (!Jail.getInstance().getDataFolder().exists())
            Jail.getInstance().getDataFolder().mkdir(); 
        File file = new File(Jail.getInstance().getDataFolder().getPath(), "config.yml");
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            } 
        try {
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException exx) {
			exx.printStackTrace();
		}
		        ProxiedPlayer p = e.getPlayer();
        // The list holds UUIDs, so the check still matches after a reconnect, when the proxy
        // creates a new player object.
        if(Jail.jailList.contains(p.getUniqueId())) {
            p.connect(ProxyServer.getInstance().getServerInfo(config.getString("JailServer")));
            p.sendMessage("§cDu bist noch im Jail!");
        	
        }
    }
}
