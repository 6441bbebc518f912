/* Stand-in for the Paper API's Command (Paper is not served here): the type the executors receive. */
package org.bukkit.command;

public abstract class Command {
}
