package me.lorridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class SpigotIT extends ServerFixture {
    @Test
    void searchShowsTheFiveMostDownloadedWithTheirBadges() {
        String out = run("pls spigot essentials");
        String[] order = {"EssentialsX  (ID: 1001)  [900000 downloads]\n  /plugindownload spigot 1001",
            "EssentialsX Chat  (ID: 1002)", "EssentialsX Spawn  (ID: 1005)",
            "EssentialsX Discord [EXTERNAL]  (ID: 1004)  [120000 downloads]\n  Cannot auto-download (external link)",
            "Essentials Premium Kits [PREMIUM]  (ID: 1003)  [5000 downloads]\n  Cannot auto-download (paid plugin)"};
        for (int i = 1; i < order.length; i++) {
            assertTrue(out.indexOf(order[i - 1]) >= 0 && out.indexOf(order[i - 1]) < out.indexOf(order[i]), out);
        }
        assertFalse(out.contains("Homes Lite"), out);
        assertEquals(NamedTextColor.YELLOW, op.messages.stream()
                .filter(m -> PlainTextComponentSerializer.plainText().serialize(m).contains("[PREMIUM]")).findFirst().orElseThrow().color());

        assertTrue(run("pls spigot world edit").contains("  WorldEdit  (ID: 2001)  [800000 downloads]"));
        assertTrue(run("pls spigot nothing").contains("No SpigotMC results for: \"nothing\""));
    }

    @Test
    void downloadSavesAFreeResourceUnderTheServedFilename() {
        String out = run("pdl spigot 1001");
        assertTrue(out.contains("Downloaded: EssentialsX-2.21.0.jar") && out.contains("Saved to plugins/EssentialsX-2.21.0.jar"), out);
        assertTrue(Files.exists(folder.resolve("plugins/EssentialsX-2.21.0.jar")));
    }

    @Test
    void downloadRefusesPremiumExternalUnknownAndNonNumericIds() {
        assertTrue(run("pdl spigot 1003").contains("Error: Resource #1003 is a PREMIUM plugin"));
        assertTrue(run("pdl spigot 1004")
                .contains("Error: Resource #1004 uses an external download URL: https://example.org/essentialsx-discord"));
        assertTrue(run("pdl spigot 424242").contains("Error: Spiget API returned HTTP 404"));
        assertTrue(run("pdl spigot essentials").contains("SpigotMC requires a numeric resource ID"));
    }

    @Test
    void sitesDownFailTheSearchAndTheDownload() {
        withSitesDown(() -> {
            assertTrue(run("pls spigot essentials").contains("Search failed: "));
            assertTrue(run("pdl spigot 1001").contains("Error: "));
        });
    }
}
