/*
 * Handles the proxy command that jails an online player. It checks the sender and permission,
 * builds a broadcast from the MSG template in config.yml, records the player through SQLManagment,
 * moves them to the jail server and starts a repeating countdown. Each unit letter (m, h or d) has
 * its own copy of the same sequence; the copies differ only in the scheduler period and the unit
 * word in the reminders. Each countdown task keeps its own remaining time. When that time reaches
 * zero, the task sends the player to the spawn server and clears the shared records: the static
 * Jail.jailList checked on login, the per-player task map and the database row.
 */
package me.LanlaVio.Jail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import me.LanlaVio.MySQL.SQLManagment;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The plugin registers a single instance, so these fields are shared by every invocation and by
 * every scheduled task the command creates.
 */
public class COMMAND_Jail extends Command{

	    public COMMAND_Jail(String name) {
		super(name);
	}



	/**
	 * Reason text built from the trailing arguments. It is reset to empty before it is built and
	 * again after a sentence is scheduled.
	 */
	String grund = "";

	HashMap<ProxiedPlayer, Integer> timeList = new HashMap<ProxiedPlayer,Integer>();
	 
	/**
	 * Keyed by a counter that grows with each jailing, so a player who is jailed twice gets two
	 * keys.
	 */
	HashMap <Integer,ProxiedPlayer> jailplayerlist = new HashMap<Integer,ProxiedPlayer>();
	int jailplayercount;
	
