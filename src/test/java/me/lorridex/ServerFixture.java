package me.lorridex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;
import standin.SiteServer;

/** Each test starts the built plugin jar in the stand-in server, with the plugin sites' stand-in on loopback. */
abstract class ServerFixture {
    /** What the plugin logs. */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    /** Held here, as java.util.logging only keeps loggers weakly. */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("LorriDex");
    private static SiteServer sites = startSites(0);

    static {
        PLUGIN_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @TempDir
    Path folder;
    ConsoleServer server;
    final Sender op = new Sender(true);

    @BeforeEach
    void start() throws Exception {
        server = start(folder);
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    static SiteServer startSites(int port) {
        try {
            SiteServer started = new SiteServer(port);
            String base = "http://localhost:" + started.port();
            System.setProperty("lorridex.spiget.url", base + "/spiget/v2");
            System.setProperty("lorridex.modrinth.url", base + "/modrinth/v2");
            return started;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the body with the sites' stand-in stopped, then starts it again on its port. */
    static void withSitesDown(Runnable body) {
        sites.stop();
        try {
            body.run();
        } finally {
            sites = startSites(sites.port());
        }
    }

    /** Puts the plugin jar in folder/plugins and starts the server there. */
    static ConsoleServer start(Path folder) throws Exception {
        Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), folder.resolve("plugins/lorridex.jar"), StandardCopyOption.REPLACE_EXISTING);
        LOG.clear();
        ConsoleServer server = new ConsoleServer(folder);
        server.start();
        return server;
    }

    String run(String line) {
        return run(op, line);
    }

    /** Types the line as the sender, waits for the async task and returns the sender's messages as plain text. */
    String run(Sender sender, String line) {
        try {
            sender.messages.clear();
            server.dispatch(sender, line);
            server.getScheduler().awaitTasks();
            return String.join("\n", sender.messages.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Sender implements CommandSender {
        final List<Component> messages = Collections.synchronizedList(new ArrayList<>());
        private final boolean permitted;

        Sender(boolean permitted) {
            this.permitted = permitted;
        }

        @Override
        public boolean hasPermission(String name) {
            return permitted;
        }

        @Override
        public String getName() {
            return "tester";
        }

        @Override
        public void sendMessage(Component message) {
            messages.add(message);
        }
    }
}
