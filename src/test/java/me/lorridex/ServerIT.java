package me.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerIT extends ServerFixture {
    @Test
    void startEnablesThePluginUnderEveryLabelAndStopDisablesIt() throws Exception {
        assertTrue(Files.readString(folder.resolve("plugins/LorriDex/config.yml")).contains("minecraft-version: \"1.21.1\""));
        assertTrue(LOG.contains("LorriDex v1.0.0 enabled!"), LOG.toString());
        for (String label : List.of("pluginsearch", "psearch", "pls")) {
            assertTrue(run(label + " help").contains("PluginSearch Help"), label);
        }
        for (String label : List.of("plugindownload", "pdl", "pdownload")) {
            assertTrue(run(label + " help").contains("LorriDex Help"), label);
        }
        server.stop();
        assertTrue(LOG.contains("LorriDex disabled."), LOG.toString());
    }

    @Test
    void helpAndUsageLines() {
        assertTrue(run("pls").contains("Example: /pls modrinth world protection"));
        assertEquals("[LorriDex] Usage: /psearch <modrinth|spigot> <search query>\n  Type /psearch help for full usage.",
                run("psearch modrinth"));
        String unknown = run("pls foo bar");
        assertTrue(unknown.contains("Unknown source \"foo\". Use modrinth or spigot.") && unknown.contains("PluginSearch Help"), unknown);
        assertTrue(run("pdl").contains("Example: /pdl spigot 34315"));
        assertTrue(run("pdownload spigot").startsWith("[LorriDex] Usage: /pdownload <modrinth|spigot> <slug/id>"));
    }

    @Test
    void tabCompletionOfSourcesAndSuggestions() {
        assertEquals(List.of("modrinth", "spigot", "help"), server.complete(op, "pls "));
        assertEquals(List.of("spigot"), server.complete(op, "pdl S"));
        assertEquals(List.of("worldedit", "worldguard"), server.complete(op, "psearch Spigot WO"));
        assertEquals(List.of("worldedit", "worldguard"), server.complete(op, "pdl modrinth wo"));
        assertEquals(List.of("34315", "36618"), server.complete(op, "pdownload spigot 3"));
        assertEquals(List.of(), server.complete(op, "pls help w"));
    }

    @Test
    void senderWithoutPermissionIsRefusedAndGetsNoSuggestions() {
        Sender player = new Sender(false);
        assertEquals("You don't have permission to search for plugins.", run(player, "pls spigot essentials"));
        assertEquals("You don't have permission to download plugins.", run(player, "pdl spigot 1001"));
        assertEquals(List.of(), server.complete(player, "pls "));
        assertEquals(List.of(), server.complete(player, "pdl spigot "));
    }
}
