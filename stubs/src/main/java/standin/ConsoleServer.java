/*
 * Stand-in for a Paper server's console (Paper is not served here), started with `java -jar` in a
 * server folder. It loads each jar in plugins/ as Paper does: reads its plugin.yml, creates the main
 * class, gives it the data folder plugins/<name>/, registers each command under its name and
 * aliases, and calls onEnable. Then each console line "<label> <args...>" runs that command with the
 * console as sender; a line ending in a Tab prints the command's tab completions instead; "stop",
 * or the end of input, waits for running async tasks and calls onDisable.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer extends Server {
    private static final Logger LOGGER = Logger.getLogger("Server");

    /** The console has every permission; each message is printed as plain text. */
    public static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    private final Path pluginsDir;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public ConsoleServer(Path folder) {
        this.pluginsDir = folder.resolve("plugins");
    }

    public void start() throws Exception {
        Files.createDirectories(pluginsDir);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginsDir, "*.jar")) {
            for (Path jar : jars) {
                try {
                    load(jar);
                } catch (Exception e) {
                    LOGGER.severe("Could not load '" + jar + "': " + e);
                }
            }
        }
    }

    private void load(Path jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar.toFile())) {
            description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description, pluginsDir.resolve(description.getName()).toFile(), jar.toFile());
        description.getCommands().forEach((name, properties) -> {
            commands.put(name, plugin.getCommand(name));
            if (properties.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> commands.put(alias.toString(), plugin.getCommand(name)));
            }
        });
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Runs "<label> <args...>" for the sender; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        String label = words[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null) return false;
        command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions of the line's last word; a trailing space is an empty last word, as in the game. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        String alias = words[0].toLowerCase();
        PluginCommand command = commands.get(alias);
        return command == null ? List.of() : command.tabComplete(sender, alias, Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() throws Exception {
        getScheduler().awaitTasks();
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ConsoleServer server = new ConsoleServer(Path.of("").toAbsolutePath());
        server.start();
        LOGGER.info("Done. Type a command, a command ending in Tab for its completions, or stop.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.strip().equals("stop"); ) {
            line = line.startsWith("/") ? line.substring(1) : line;
            if (line.endsWith("\t")) {
                System.out.println(server.complete(CONSOLE, line.substring(0, line.length() - 1)));
            } else if (!line.isBlank() && !server.dispatch(CONSOLE, line.strip())) {
                System.out.println("Unknown command: " + line.strip());
            }
        }
        server.stop();
    }
}
