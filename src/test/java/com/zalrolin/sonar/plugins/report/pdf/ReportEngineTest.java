/*
 * All tests share one local SonarQube server built from the sample data file, with sonar.url and a
 * static WsClient pointing at it. Each test builds a report through generate, which saves a PDF
 * under target, and then checks the file in one of three ways: the text of each page (pages,
 * count, assertShows), a raster of the first page (render, isBlank), or the images drawn on page
 * one with their drawn size (footerImages). The file names are fixed, so each run overwrites the
 * last one's files. client is static and one test swaps it and restores it in finally, so tests
 * must not run in parallel.
 */
package com.zalrolin.sonar.plugins.report.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

import standin.SonarQubeServerStandIn;

/**
 * Builds the PDF reports as CommandLine.generatePdf does, against the SonarQube server stand-in
 * and its sample data, and reads back the saved file.
 */
class ReportEngineTest {

    private static final Path OUTPUT = Path.of("target", "report-engine-test");
    /**
     * en_UK is not a country code known to the bundle lookup, so the messages come from the en
     * bundle or, failing that, the base bundle.
     */
    private static final Locale ENGLISH = new Locale("en", "UK");
    private static final Locale SPANISH = new Locale("es", "ES");
    // Areas that disable.qualitygate and disable.coverage blank, {x, y, width, height} in points
    private static final int[] QUALITY_GATE_AREA = {453, 684, 114, 48};
    /**
     * Rectangles in PDF points measured from the bottom left corner of the page; isBlank turns
     * them into image rows.
     */
    private static final int[] COVERAGE_AREA = {216, 62, 159, 264};

    private static SonarQubeServerStandIn server;
    private static WsClient client;

    @BeforeAll
    static void startServer() throws Exception {
        // getUrl gives the address the server actually listens on, and it is stored as sonar.url
        // before the client is created.
        server = SonarQubeServerStandIn.start(Path.of("stubs/standin/sample-data.json"), 0);
        System.setProperty("sonar.url", server.getUrl());
        client = ReportUtils.getWsClient("");
        // Does nothing if the directory is already there, so runs can repeat.
        Files.createDirectories(OUTPUT);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Generate a report of type 0, 1 or 2 as CommandLine.generatePdf does and return its file
     */
    private static Path generate(String name, int type, String branch, Locale locale, boolean disableQualityGate,
                                 boolean disableCoverage, String footerUrl, boolean trial) throws Exception {
        // ResourceBundle tries the default locale before the base bundle, so fixing it to English
        // keeps the fallback for a locale with no bundle the same on every machine.
        Locale.setDefault(Locale.ENGLISH);
        ResourceBundle i18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale);
        Path path = OUTPUT.resolve(name + ".pdf");
        // The template resource names are read from the bundle, so the locale also picks the
        // template PDFs; the try block closes all three documents once the save is done.
        try (PDDocument summaryDocument = PDDocument.load(ReportEngine.class.getResourceAsStream(i18n.getString("template.summary.file")));
             PDDocument issuesDocument = PDDocument.load(ReportEngine.class.getResourceAsStream(i18n.getString("template.issues.file")));
             PDDocument templateDocument = PDDocument.load(ReportEngine.class.getResourceAsStream("/static/templates/default-template.pdf"))) {
            // Only templateDocument is saved below, so whatever the engine builds must end up in
            // that document.
            ReportEngine engine = new ReportEngine(templateDocument, summaryDocument, issuesDocument, "acme:webshop", branch,
                    locale, disableQualityGate, disableCoverage, footerUrl, client, trial);
            // Type 1 is the issues breakdown and 2 the full breakdown; 0 and any other value give
            // the executive report.
            switch (type) {
                case 1:
                    engine.generateIssuesBreakdownReport();
                    break;
                case 2:
                    engine.generateFullIssuesBreakdownReport();
                    break;
                default:
                    engine.generateExecutiveReport();
                    break;
            }
            templateDocument.save(path.toFile());
        }
        return path;
    }

