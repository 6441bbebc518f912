package me.lorridex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ModrinthIT extends ServerFixture {
    @Test
    void searchListsServerPluginsWithDownloadLines() {
        String out = run("pluginsearch modrinth essentials");
        assertTrue(out.contains("  EssentialsX  [1500000 downloads]\n"
                + "  The essential plugin suite for servers: homes, warps, kits, economy, c...\n"
                + "  /plugindownload modrinth essentialsx  ← click to fill"), out);
        assertTrue(out.contains("  Chat formatting for EssentialsX.\n  /plugindownload modrinth essentialsx-chat"), out);
        // The only match is a Fabric mod, which the loader facet leaves out
        assertTrue(run("pls modrinth optimizer").contains("No Modrinth results for: \"optimizer\""));
    }

    @Test
    void downloadSavesTheNewestPluginJarForTheConfiguredVersion() throws Exception {
        String out = run("plugindownload modrinth worldedit");
        assertTrue(out.contains("Saved to plugins/worldedit-bukkit-7.3.5.jar"), out);
        assertTrue(Files.exists(folder.resolve("plugins/worldedit-bukkit-7.3.5.jar")));
        assertTrue(LOG.contains("[Download] tester downloaded from Modrinth: worldedit-bukkit-7.3.5.jar"), LOG.toString());

        server.stop();
        Files.writeString(folder.resolve("plugins/LorriDex/config.yml"), "minecraft-version: \"1.20.4\"\nlog-downloads: false\n");
        server = start(folder);
        out = run("pdl modrinth worldedit");
        assertTrue(out.contains("Saved to plugins/worldedit-bukkit-7.3.0.jar"), out);
        assertTrue(LOG.stream().noneMatch(line -> line.startsWith("[Download]")), LOG.toString());
    }

    @Test
    void downloadWithoutAVersionForTheGameVersionOrOfAnUnknownSlugIsAnError() {
        assertTrue(run("pdl modrinth legacy-tags").contains("Error: No version of legacy-tags found for Minecraft 1.21.1."));
        assertTrue(run("pdl modrinth no-such-plugin").contains("Error: Modrinth API returned HTTP 404"));
    }
}
