package com.zalrolin.sonar.plugins.report.util;

import com.zalrolin.sonar.plugins.report.pdf.Fonts;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.utils.FormatUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drawing helpers of the PDF reports and the metrics they show.
 */
public final class PdfUtils {

    /**
     * Metric keys read back from the measures map by the PDF and Excel reports; the new code
     * ones are read as "key-period1".
     */
    public static final List<String> METRIC_KEYS = Collections.unmodifiableList(Arrays.asList(
            "ncloc", "reliability_rating", "security_rating", "sqale_rating",
            "bugs", "vulnerabilities", "code_smells", "security_hotspots", "sqale_debt_ratio",
            "coverage", "tests", "duplicated_lines_density", "duplicated_blocks",
            "new_bugs", "new_vulnerabilities", "new_code_smells", "new_security_hotspots", "new_sqale_debt_ratio",
            "new_reliability_rating", "new_security_rating", "new_maintainability_rating",
            "new_coverage", "new_duplicated_lines_density"));

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfUtils.class);
    private static final String EMPTY_VALUE = "-";
    // Distance from the top of a text line to its baseline, in font sizes
    private static final float LINE_HEIGHT = 1.3F;
    // Control point distance of a cubic Bezier quarter circle
    private static final float KAPPA = 0.5523F;
    private static final Color GREY = new Color(180, 180, 180);
    private static final Color SIZE_COLOR = new Color(35, 110, 170);

    private PdfUtils() {
    }

    /**
     * Draw text with its baseline at (x, y)
     */
    public static void drawText(PDPageContentStream stream, PDFont font, int size, String text, int x, int y) {
        showText(stream, font, size, toPrintable(font, text), x, y);
    }

    /**
     * Draw text centred on x, with y the top of the text line
     */
    public static void drawCenterText(PDPageContentStream stream, PDFont font, int size, String text, int x, int y) {
        String printable = toPrintable(font, text);
        // Half the width is taken off to centre the text. The top-of-line y becomes a baseline 1.3
        // sizes lower, e.g. size 10 at y 700 draws at 687.
        showText(stream, font, size, printable, x - getWidth(font, size, printable) / 2, y - LINE_HEIGHT * size);
    }

    /**
     * Draw text ending at x, with y the top of the text line
     */
    public static void drawRightAlignedText(PDPageContentStream stream, PDFont font, int size, String text, int x, int y) {
        String printable = toPrintable(font, text);
        // Same baseline shift as centred text; the whole width is taken off so the text ends at x.
        showText(stream, font, size, printable, x - getWidth(font, size, printable), y - LINE_HEIGHT * size);
    }

    /**
     * Draw text in at most maxLines lines of at most maxCharsPerLine characters, cut at spaces, the
     * first baseline at (x, y); text that does not fit ends with "..."
     */
    public static void drawTextBlock(PDPageContentStream stream, PDFont font, int size, String text, int x, int y,
                                     int maxLines, int maxCharsPerLine) {
        // Null text prints as "-"; leading and trailing spaces are dropped before splitting.
        String rest = toPrintable(font, text).trim();
        for (int line = 0; line < maxLines && !rest.isEmpty(); line++) {
            int end = rest.length();
            if (end > maxCharsPerLine) {
                // Searches backward from index maxCharsPerLine, so a space right after the limit
                // still gives a full line. E.g. limit 10 on "hello world again" cuts at 5, giving
                // "hello", then "world", then "again".
                end = rest.lastIndexOf(' ', maxCharsPerLine);
                // With no space to break at, the word is cut hard at the limit.
                if (end <= 0) {
                    end = maxCharsPerLine;
                }
            }
            String lineText = rest.substring(0, end);
            rest = rest.substring(end).trim();
            // The marker goes only on the last allowed line and may push it 4 characters past the
            // limit.
            if (line == maxLines - 1 && !rest.isEmpty()) {
                lineText = lineText + " ...";
            }
            // Lines step down by size + 3 points, e.g. 13 points at size 10.
            showText(stream, font, size, lineText, x, y - line * (size + 3));
        }
    }

    /**
     * Draw an image with its lower left corner at (x, y); a missing image is skipped
     */
    public static void drawIcon(PDPageContentStream stream, PDImageXObject image, int x, int y, int width, int height) {
        if (image == null) {
            return;
        }
        // A failing image is logged and skipped so the rest of the page still draws.
        try {
            stream.drawImage(image, x, y, width, height);
        } catch (IOException e) {
            LOGGER.warn("Unable to draw image: {}", e.getMessage());
        }
    }

    /**
     * Draw a filled rectangle with its lower left corner at (x, y)
     */
    public static void drawRectangle(PDPageContentStream stream, int x, int y, int width, int height, Color color)
            throws IOException {
        stream.setNonStrokingColor(color);
        stream.addRect(x, y, width, height);
        stream.fill();
        // Fill colour goes back to black; showText sets no colour, so text drawn next would
        // otherwise take this one.
        stream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draw a circle in the colour of the rating with the rating letter in white
     */
    public static void drawRatingCircle(PDPageContentStream stream, int x, int y, int radius, String rating, PDFont font)
            throws IOException {
        fillCircle(stream, x, y, radius, getRatingColor(rating));
        stream.setNonStrokingColor(Color.WHITE);
        // Font size equals the radius, and passing y + radius as the top puts the baseline 0.3
        // radius below the centre.
        drawCenterText(stream, font, radius, rating, x, y + radius);
        stream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draw a grey circle with "-" for a missing rating
     */
    public static void drawNullRatingCircle(PDPageContentStream stream, int x, int y, int radius, PDFont font)
            throws IOException {
        // A null rating picks the grey colour and prints as "-".
        drawRatingCircle(stream, x, y, radius, null, font);
    }

    /**
     * Draw a circle in the colour of the rating, without text
     */
    public static void drawEmptyRatingCircle(PDPageContentStream stream, int x, int y, int radius, String rating)
            throws IOException {
        fillCircle(stream, x, y, radius, getRatingColor(rating));
    }

    /**
     * Draw the circle behind the size rating
     */
    public static void drawSizeRatingCircle(PDPageContentStream stream, int x, int y, int radius) throws IOException {
        fillCircle(stream, x, y, radius, SIZE_COLOR);
    }

    /**
     * Draw a coverage donut: green for the covered part (0-100), clockwise from the top, red for
     * the rest
     */
    public static void drawCoverage(PDPageContentStream stream, int x, int y, int radius, Double coverage)
            throws IOException {
        // The full circle starts in the E colour; the A-colour wedge is drawn over it.
        fillCircle(stream, x, y, radius, getRatingColor("E"));
        // Coverage is clamped to 0-100; e.g. 25 gives a quarter turn, π/2.
        double angle = 2 * Math.PI * Math.max(0, Math.min(100, coverage)) / 100;
        stream.setNonStrokingColor(getRatingColor("A"));
        stream.moveTo(x, y);
        // Angles run clockwise from the top, since x uses sine and y uses cosine. Steps of 0.05
        // rad give about 126 points for a full circle.
        for (double a = 0; a < angle; a += 0.05) {
            stream.lineTo(x + radius * (float) Math.sin(a), y + radius * (float) Math.cos(a));
        }
        // The last point lands exactly on the angle, which the 0.05 steps usually miss.
        stream.lineTo(x + radius * (float) Math.sin(angle), y + radius * (float) Math.cos(angle));
        stream.closePath();
        stream.fill();
        // A white disc of 0.6 radius turns the pie into a donut.
        fillCircle(stream, x, y, radius * 0.6F, Color.WHITE);
    }

    /**
     * Draw a circle in the colour of the duplications rating of the density (0-100)
     */
    public static void drawDuplicatedRatingCircle(PDPageContentStream stream, int x, int y, int radius,
                                                  Double duplications) throws IOException {
        fillCircle(stream, x, y, radius, getRatingColor(FormatUtils.duplicatedLinesToRating(duplications)));
    }

    /**
     * Draw the header of the issues pages: project name, branch, last analysis and version
     */
    public static void generateSimpleHeader(PDPageContentStream stream, SonarQubeProject project, String branch,
                                            Fonts fonts, ResourceBundle messages) throws IOException {
        // Fixed positions in points: the first line has its baselines at 742 and the version line
        // at 728.
        drawText(stream, fonts.getRegularFont(), 10, project.getName(), 53, 742);
        drawText(stream, fonts.getRegularFont(), 10, branch, 314, 742);
        drawText(stream, fonts.getRegularFont(), 10, project.getLastAnalysis(), 458, 742);
        writeProjectVersionInfo(project, fonts, messages.getString("reporting.pdf.report.project.version.label"),
                stream, 53, 728, true);
    }

    /**
     * Draw the version label and the project version
     *
     * @param emptyAsDash whether a project without version is shown as "-"
     */
    public static void writeProjectVersionInfo(SonarQubeProject project, Fonts fonts, String label,
                                               PDPageContentStream stream, int x, int y, boolean emptyAsDash)
            throws IOException {
        drawText(stream, fonts.getRegularFont(), 10, label + " " + ParamUtils.getProjectVersion(project, emptyAsDash),
                x, y);
    }

    /**
     * Drawing errors are logged, not thrown, so one bad string does not stop the page.
     */
    private static void showText(PDPageContentStream stream, PDFont font, int size, String text, float x, float y) {
        try {
            stream.beginText();
            stream.setFont(font, size);
            stream.newLineAtOffset(x, y);
            stream.showText(text);
            stream.endText();
        } catch (IOException e) {
            LOGGER.warn("Unable to draw text {}: {}", text, e.getMessage());
        }
    }

    private static float getWidth(PDFont font, int size, String text) {
        try {
            // Font widths are in thousandths of the font size, so 2000 units at size 10 is 20
            // points. On error the width is 0, and the text is placed as if it were empty.
            return font.getStringWidth(text) / 1000 * size;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Text the font can show: "-" for null, spaces for control characters and "?" for characters
     * the font cannot encode
     */
    private static String toPrintable(PDFont font, String text) {
        if (text == null) {
            return EMPTY_VALUE;
        }
        StringBuilder printable = new StringBuilder();
        // Walks code points, not chars, so a character outside the BMP becomes one "?" rather than
        // two.
        text.codePoints().forEach(c -> {
            // Control characters such as line breaks become spaces, so they show as a gap and not
            // as "?".
            String character = Character.isISOControl(c) ? " " : new String(Character.toChars(c));
            try {
                // Only tests whether the font can encode the character; the encoded bytes are
                // dropped.
                font.encode(character);
                printable.append(character);
            } catch (IOException | IllegalArgumentException e) {
                printable.append('?');
            }
        });
        return printable.toString();
    }

    private static void fillCircle(PDPageContentStream stream, float x, float y, float r, Color color)
            throws IOException {
        // Four cubic Bezier quarters, starting at (x + r, y) and going counter-clockwise. The
        // control points sit KAPPA·r from the ends.
        float k = KAPPA * r;
        stream.setNonStrokingColor(color);
        stream.moveTo(x + r, y);
        stream.curveTo(x + r, y + k, x + k, y + r, x, y + r);
        stream.curveTo(x - k, y + r, x - r, y + k, x - r, y);
        stream.curveTo(x - r, y - k, x - k, y - r, x, y - r);
        stream.curveTo(x + k, y - r, x + r, y - k, x + r, y);
        stream.fill();
        stream.setNonStrokingColor(Color.BLACK);
    }

    private static Color getRatingColor(String rating) {
        // Null and any value other than A to E give grey.
        if (rating == null) {
            return GREY;
        }
        switch (rating) {
            case "A":
                return new Color(0, 170, 0);
            case "B":
                return new Color(176, 213, 19);
            case "C":
                return new Color(234, 190, 6);
            case "D":
                return new Color(237, 125, 32);
            case "E":
                return new Color(212, 51, 63);
            default:
                return GREY;
        }
    }
}