    private static List<String> pages(Path pdf) throws IOException {
        return pages(pdf, true);
    }

    /**
     * Text of each page, lines in reading order or, for rotated text, in drawing order
     */
    private static List<String> pages(Path pdf, boolean sortByPosition) throws IOException {
        List<String> pages = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting by position puts text in reading order on the page; the rotated watermark
            // breaks up under sorting, so the trial test passes false.
            stripper.setSortByPosition(sortByPosition);
            // PDFBox page numbers start at 1, so page i ends up at list index i - 1.
            for (int i = 1; i <= document.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pages.add(stripper.getText(document));
            }
        }
        return pages;
    }

    private static int count(String text, String value) {
        // Pattern.quote makes the value match literally, and limit -1 keeps trailing empty pieces
        // so a match at the very end still counts: splitting "a,b," on "," gives "a", "b" and "",
        // length 3, so the count is 2.
        return text.split(Pattern.quote(value), -1).length - 1;
    }

    /**
     * First page at 72 dpi, one pixel a point
     */
    private static BufferedImage render(Path pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            // With no scale argument PDFBox renders at 72 dpi, so one pixel stands for one point
            // and the area values can be used as pixel positions.
            return new PDFRenderer(document).renderImage(0);
        }
    }

    private static boolean isBlank(BufferedImage image, int[] area) {
        // Image rows count down from the top while PDF y counts up from the bottom: for an image
        // 792 pixels high, QUALITY_GATE_AREA (y 684, height 48) gives top = 792 - 684 - 48 = 60.
        int top = image.getHeight() - area[1] - area[3];
        // Leaves out a one-pixel border on each side, so an outline lying on the rectangle's edge
        // does not count as content.
        for (int x = area[0] + 1; x < area[0] + area[2] - 1; x++) {
            for (int y = top + 1; y < top + area[3] - 1; y++) {
                // The mask drops the alpha byte; only pure white counts as blank, so any faint
                // grey makes the area not blank.
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Images drawn on the first page, as "pixel size drawn drawn size"
     */
    private static List<String> footerImages(Path pdf) throws IOException {
        List<String> images = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            // Registering q, Q and cm makes the engine keep the current transformation matrix;
            // without Concatenate the matrix would stay the identity and every image would read as
            // drawn at 1x1.
            new PDFStreamEngine() {
                {
                    addOperator(new Save());
                    addOperator(new Restore());
                    addOperator(new Concatenate());
                }

                @Override
                protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                    // The super call updates the graphics state for q, Q and cm; Do has no
                    // processor registered, so form XObjects are not entered and only images drawn
                    // straight on the page are listed.
                    super.processOperator(operator, operands);
                    if ("Do".equals(operator.getName())
                            && getResources().getXObject((COSName) operands.get(0)) instanceof PDImageXObject) {
                        PDImageXObject image = (PDImageXObject) getResources().getXObject((COSName) operands.get(0));
                        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                        // An image is drawn into the unit square scaled by the matrix, so the
                        // matrix scale is its size on the page in points: a 40x100 logo capped at
                        // 25 points high reads "40x100 drawn 10x25".
                        images.add(image.getWidth() + "x" + image.getHeight() + " drawn "
                                + Math.round(ctm.getScaleX()) + "x" + Math.round(ctm.getScaleY()));
                    }
                }
            }.processPage(document.getPage(0));
        }
        return images;
    }

    private static void assertShows(String text, String... expected) {
        for (String value : expected) {
            // The failure message is built only when the assertion fails and shows the whole page
            // text, which helps when layout changes move values onto other rows.
            assertTrue(text.contains(value), () -> "Missing \"" + value + "\" in:\n" + text);
        }
    }

    @Test
    void executiveSummaryShowsTheSelectedBranch() throws Exception {
        List<String> pages = pages(generate("executive-develop", 0, "develop", ENGLISH, false, false, "", false));

        assertEquals(1, pages.size());
        // Each expected string is a run of values in the order the stripper joins them on one row,
        // so moving a value to another row or column breaks these checks even when the value is
        // right.
        assertShows(pages.get(0), "Acme Webshop develop 2026-12-04", "M 18,960 Version: 2.3.0 FAILED", "C E A", "2 2 12",
                "3 0.1%", "76.9%", "655", "3.4%", "31", "61.5%", "4.8%",
                "Blocker 0 2 0", "Critical 0 0 2", "Major 2 0 6", "Minor 0 0 3", "Info 0 0 1");
    }

    @Test
    void unknownBranchFallsBackToTheMainBranch() throws Exception {
        // A branch the server does not know: the header shows the main branch and its analysis, so
        // the report uses the main branch's data.
        String page = pages(generate("executive-unknown-branch", 0, "feature/none", ENGLISH, false, false, "", false)).get(0);

        assertShows(page, "Acme Webshop main 2026-11-30", "M 18,420 Version: 2.3.0 PASSED", "E D A", "5 2 39",
                "Blocker 2 0 0", "Major 3 0 25");
    }

    @Test
    void issuesBreakdownListsRulesAndOnePagePerRule() throws Exception {
        List<String> pages = pages(generate("issues-breakdown", 1, null, ENGLISH, false, false, "", false));

        // summary, issues by rule, issues by severity, hotspots by rule, then 8 issue rules and 3 hotspot rules
        assertEquals(15, pages.size());
        assertShows(pages.get(0), "Executive summary", "Acme Webshop main");
        assertShows(pages.get(1), "Issues breakdown", "Issues by rule",
                "Standard outputs should not be used directly to log anything (java) 25",
                "Resources should be closed (java) 2");
        assertShows(pages.get(2), "Issues by severity", "Cipher algorithms should be robust (java) 2");
        assertShows(pages.get(3), "Security hotspots breakdown", "Hard-coded credentials are security-sensitive (java) 3",
                "Using weak hashing algorithms is security-sensitive (java) 3");
        assertShows(pages.get(4), "BUG", "S2095", "Resources should be closed java 2", "cert    cwe",
                "src/main/java/com/acme/webshop/order/OrderRepository.java L58", "5");
        assertShows(pages.get(5), "SECURITY HOTSPOT", "S2068", "src/main/java/com/acme/webshop/auth/LoginController.java L44");
        String s106 = pages.stream().filter(page -> page.contains("S106")).findFirst().orElseThrow();
        // This rule has 25 issues and its page in this report lists only 16 of them; the rows that
        // do not fit are cut, which shows as the "... ... ..." row.
        assertEquals(16, count(s106, "Replace this use of System.out"));
        assertShows(s106, "CODE SMELL", "... ... ...");
        // The page number is printed on the last page, so it must match the page count above.
        assertShows(pages.get(14), "15");
    }

    @Test
    void serverWithATwoDigitMajorVersionGivesTheSameBreakdown() throws Exception {
        Path data = OUTPUT.resolve("sample-data-10.json");
        // The literal must match the server version in the sample data exactly; if it does not,
        // replace changes nothing and this server reports the original version.
        Files.writeString(data, Files.readString(Path.of("stubs/standin/sample-data.json")).replace("\"8.5.1.38104\"", "\"10.3.0.82913\""));
        SonarQubeServerStandIn newer = SonarQubeServerStandIn.start(data, 0);
        // generate reads the static client, so the test swaps it for a client of the second server
        // and restores it in finally even when an assertion fails.
        WsClient sampleClient = client;
        try {
            // Built straight from the second server's URL; sonar.url still points at the shared
            // server.
            client = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(newer.getUrl()).build());
            List<String> pages = pages(generate("issues-breakdown-10", 1, null, ENGLISH, false, false, "", false));

            assertEquals(15, pages.size());
            assertShows(pages.get(3), "Hard-coded credentials are security-sensitive (java) 3");
        } finally {
            client = sampleClient;
            newer.stop();
        }
    }

    @Test
    void fullIssuesBreakdownContinuesLongRulesOnNewPages() throws Exception {
        List<String> pages = pages(generate("issues-full", 2, null, ENGLISH, false, false, "", false));

        // as the issues breakdown, plus one continuation page for the 25 issues of S106
        assertEquals(16, pages.size());
        List<String> s106 = pages.stream().filter(page -> page.contains("S106")).collect(Collectors.toList());
        assertEquals(2, s106.size());
        assertEquals(16, count(s106.get(0), "Replace this use of System.out"));
        // 16 issues on the first page and 9 on the continuation page add up to the 25 issues of
        // the rule.
        assertEquals(9, count(s106.get(1), "Replace this use of System.out"));
        assertShows(s106.get(1), "CODE SMELL", "src/main/java/com/acme/webshop/config/AppConfig.java L37");
        assertShows(pages.get(15), "16");
    }

    @Test
    void spanishLocaleGivesSpanishLabelsAndNumbers() throws Exception {
        List<String> pages = pages(generate("issues-breakdown-es", 1, null, SPANISH, false, false, "", false));

        // The Spanish format uses a dot between thousands and a comma before decimals, so these
        // strings also check number formatting.
        assertShows(pages.get(0), "Resumen ejecutivo", "Fiabilidad", "18.420 Versi\u00f3n: 2.3.0 SUPERADO", "78,4%",
                "Bloqueante 2 0 0");
        assertShows(pages.get(1), "Desglose de incidencias", "Incidencias por regla");
        assertShows(pages.get(3), "Desglose de puntos calientes de seguridad");
        assertShows(pages.get(4), "Lenguaje", "Ubicaci\u00f3n / mensaje");
    }

    @Test
    void disabledSectionsAreBlankedOnTheSummary() throws Exception {
        // Each report is also checked for the other area not being blank, which shows that the
        // blanking covers only the disabled section and not the whole page.
        BufferedImage qualityGateDisabled = render(generate("executive-no-qg", 0, null, ENGLISH, true, false, "", false));
        BufferedImage coverageDisabled = render(generate("executive-no-coverage", 0, null, ENGLISH, false, true, "", false));

        assertTrue(isBlank(qualityGateDisabled, QUALITY_GATE_AREA));
        assertFalse(isBlank(qualityGateDisabled, COVERAGE_AREA));
        assertTrue(isBlank(coverageDisabled, COVERAGE_AREA));
        assertFalse(isBlank(coverageDisabled, QUALITY_GATE_AREA));
    }

    @Test
    void trialLicenseLaysTheWatermarkOnEveryPage() throws Exception {
        // Text is read in drawing order here because sorting by position breaks up the diagonal
        // watermark.
        List<String> pages = pages(generate("issues-breakdown-trial", 1, null, ENGLISH, false, false, "", true), false);

        assertEquals(15, pages.size());
        for (String page : pages) {
            // the diagonal text comes out in pieces
            assertShows(page.replaceAll("\\s", ""), "TRIALVERSION");
        }
    }

    @Test
    void footerLogoIsScaledAndAnUnreadableOneFallsBackToTheErrorImage() throws Exception {
        Path logo = OUTPUT.resolve("logo.png");
        // A new TYPE_INT_RGB image is all black, so the PNG has real pixels and a size taller than
        // the 25-point footer cap.
        ImageIO.write(new BufferedImage(40, 100, BufferedImage.TYPE_INT_RGB), "PNG", logo.toFile());
        // Never written, so the engine cannot read this logo.
        Path missing = OUTPUT.resolve("missing.png");

        // placeholder images: footer-error.png is 24x24
        assertTrue(footerImages(generate("footer-custom", 0, null, ENGLISH, false, false, logo.toUri().toString(), false))
                .contains("40x100 drawn 10x25"));
        // The error image is 24 points high, under the 25-point cap, so it is drawn at its own
        // size.
        assertTrue(footerImages(generate("footer-missing", 0, null, ENGLISH, false, false, missing.toUri().toString(), false))
                .contains("24x24 drawn 24x24"));
    }
}
