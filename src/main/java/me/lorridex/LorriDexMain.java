/*
 * Bukkit plugin entry point. On enable it stores itself in a static field and writes the bundled
 * default config if none exists. It then binds one DownloadCommand and one SearchCommand, each as
 * both executor and tab completer, to the plugindownload and pluginsearch commands.
 */
package me.lorridex;

import java.util.Objects;

import me.lorridex.commands.DownloadCommand;
import me.lorridex.commands.SearchCommand;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class LorriDexMain extends JavaPlugin {

    /**
     * Set in onEnable and returned by getInstance; it stays null until the server enables the
     * plugin.
     */
    private static LorriDexMain instance;

    @Override
    public void onEnable() {
        instance = this;

        // Save default config
        saveDefaultConfig();

        // Register commands
        DownloadCommand downloadCmd = new DownloadCommand(this);
        SearchCommand searchCmd = new SearchCommand(this);

        // getCommand returns null when the command is not declared in plugin.yml, so
        // requireNonNull makes enabling fail at once with a NullPointerException instead of
        // failing later at use.
        PluginCommand dl = Objects.requireNonNull(getCommand("plugindownload"));
        dl.setExecutor(downloadCmd);
        dl.setTabCompleter(downloadCmd);

        PluginCommand sr = Objects.requireNonNull(getCommand("pluginsearch"));
        sr.setExecutor(searchCmd);
        sr.setTabCompleter(searchCmd);

        getLogger().info("LorriDex v" + getDescription().getVersion() + " enabled!");
        getLogger().info("Use /plugindownload help or /pluginsearch help in-game.");
    }

    @Override
    public void onDisable() {
        getLogger().info("LorriDex disabled.");
    }

    public static LorriDexMain getInstance() {
        return instance;
    }
}
