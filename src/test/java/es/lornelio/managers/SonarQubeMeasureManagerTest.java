package es.lornelio.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SonarQubeServerStandIn;

class SonarQubeMeasureManagerTest {

    private static SonarQubeServerStandIn server;

    @BeforeAll
    static void startServer() throws Exception {
        server = SonarQubeServerStandIn.start(Path.of("stubs/standin/sample-data.json"), 0);
        System.setProperty("sonar.url", server.getUrl());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void measuresOfABranchAreFormattedByMetricType() throws Exception {
        SonarQubeMeasureManager manager = new SonarQubeMeasureManager(ReportUtils.getWsClient(""), Locale.US);
        Map<String, String> measures = manager.getMeasuresMap("acme:webshop", "develop",
                List.of("ncloc", "coverage", "security_rating", "sqale_index", "new_coverage", "new_technical_debt"));

        assertEquals("18,960", measures.get("ncloc"));
        // size_rating was not among the requested keys but is still in the map, M here.
        assertEquals("M", measures.get("size_rating"));
        assertEquals("76.9", measures.get("coverage"));
        assertEquals("E", measures.get("security_rating"));
        // The debt comes back as days and hours, as 1d 1h, not as a count of minutes.
        assertEquals("1d 1h", measures.get("sqale_index"));
        // Keys starting with new_ come back with a -period1 suffix. New coverage also carries a %
        // sign that plain coverage lacks.
        assertEquals("61.5%", measures.get("new_coverage-period1"));
        assertEquals("1h 35min", measures.get("new_technical_debt-period1"));
    }
}
