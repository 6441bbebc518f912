/*
 * Handles the download command. It checks the lorridex.download permission, prints help when there
 * are no arguments or the first is help, and otherwise hands the source and target to a Bukkit
 * asynchronous task. That task dispatches to a Modrinth or Spiget handler, and both write into the
 * parent of the plugin's data folder and report the saved filename. Any exception from either
 * handler is shown to the sender and may be logged. Tab completion offers the sources first, then
 * a fixed suggestion list for the chosen source, filtered by a case-insensitive prefix.
 */
package me.lorridex.commands;

import java.nio.file.Path;
import java.util.ArrayList;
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

/**
 * Handles /plugindownload and its aliases.
 *
 * Usage: /plugindownload <source> <id/slug>
 *   modrinth <slug>       - Download from Modrinth (e.g. modrinth essentialsx)
 *   spigot   <resource-id> - Download from SpigotMC (e.g. spigot 34315)
 */
public class DownloadCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument completions; help is listed here even though onCommand handles it before any
     * source is checked.
     */
    private static final List<String> SOURCES = List.of("modrinth", "spigot", "help");

    // Popular Modrinth slugs for tab-completion
    private static final List<String> MODRINTH_SUGGESTIONS = List.of(
            "essentialsx", "worldedit", "worldguard", "luckperms", "vault", "placeholderapi",
            "citizens", "viaversion", "protocollib", "multiverse-core", "dynmap",
            "coreprotect", "holographicdisplays", "shopguiplus", "mythicmobs",
            "grief-prevention", "towny", "discordsrv", "fastasyncworldedit", "chunky"
    );

    // Popular SpigotMC resource IDs
    private static final List<String> SPIGOT_SUGGESTIONS = List.of(
            "34315",
            "18494",
            "36618",
            "14754",
            "6245",
            "83767",
            "9089"
    );

    private final LorriDexMain plugin;
    /**
     * Each command instance creates one client per source, and every asynchronous task started by
     * that instance reuses them.
     */
    private final ModrinthAPI modrinth;
    private final SpigetAPI spiget;

    public DownloadCommand(LorriDexMain plugin) {
        this.plugin = plugin;
        this.modrinth = new ModrinthAPI();
        this.spiget = new SpigetAPI();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {

        // The permission is checked before the arguments, so even help requires it.
        if (!sender.hasPermission("lorridex.download")) {
            sender.sendMessage(Component.text("You don't have permission to download plugins.", NamedTextColor.RED));
            return true;
        }

        // equalsIgnoreCase makes HELP and Help show help as well.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercased so that Modrinth or SPIGOT match the switch cases in the task.
        String source = args[0].toLowerCase();

        // Help has already been handled, so a lone source word such as spigot with no ID gets the
        // short usage text.
        if (args.length < 2) {
            sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                    .append(Component.text("Usage: /" + label + " <modrinth|spigot> <slug/id>", NamedTextColor.RED)));
            sender.sendMessage(Component.text("  Type /" + label + " help for full usage.", NamedTextColor.GRAY));
            return true;
        }

        String target = args[1];
        // The parent of the plugin's own data folder, which the success messages call plugins/.
        Path pluginsDir = plugin.getDataFolder().getParentFile().toPath();
        // Falls back to 1.21.1 when the config has no minecraft-version key; only the Modrinth
        // path uses it.
        String gameVersion = plugin.getConfig().getString("minecraft-version", "1.21.1");

        // Sent before the task is scheduled, so the sender sees it even for an unknown source.
        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Fetching from " + source + "...", NamedTextColor.YELLOW)));

        // Arguments, the plugins directory and the game version are all read on the calling
        // thread, and the lambda captures them. The task itself does the network and file work and
        // sends the result messages.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                switch (source) {
                    case "modrinth" -> handleModrinthDownload(sender, target, pluginsDir, gameVersion);
                    case "spigot"   -> handleSpigotDownload(sender, target, pluginsDir);
                    // Unknown sources are rejected inside the task rather than before scheduling,
                    // so the sender sees the Fetching line first and then this error and the help
                    // text.
                    default -> {
                        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                                .append(Component.text("Unknown source \"" + source + "\". Use modrinth or spigot.", NamedTextColor.RED)));
                        sendHelp(sender, label);
                    }
                }
            } catch (Exception e) {
                // Any exception from either handler ends up here, and its message is shown as is;
                // for example, a Spiget status error reads "Spiget API returned HTTP <code> for:
                // <url>". The warning is logged under the same log-downloads flag, which defaults
                // to true.
                sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                        .append(Component.text("Error: " + e.getMessage(), NamedTextColor.RED)));
                if (plugin.getConfig().getBoolean("log-downloads", true)) {
                    plugin.getLogger().warning("Download error: " + e.getMessage());
                }
            }
        });

        // Always returns true, so Bukkit never prints the command's usage string from plugin.yml.
        return true;
    }

    /**
     * Lets exceptions propagate to the task's catch. On success it sends three lines naming the
     * saved file and logs the download when log-downloads is on.
     */
    private void handleModrinthDownload(CommandSender sender, String slug, Path pluginsDir, String gameVersion)
            throws Exception {

        ModrinthAPI.DownloadResult result = modrinth.downloadPlugin(slug, pluginsDir, gameVersion);

        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Downloaded: ", NamedTextColor.GREEN))
                .append(Component.text(result.filename(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Saved to plugins/" + result.filename(), NamedTextColor.GREEN)));
        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Restart or reload the server to activate it.", NamedTextColor.YELLOW)));

        if (plugin.getConfig().getBoolean("log-downloads", true)) {
            plugin.getLogger().info("[Download] " + sender.getName() + " downloaded from Modrinth: " + result.filename());
        }
    }

    /**
     * A non-numeric ID such as essentialsx, or one too large for an int such as 99999999999,
     * throws NumberFormatException. The method then sends a hint and returns normally, so the
     * task's error handler and logging are not reached.
     */
    private void handleSpigotDownload(CommandSender sender, String idStr, Path pluginsDir) throws Exception {
        int resourceId;
        try {
            resourceId = Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                    .append(Component.text("SpigotMC requires a numeric resource ID (e.g. 34315).", NamedTextColor.RED)));
            sender.sendMessage(Component.text("  Use /pluginsearch spigot <name> to find IDs.", NamedTextColor.GRAY));
            return;
        }

        // Premium, external and HTTP failures arrive as exceptions and are reported by the catch
        // in onCommand.
        SpigetAPI.DownloadResult result = spiget.downloadPlugin(resourceId, pluginsDir);

        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Downloaded: ", NamedTextColor.GREEN))
                .append(Component.text(result.filename(), NamedTextColor.WHITE)));
        // The path shown is built from the returned filename, which may be the name taken from the
        // server's Content-Disposition header.
        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Saved to plugins/" + result.filename(), NamedTextColor.GREEN)));
        sender.sendMessage(Component.text("[LorriDex] ", NamedTextColor.GOLD)
                .append(Component.text("Restart or reload the server to activate it.", NamedTextColor.YELLOW)));

        if (plugin.getConfig().getBoolean("log-downloads", true)) {
            plugin.getLogger().info("[Download] " + sender.getName() + " downloaded from SpigotMC #" + resourceId + ": " + result.filename());
        }
    }

    /**
     * label is the alias the sender actually typed, so the examples echo it. suggestCommand only
     * fills the chat input with the command prefix; it does not run the command.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("━━━ LorriDex Help ━━━", NamedTextColor.GOLD, TextDecoration.BOLD));
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("Download from Modrinth:", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("  /" + label + " modrinth <slug>", NamedTextColor.WHITE)
                .clickEvent(ClickEvent.suggestCommand("/" + label + " modrinth ")));
        sender.sendMessage(Component.text("  Example: /" + label + " modrinth essentialsx", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("Download from SpigotMC:", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("  /" + label + " spigot <resource-id>", NamedTextColor.WHITE)
                .clickEvent(ClickEvent.suggestCommand("/" + label + " spigot ")));
        sender.sendMessage(Component.text("  Example: /" + label + " spigot 34315", NamedTextColor.GRAY));
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("Find slugs/IDs:", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("  /pluginsearch modrinth <name>  — search Modrinth", NamedTextColor.WHITE)
                .clickEvent(ClickEvent.suggestCommand("/pluginsearch modrinth ")));
        sender.sendMessage(Component.text("  /pluginsearch spigot <name>  — search SpigotMC", NamedTextColor.WHITE)
                .clickEvent(ClickEvent.suggestCommand("/pluginsearch spigot ")));
        sender.sendMessage(Component.text(""));
        sender.sendMessage(Component.text("Aliases: /pdl, /pdownload", NamedTextColor.DARK_GRAY));
        // The closing rule is written with escape codes for the same box-drawing character used in
        // the title line.
        sender.sendMessage(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501",
                NamedTextColor.GOLD));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                       @NotNull String alias, @NotNull String[] args) {
        // Without the permission, an empty list hides every suggestion.
        if (!sender.hasPermission("lorridex.download")) return List.of();

        // args.length includes the word currently being typed, so 1 completes the source and 2
        // completes the slug or ID; any later word gets nothing.
        if (args.length == 1) {
            return filterByPrefix(SOURCES, args[0]);
        } else if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                case "modrinth" -> filterByPrefix(MODRINTH_SUGGESTIONS, args[1]);
                case "spigot"   -> filterByPrefix(SPIGOT_SUGGESTIONS, args[1]);
                default         -> List.of();
            };
        }
        return List.of();
    }

    /**
     * Matching ignores case, so the prefix Wor returns worldedit and worldguard. An empty prefix
     * returns a copy of every option, and both branches return a new mutable list.
     */
    private List<String> filterByPrefix(List<String> options, String prefix) {
        if (prefix.isEmpty()) return new ArrayList<>(options);
        List<String> result = new ArrayList<>();
        for (String s : options) {
            if (s.toLowerCase().startsWith(prefix.toLowerCase())) result.add(s);
        }
        return result;
    }
}
