package es.lornelio.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import es.lornelio.api.SonarQubeHotspotsBreakdown;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClientFactories;

import standin.SonarQubeServerStandIn;

class SonarQubeHotspotManagerTest {

    @TempDir
    Path dir;

    @Test
    void breakdownKeepsTheOthersCategoryInItsPriorityMap() throws Exception {
        // one of the three HIGH "auth" hotspots of main is put in the "others" category
        Path data = dir.resolve("sample-data-others.json");
        // The lazy match spans from HS-main-03 to the next "auth". Because . stops at line ends,
        // it only matches within one line, so just that hotspot changes category.
        Files.writeString(data, Files.readString(Path.of("stubs/standin/sample-data.json"))
                .replaceFirst("(\"HS-main-03\".*?)\"auth\"", "$1\"others\""));
        SonarQubeServerStandIn server = SonarQubeServerStandIn.start(data, 0);
        try {
            SonarQubeHotspotManager manager = new SonarQubeHotspotManager(
                    WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(server.getUrl()).build()));
            SonarQubeHotspotsBreakdown breakdown = manager.getSonarQubeHotspotsBreakdown("acme:webshop", "main");

            // Copying the key set into a list checks order too: auth first, others last.
            assertEquals(List.of("auth", "others"), new ArrayList<>(breakdown.getHighSecurityHotspotPerCategory().keySet()));
        } finally {
            server.stop();
        }
    }
}
