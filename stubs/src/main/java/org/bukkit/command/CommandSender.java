/*
 * Stand-in for the Paper API's CommandSender (Paper is not served here). As in Paper it is an
 * Adventure Audience, so sendMessage(Component) reaches the sender.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String name);

    String getName();
}
