/*
 * Gives the PDF drawing code its regular, bold and light fonts as standard Type 1 fonts; the light
 * font is the same Helvetica as the regular one.
 */
package com.zalrolin.sonar.plugins.report.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Fonts of the PDF reports: the standard Helvetica family, which needs no embedding.
 */
public class Fonts {

    private final PDFont regularFont;
    private final PDFont boldFont;
    private final PDFont lightFont;

    /**
     * PdfUtils helpers such as generateSimpleHeader take one Fonts object and read their fonts
     * through these getters.
     */
    public Fonts(PDDocument document) {
        this.regularFont = PDType1Font.HELVETICA;
        this.boldFont = PDType1Font.HELVETICA_BOLD;
        this.lightFont = PDType1Font.HELVETICA;
    }

    public PDFont getRegularFont() {
        return regularFont;
    }

    public PDFont getBoldFont() {
        return boldFont;
    }

    public PDFont getLightFont() {
        return lightFont;
    }
}