		/**
		 * Parsed time from the latest command. Each countdown copies it when the task is created,
		 * because the next command overwrites it.
		 */
		int jailtime;
		/**
		 * Holds one running countdown per player object. A new sentence cancels and replaces the
		 * stored task, and release removes the entry.
		 */
		HashMap<ProxiedPlayer, ScheduledTask> playerSched = new HashMap<ProxiedPlayer, ScheduledTask>();
		/**
		 * Reloaded from disk on every full command, so edits to MSG take effect without a restart.
		 */
		Configuration config;
		 @Override
	    public void execute(CommandSender cs, String[] args) {
	        // Console and other non-player senders only get a line on standard output, and nothing
	        // else runs.
	        if(!(cs instanceof ProxiedPlayer)){
	            System.out.println("Du bist kein Spieler.");
	        } else {
	        	ProxiedPlayer pp = (ProxiedPlayer) cs;
	        	// Zero to three arguments are too few. Users with jail.set see the usage line,
	        	// others see the denial, and nothing is changed.
	        	if(args.length == 0){
	        		  if (pp.hasPermission("jail.set")) {
	        			  pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>"); 
	        		  } else {
	        			  pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");  
	        		  }
	        	
	        		

	        } else if (args.length == 1){
	        	if (pp.hasPermission("jail.set"))  {
    			  pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>"); 
    		  } else {
    			  pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");  
    		  }
	        	
	        } else if (args.length == 2){
	        	 if (pp.hasPermission("jail.set")) {
	        
	     			  pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>"); 
	     		  } else {
	     			  pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");  
	     		  }
	        } else if (args.length == 3){
	        	if (pp.hasPermission("jail.set")) {
	     			  pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>"); 
	     		  } else {
	     			  pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");  
	     		  }
	        	
	        } else if (args.length > 3){
	        	if (pp.hasPermission("jail.set")) {
      		  // Makes sure the data folder and config.yml exist before loading, in the same way as
      		  // the setup in Jail.onEnable.
      		  if (!Jail.getInstance().getDataFolder().exists())
      	            Jail.getInstance().getDataFolder().mkdir(); 
      	        File file = new File(Jail.getInstance().getDataFolder().getPath(), "config.yml");
      	        if (!file.exists())
      	            try {
      	                file.createNewFile();
      	            } catch (IOException e) {
      	                e.printStackTrace();
      	            } 
      	        try {
      				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
      			} catch (IOException e) {
      				e.printStackTrace();
      			}
      	        String msg = config.getString ("MSG");	
      	        String playername = args[0];
      	        // A time that is not a decimal integer makes Integer.valueOf throw
      	        // NumberFormatException, which ends the command before anything is recorded or
      	        // sent.
      	        jailtime = Integer.valueOf(args[1]);
      	        String value = args[2];
      	        // Placeholders filled before the colour translation (%Zeit%, %Teamler%, %Value%)
      	        // have any '&' codes turned into colours. %JailPlayer% and %Grund% are inserted
      	        // afterwards, so an '&' typed in the target name or the reason stays literal.
      	        msg = msg.replace("%Zeit%", String.valueOf(jailtime));
      	        msg = msg.replace("%Teamler%", pp.getName());
      	        msg = msg.replace("%Value%", args[2]);
      	        msg = ChatColor.translateAlternateColorCodes('&', msg);
      	        msg = msg.replace("%JailPlayer%", args[0]);
      	      
      	        // the reason is made of all remaining arguments
      	        grund = "";
      	        // Example: the arguments Bob 5 m Spam Chat give grund "Spam Chat " with a trailing
      	        // space, and that same string is what SQLManagment.addPlayer receives.
      	        for (int i = 3; i < args.length; i++) {
      	        	 grund = grund + args[i] + " ";
      	        }
      	        msg = msg.replace("%Grund%", grund);
  			
      	        // If the target is not online, nothing happens and the sender gets no feedback.
      	        if(Jail.getInstance().getProxy().getPlayer(playername) != null) {
          	        ProxiedPlayer jailplayer = Jail.getInstance().getProxy().getPlayer(playername);
    			     
    		        
    			// Only the first letter of the unit is checked, so m, min and Minuten all pick
    			// this branch. A unit starting with any other letter leaves the player untouched.
    			// The three branches are separate ifs, but a value can match only one of them.
    			if(value.startsWith("m")) { // Minuten
					// The database receives the bare number without its unit.
					SQLManagment.addPlayer(jailplayer.getName(), jailtime, grund);
						jailplayer.connect(ProxyServer.getInstance().getServerInfo("18jail"));
	                  for(ProxiedPlayer o : Jail.getInstance().getProxy().getPlayers()) {
	                	  o.sendMessage(msg);
	                    
	                  }
	                  jailplayercount++;
	                  jailplayerlist.put(jailplayercount, jailplayer);
	                  // This UUID entry is what EVENT_Join checks to send the player back to jail
	                  // after a reconnect.
	                  Jail.jailList.add(jailplayer.getUniqueId());
	                  if(playerSched.get(jailplayer) != null) Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer)); // ein neues Urteil ersetzt das laufende
	                  // Repeating task with no initial delay and a period of one minute. The
	                  // returned handle is stored so that a later sentence or the release step can
	                  // cancel it.
	                  playerSched.put(jailplayer, Jail.getInstance().getProxy().getScheduler().schedule(Jail.getInstance(), new Runnable() {
						int jailtime = COMMAND_Jail.this.jailtime; // die eigene Zeit dieses Spielers
	                	  
					@Override
					public void run() {

						 		  // Trace for 3 minutes: the runs at 0, 1 and 2 minutes send
						 		  // reminders with 3, 2 and 1 and then decrement, and the run at 3
						 		  // minutes finds 0 and releases. A time of 0 releases on the very
						 		  // first run, because release triggers only on exactly zero.
						 		  if(jailtime != 0 && ProxyServer.getInstance().getPlayer(jailplayer.getUniqueId()) != null) {
						 			 ProxyServer.getInstance().getPlayer(jailplayer.getUniqueId()).sendMessage("§cDu bist noch: §b" + jailtime + " §cMinuten im Jail."); 
						 		  }
							  
						  if(jailtime == 0) {
							 
							  ProxiedPlayer outplayer = jailplayer;
							  
							  // Cancelling stops future runs, but the current run still continues
							  // to its end, including the final decrement.
							  Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(outplayer));


							  if(ProxyServer.getInstance().getPlayer(outplayer.getUniqueId()) != null) { // die aktuelle Verbindung, auch nach neuem Login
							  	ProxyServer.getInstance().getPlayer(outplayer.getUniqueId()).connect(ProxyServer.getInstance().getServerInfo("02spawn"));
							  }
	                				  jailplayerlist.remove(outplayer);
	                				  
	                  
	     	                  // Release removes the player's database row, their login-check entry
	     	                  // and their task entry, so a later login is no longer redirected.
	     	                  SQLManagment.removePlayer(outplayer.getName());
	                				  Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(outplayer));
	                				  jailtime = 0;
	                				  Jail.jailList.remove(outplayer.getUniqueId());
	                				  playerSched.remove(outplayer);
	                		
	                			  }
	                			
	                		  // Counts down once per period. After release the value drops below
	                		  // zero, but the cancelled task does not run again.
	                		  jailtime--;
	                		  
	                	  }
	                	  }, 0, 1, TimeUnit.MINUTES));
						// Clears the shared reason after scheduling. The next command rebuilds it
						// from scratch before use anyway.
						grund = "";		  

    		      }
    			  // Same sequence as the minute branch, but with one-hour periods and Stunden in
    			  // the reminder. The stored number is still the count without its unit.
    			  if(value.startsWith("h")) { // Stunden
    				  
    				  
  					SQLManagment.addPlayer(jailplayer.getName(), jailtime, grund);
  					jailplayer.connect(ProxyServer.getInstance().getServerInfo("18jail"));
                    for(ProxiedPlayer o : Jail.getInstance().getProxy().getPlayers()) {
                  	  o.sendMessage(msg);
                      
                    }  
                    jailplayercount++;
                    jailplayerlist.put(jailplayercount, jailplayer);
    				  Jail.jailList.add(jailplayer.getUniqueId());
					  if(playerSched.get(jailplayer) != null) Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer)); // ein neues Urteil ersetzt das laufende
					  playerSched.put(jailplayer, Jail.getInstance().getProxy().getScheduler().schedule(Jail.getInstance(), new Runnable() {
						int jailtime = COMMAND_Jail.this.jailtime; // die eigene Zeit dieses Spielers
	                	  
							@Override
							public void run() {

								 		  if(jailtime != 0 && ProxyServer.getInstance().getPlayer(jailplayer.getUniqueId()) != null) {
								 			 ProxyServer.getInstance().getPlayer(jailplayer.getUniqueId()).sendMessage("§cDu bist noch: §b" + jailtime + " §cStunden im Jail."); 
								 		  }
									  							
								  if(jailtime == 0) {
									 
									  ProxiedPlayer outplayer = jailplayer;
									  
									  Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(outplayer));

									  if(ProxyServer.getInstance().getPlayer(outplayer.getUniqueId()) != null) { // die aktuelle Verbindung, auch nach neuem Login
									  	ProxyServer.getInstance().getPlayer(outplayer.getUniqueId()).connect(ProxyServer.getInstance().getServerInfo("02spawn"));
									  }
			                				  jailplayerlist.remove(outplayer);
			                				  
			                  
			     	                  SQLManagment.removePlayer(outplayer.getName());
			                				  Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(outplayer));
			                				  jailtime = 0;
			                				  Jail.jailList.remove(outplayer.getUniqueId());
			                				  playerSched.remove(outplayer);
			                		
			                			  }
			                			
			                		  jailtime--;
			                		 
			                	  }
			                	  }, 0, 1, TimeUnit.HOURS));
							grund = "";		
    			  }
    			  
     			  // Day-based variant: the task runs once a day, so release comes that many days
     			  // after the command.
     			  if(value.startsWith("d")) { // Tage
        				
        				
        					SQLManagment.addPlayer(jailplayer.getName(), jailtime, grund);
        						jailplayer.connect(ProxyServer.getInstance().getServerInfo("18jail"));
    	                  for(ProxiedPlayer o : Jail.getInstance().getProxy().getPlayers()) {
    	                	  o.sendMessage(msg);
    	                    
    	                  }
    	                  jailplayercount++;
    	                  jailplayerlist.put(jailplayercount, jailplayer);
    	                  Jail.jailList.add(jailplayer.getUniqueId());
    	                  if(playerSched.get(jailplayer) != null) Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer)); // ein neues Urteil ersetzt das laufende
    	                  playerSched.put(jailplayer, Jail.getInstance().getProxy().getScheduler().schedule(Jail.getInstance(), new Runnable() {
						int jailtime = COMMAND_Jail.this.jailtime; // die eigene Zeit dieses Spielers
    	                	  
    					@Override
    					public void run() {
    					
    						 		  if(jailtime != 0 && ProxyServer.getInstance().getPlayer(jailplayer.getUniqueId()) != null) {
    						 			 ProxyServer.getInstance().getPlayer(jailplayer.getUniqueId()).sendMessage("§cDu bist noch: §b" + jailtime + " §cTage im Jail."); 
    						 		  }
    							  
    						  if(jailtime == 0) {
    							 
    							  ProxiedPlayer outplayer = jailplayer;
    							  
    							  Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(outplayer));
    							 
    							  if(ProxyServer.getInstance().getPlayer(outplayer.getUniqueId()) != null) { // die aktuelle Verbindung, auch nach neuem Login
    							  	ProxyServer.getInstance().getPlayer(outplayer.getUniqueId()).connect(ProxyServer.getInstance().getServerInfo("02spawn"));
    							  }
			                				  jailplayerlist.remove(outplayer);
			                				  
			                  
			     	                  SQLManagment.removePlayer(outplayer.getName());
			                				  Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(outplayer));
			                				  jailtime = 0;
			                				  Jail.jailList.remove(outplayer.getUniqueId());
			                				  playerSched.remove(outplayer);
			                		
			                			  }
			                			
			                		  jailtime--;
			                		  
			                	  }
			                	  }, 0, 1, TimeUnit.DAYS));
							grund = "";		
    			  }
     			 
       		
     	        }
	        	} else {
	        		// Calls with four or more arguments but without jail.set get the same denial
	        		// as shorter calls.
	        		pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");
	        	}
	        }
	        }
	}



}
