/*
 * Runs a plugin search command against Modrinth or SpigotMC and prints each hit with a
 * click-to-fill /plugindownload command. onCommand checks permission, takes the first argument as
 * the source and joins the rest into a query, then sends a "Searching" notice. It then runs the
 * lookup in an asynchronous scheduler task, so the network call stays off the main server thread.
 * searchModrinth and searchSpigot format the results, sendHelp prints usage, and onTabComplete
 * suggests sources and sample queries. Both execution and completion are gated by the same
 * permission node.
 */
package me.lorridex.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.lorridex.LorriDexMain;
import me.lorridex.api.ModrinthAPI;
import me.lorridex.api.SpigetAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument completions; "help" is listed here, but onCommand handles it before any
     * source dispatch.
     */
    private static final List<String> SOURCES = List.of("modrinth", "spigot", "help");
    /**
     * Fixed second-argument hints offered for either source; they are not fetched from either
     * site.
     */
    private static final List<String> EXAMPLE_QUERIES = List.of(
        "essentials", "worldedit", "worldguard", "economy", "permissions",
        "chat", "protection", "teleport", "shop", "dynmap", "discord",
        "anticheat", "minigame", "pvp", "land", "claims"
    );

    private final LorriDexMain plugin;
    /**
     * Both clients are created once per command instance and shared by every async search task,
     * including overlapping searches from different senders.
     */
    private final ModrinthAPI modrinth;
    private final SpigetAPI spiget;

    public SearchCommand(LorriDexMain plugin) {
        this.plugin = plugin;
        this.modrinth = new ModrinthAPI();
        this.spiget = new SpigetAPI();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {

        // Returning true here and below stops Bukkit from also printing the command's registered
        // usage text.
        if (!sender.hasPermission("lorridex.search")) {
            sender.sendMessage(Component.text("You don't have permission to search for plugins.", NamedTextColor.RED));
            return true;
        }

        // No arguments or "help" in any case shows help, so "help" never reaches the source
        // switch.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercased once so that "Modrinth" or "SPIGOT" match the switch. The source is only
        // validated inside the async task, so an unknown source with a query still gets the
        // "Searching" notice first.
        String source = args[0].toLowerCase();

        // A lone first word, such as "/psearch modrinth" or even an unknown "/psearch foo", gets
        // this usage line rather than the unknown-source message.
        if (args.length < 2) {
            sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Usage: /" + label + " <modrinth|spigot> <search query>", NamedTextColor.RED)));
            sender.sendMessage(Component.text("  Type /" + label + " help for full usage.", NamedTextColor.GRAY));
            return true;
        }

        // Join remaining args as search query
        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // By this point args ["spigot","world","edit"] have become the query "world edit".
        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
            .append(Component.text("Searching " + source + " for: \"" + query + "\"...", NamedTextColor.YELLOW)));

        // Everything inside the lambda, including sendMessage and logging, runs off the main
        // thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // An unknown source prints an error followed by the full help.
                switch (source) {
                    case "modrinth" -> searchModrinth(sender, query);
                    case "spigot"   -> searchSpigot(sender, query);
                    default -> {
                        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                            .append(Component.text("Unknown source \"" + source + "\". Use modrinth or spigot.", NamedTextColor.RED)));
                        sendHelp(sender, label);
                    }
                }
            } catch (Exception e) {
                // Any exception thrown by either search, such as a failed HTTP call, is reported
                // to the sender and logged instead of escaping the task.
                sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                    .append(Component.text("Search failed: " + e.getMessage(), NamedTextColor.RED)));
                plugin.getLogger().warning("Search error: " + e.getMessage());
            }
        });

        // Returns before the search completes, because results arrive later from the async task.
        return true;
    }

    private void searchModrinth(CommandSender sender, String query) throws Exception {
        // Results are printed in the order the client returns them, with no cap applied here.
        List<ModrinthAPI.SearchResult> results = modrinth.search(query);

        if (results.isEmpty()) {
            sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("No Modrinth results for: \"" + query + "\"", NamedTextColor.RED)));
            return;
        }

        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("━━━ Modrinth Results for \"" + query + "\" ━━━", NamedTextColor.GOLD, TextDecoration.BOLD));

        for (ModrinthAPI.SearchResult r : results) {
            sender.sendMessage(Component.text(""));

            // Plugin name with download count
            Component name = Component.text("  " + r.name(), NamedTextColor.GREEN, TextDecoration.BOLD)
                .append(Component.text("  [" + r.downloads() + " downloads]", NamedTextColor.DARK_GRAY));
            sender.sendMessage(name);

            // Description
            if (!r.description().isEmpty()) {
                // Long descriptions are cut to 70 characters plus "...": a 100-character text
                // shows as 73 characters, while exactly 70 stays unchanged.
                String desc = r.description().length() > 70
                    ? r.description().substring(0, 70) + "..."
                    : r.description();
                sender.sendMessage(Component.text("  " + desc, NamedTextColor.GRAY));
            }

            // Clickable download suggestion
            // The slug identifies the project in the download command. suggestCommand only fills
            // the chat box, so the player must still press enter to download.
            sender.sendMessage(Component.text("  /plugindownload modrinth " + r.slug(), NamedTextColor.WHITE)
                .append(Component.text("  ← click to fill", NamedTextColor.DARK_AQUA))
                .clickEvent(ClickEvent.suggestCommand("/plugindownload modrinth " + r.slug())));
        }

        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.GOLD));
    }

    private void searchSpigot(CommandSender sender, String query) throws Exception {
        List<SpigetAPI.SearchResult> results = spiget.search(query);

        if (results.isEmpty()) {
            sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("No SpigotMC results for: \"" + query + "\"", NamedTextColor.RED)));
            return;
        }

        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("━━━ SpigotMC Results for \"" + query + "\" ━━━", NamedTextColor.GOLD, TextDecoration.BOLD));

        for (SpigetAPI.SearchResult r : results) {
            sender.sendMessage(Component.text(""));

            // Premium wins over external: a result that is both gets the yellow name, "[PREMIUM]"
            // and "paid plugin".
            NamedTextColor nameColor = r.premium() ? NamedTextColor.YELLOW : NamedTextColor.GREEN;
            String badge = r.premium() ? " [PREMIUM]" : (r.external() ? " [EXTERNAL]" : "");

            Component name = Component.text("  " + r.name() + badge, nameColor, TextDecoration.BOLD)
                .append(Component.text("  (ID: " + r.id() + ")  [" + r.downloads() + " downloads]", NamedTextColor.DARK_GRAY));
            sender.sendMessage(name);

            // Only free, non-external resources get a download command, keyed by numeric ID rather
            // than by name.
            if (r.premium() || r.external()) {
                sender.sendMessage(Component.text("  Cannot auto-download (" + (r.premium() ? "paid plugin" : "external link") + ")", NamedTextColor.DARK_GRAY));
            } else {
                Component suggestion = Component.text("  /plugindownload spigot " + r.id(), NamedTextColor.WHITE)
                    .append(Component.text("  ← click to fill", NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.suggestCommand("/plugindownload spigot " + r.id()));
                sender.sendMessage(suggestion);
            }
        }

        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.GOLD));
    }

    /**
     * Uses the label the player typed, so help and click suggestions match whichever alias was
     * used.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("━━━ PluginSearch Help ━━━", NamedTextColor.GOLD, TextDecoration.BOLD));
        sender.sendMessage(Component.text(""));

        sender.sendMessage(Component.text("Search Modrinth:", NamedTextColor.AQUA));
        // The trailing space in the suggested text leaves the cursor ready for the query.
        Component modrinthCmd = Component.text("  /" + label + " modrinth <query>", NamedTextColor.WHITE)
            .clickEvent(ClickEvent.suggestCommand("/" + label + " modrinth "));
        sender.sendMessage(modrinthCmd);
        sender.sendMessage(Component.text("  Example: /" + label + " modrinth world protection", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(""));

        sender.sendMessage(Component.text("Search SpigotMC:", NamedTextColor.AQUA));
        Component spigotCmd = Component.text("  /" + label + " spigot <query>", NamedTextColor.WHITE)
            .clickEvent(ClickEvent.suggestCommand("/" + label + " spigot "));
        sender.sendMessage(spigotCmd);
        sender.sendMessage(Component.text("  Example: /" + label + " spigot essentials", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(""));

        sender.sendMessage(Component.text("Results show a click-to-fill download command.", NamedTextColor.DARK_GRAY));
        // These alias names are fixed text and are not read from the command registration.
        sender.sendMessage(Component.text("Aliases: /psearch, /pls", NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.GOLD));
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                                 @NotNull String alias, @NotNull String[] args) {
        // Without permission nothing is suggested, matching the check in onCommand.
        if (!sender.hasPermission("lorridex.search")) return List.of();

        // A single argument means the player is still typing the source word.
        if (args.length == 1) return filterByPrefix(SOURCES, args[0]);
        if (args.length == 2) {
            // The source is matched case-insensitively as in onCommand; "help" or unknown sources
            // get no query hints.
            return switch (args[0].toLowerCase()) {
                case "modrinth", "spigot" -> filterByPrefix(EXAMPLE_QUERIES, args[1]);
                default -> List.of();
            };
        }
        // No suggestions from the third word on, since a query can have any number of words.
        return List.of();
    }

    private List<String> filterByPrefix(List<String> options, String prefix) {
        // Returns a new mutable copy, never the immutable constant itself.
        if (prefix.isEmpty()) return new ArrayList<>(options);
        List<String> result = new ArrayList<>();
        for (String s : options) {
            // Case-insensitive prefix match: "Wo" yields "worldedit" and "worldguard", in list
            // order.
            if (s.toLowerCase().startsWith(prefix.toLowerCase())) result.add(s);
        }
        return result;
    }
}
