/* Stand-in for the Paper API's Server (Paper is not served here): only its scheduler. */
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
