/*
 * Builds PDF quality reports for one project branch by drawing text, icons and shapes onto pages
 * copied from two template documents. The constructor fetches all server data up front: project
 * details, the resolved branch, measures, an issue breakdown, per-rule counts, and per-severity
 * rule maps for issues and hotspots. It also embeds the footer and icon images into the output
 * document. Three public methods reuse that state: a one-page executive summary, a breakdown with
 * one summary page per rule, and a full breakdown that spreads every issue or hotspot of a rule
 * over as many pages as it needs. Pages share the same header, footer and page-number helpers, and
 * a flag overlays a watermark on every page as the last step.
 */
package com.zalrolin.sonar.plugins.report.pdf;

import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawCenterText;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawCoverage;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawDuplicatedRatingCircle;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawEmptyRatingCircle;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawIcon;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawNullRatingCircle;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawRatingCircle;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawRectangle;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawRightAlignedText;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawSizeRatingCircle;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawText;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.drawTextBlock;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.generateSimpleHeader;
import static com.zalrolin.sonar.plugins.report.util.PdfUtils.writeProjectVersionInfo;

import com.zalrolin.sonar.plugins.report.util.PdfUtils;
import com.zalrolin.sonar.plugins.report.util.ReportConstants;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.managers.SonarQubeServerManager;
import es.lornelio.utils.FormatUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;

/**
 * Holds the data for one project and branch, fetched once in the constructor. Each generate method
 * starts by removing the document's first page and adding the summary template page in its place.
 * It then appends further pages, so the document passed in must already hold at least one page.
 * The severity maps are iterated in their own order, and that order sets the order of the per-rule
 * pages.
 */
public class ReportEngine {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportEngine.class);

  /**
   * Type names are compared with lower-cased rule and issue type enum names and are used as keys
   * into iconIssueTypeMap. For example, the enum constant SECURITY_HOTSPOT becomes
   * "security_hotspot", which matches both this key and an icon entry.
   */
  private static final String BUG = "bug";
  private static final String CODE_SMELL = "code_smell";
  private static final String HOTSPOT = "hotspot";
  private static final String SECURITY_HOTSPOT = "security_hotspot";
  private static final String VULNERABILITY = "vulnerability";
  /**
   * Severity names are kept in upper case because they are passed to the managers as filters and
   * matched against rule severities in the constructor's switch. Lower-cased, they also serve as
   * keys into iconSeverityMap, so "BLOCKER" finds the "blocker" icon.
   */
  private static final String BLOCKER = "BLOCKER";
  private static final String CRITICAL = "CRITICAL";
  private static final String MAJOR = "MAJOR";
  private static final String MINOR = "MINOR";
  private static final String INFO = "INFO";

  /**
   * The output document. Fonts, the footer and every icon are created against it, so the same
   * image objects can be drawn on any of its pages.
   */
  private final PDDocument document;
  /**
   * Only page 0 of this template is used: it becomes the first page of every report and already
   * carries the artwork that the summary sections draw over.
   */
  private final PDDocument templateSummary;
  /**
   * Page 0 of this template is the backdrop for the section pages (rules list, severity list,
   * hotspots list). Page 1 is the first page of a rule, with room for the rule header. Page 2 is a
   * continuation page for long lists.
   */
  private final PDDocument templateIssues;
  private final SonarQubeProject sonarQubeProject;
  private final SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown;
  /**
   * Maps metric keys to display strings from the measure manager. generateOverallSection writes
   * "0" defaults into this same map for some keys, so those defaults remain for any later use.
   */
  private final Map<String, String> projectMeasures;
  private final Fonts fonts;
  private final Locale userLocale;
  /**
   * The footer width and height in points after scaling; they are computed once in the constructor
   * and reused for every page's footer.
   */
  private final int footerScaledWidth;
  private final int footerScaledHeight;
  private final PDImageXObject pdFooterImage;
  private final String branch;
  private final SonarQubeIssueManager sonarQubeIssueManager;
  private final SonarQubeRuleManager sonarQubeRuleManager;
  private final SonarQubeHotspotManager sonarQubeHotspotManager;
  private final SonarQubeServerManager sonarQubeServerManager;
  /**
   * Maps each rule key to its issue count across all severities. generateIssuesByRuleSection
   * removes from this field every rule that none of the five issue severity maps contains, so the
   * map is smaller after page 2 is drawn.
   */
  private final Map<String, Long> totalIssues;
  /**
   * Maps each rule key to its security hotspot count. It feeds the hotspot list page and, on 7.x
   * servers, the filling of the hotspot severity maps.
   */
  private final Map<String, Long> totalHotpots;
  /**
   * Each of the five issue maps links a rule key to the count of its issues at one severity. A
   * rule can appear in several of them. They drive the per-rule pages, the severity list,
   * hasMultipleSeverities and getActiveSeverityForIssue.
   */
  private final Map<String, Long> blockerIssues;
  private final Map<String, Long> criticalIssues;
  private final Map<String, Long> majorIssues;
  private final Map<String, Long> minorIssues;
  private final Map<String, Long> infoIssues;
  /**
   * These are the hotspot counterparts of the issue severity maps. On a 7.x server the constructor
   * adds entries to them from totalHotpots after they are fetched.
   */
  private final Map<String, Long> blockerHotspots;
  private final Map<String, Long> criticalHotspots;
  private final Map<String, Long> majorHotspots;
  private final Map<String, Long> minorHotspots;
  private final Map<String, Long> infoHotspots;
  /**
   * Icons are keyed by lower-case type name and by lower-case severity, plus "multiple" and
   * "none". The list sections look them up with computed strings, so a key must match exactly.
   */
  private final Map<String, PDImageXObject> iconIssueTypeMap;
  private final Map<String, PDImageXObject> iconSeverityMap;
  private final PDImageXObject iconResource;
  private final PDImageXObject iconTags;
  private final ResourceBundle messages;
  /**
   * The number of issue rows on a rule's first page, below the rule header, at 30 points per row
   * from y 538 downward. Full breakdowns also use it as the index where continuation pages begin.
   */
  private static final int MAX_ISSUES_IN_RULE_BODY = 16;
  /**
   * The number of rows on a continuation page. That page has no rule header, so it fits more rows,
   * starting higher at y 687.
   */
  private static final int MAX_ISSUES_IN_FULL_PAGE = 21;
  /**
   * When true, generateLicenseWaterMark overlays a watermark PDF on every page after a report is
   * built.
   */
  private final boolean trialLicense;
  /**
   * Each of these two flags makes disableSections paint a white rectangle over one area of the
   * first page.
   */
  private final boolean qualityGateSectionDisabled;
  private final boolean coverageSectionDisabled;


  /**
   * Does all server work before any drawing: each query below is timed and logged, and any
   * SonarQubeException or IOException stops construction. The branch must be resolved before the
   * first branch-scoped query, and the 7.x hotspot mapping must run after both totalHotpots and
   * the hotspot severity maps exist. Image loading and the message bundle come last, since the
   * report methods need them but no query does.
   */
  public ReportEngine(PDDocument document, PDDocument templateSummary, PDDocument templateIssues,
                      String projectKey, String branch, Locale userLocale, boolean qualityGateSectionDisabled,
                      boolean coverageSectionDisabled, String urlFooter, WsClient client, boolean trialLicense)
          throws IOException, SonarQubeException {
          super();
    this.document = document;
    this.templateSummary = templateSummary;
    this.templateIssues = templateIssues;
    // Fonts are created against the output document so that the glyphs they use are embedded
    // there.
    this.fonts = new Fonts(document);
    this.userLocale = userLocale;
      this.trialLicense = trialLicense;
      LOGGER.debug("Creating managers to retrieve information...");
      // All managers share the same web service client. The issue and project managers also take
      // the user locale, which they use when formatting values.
      this.sonarQubeIssueManager = new SonarQubeIssueManager(client, userLocale);
      this.sonarQubeHotspotManager = new SonarQubeHotspotManager(client);
      this.sonarQubeRuleManager = new SonarQubeRuleManager(client);
      this.sonarQubeServerManager = new SonarQubeServerManager(client);
      // The project manager is only needed here for branch, analysis and quality gate queries, so
      // it is not kept as a field.
      SonarQubeProjectManager sonarQubeProjectManager = new SonarQubeProjectManager(client, userLocale);
      LOGGER.debug("Managers created!");
      // =============================================
      LOGGER.info("");
      Instant start;
      Instant end;
      Double elapsed;
      start = Instant.now();
      // The branch list is stored on the project before the main branch is picked from it. The
      // header and the branch fallback below both read the main branch from the project.
      this.sonarQubeProject = ReportUtils.getBasicProjectInformation(client, projectKey);
      List<ProjectBranches.Branch> branchList = sonarQubeProjectManager.getProjectBranches(projectKey);
      sonarQubeProject.setSonarQubeBranchList(branchList);
      sonarQubeProject.setMainBranch(sonarQubeProjectManager.getProjectMainBranch(branchList));

      // A null, empty or unknown branch falls back to the main branch. The field and the parameter
      // are both overwritten so that every query below uses the resolved name. For example, a
      // request for a branch the server does not list produces a report of the main branch, and
      // its name appears in the header.
      if (branch == null || branch.isEmpty() || !ReportUtils.branchExists(client, projectKey, branch)) {
          this.branch = sonarQubeProject.getMainBranch().getName();
          branch = sonarQubeProject.getMainBranch().getName();
      } else {
          this.branch = branch;
      }

      // The analysis date and quality gate status are stored on the project, where generateHeader
      // reads them to draw the top of page 1.
      sonarQubeProject.setLastAnalysis(sonarQubeProjectManager.getProjectAnalysisDate(projectKey, branch));
      sonarQubeProject.setQualityGate(sonarQubeProjectManager.getProjectStatusResponse(projectKey, branch).getProjectStatus());

      end = Instant.now();
      // Elapsed time is shown in seconds: Duration gives whole milliseconds, and dividing by
      // 1000.0 keeps the fraction, so 1530 ms is logged as 1.53.
      elapsed =
          Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("Project information retrieved ( {} s )", elapsed);
      // =============================================
      start = Instant.now();
      // Per-type and per-severity totals feed only the count grid drawn by
      // generateIssuesBySeveritySection on the first page.
      this.sonarQubeIssuesBreakdown = sonarQubeIssueManager.getIssueBreakdown(projectKey, branch, false);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("Issues breakdown retrieved ( {} s )", elapsed);
      // =============================================
      start = Instant.now();
      // Only the metrics listed in PdfUtils.METRIC_KEYS are requested. Keys that the server does
      // not return are absent from the map, which is why the overall section adds defaults for
      // some of them.
      this.projectMeasures = new SonarQubeMeasureManager(client, userLocale).getMeasuresMap(projectKey, branch,
              PdfUtils.METRIC_KEYS);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("Measures retrieved ( {} s )", elapsed);
      // =============================================
      start = Instant.now();
      // Per-rule totals are used for the rules list on page 2 and trimmed there.
      this.totalIssues = sonarQubeIssueManager.getIssuesByRule(projectKey, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("Issues by rule retrieved ( {} s )", elapsed);
      // =============================================
      start = Instant.now();
      // Each severity is a separate request with its own timing line. The five resulting maps are
      // what the detail pages iterate, blocker first.
      this.blockerIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, BLOCKER, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Blocker issues retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.criticalIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, CRITICAL, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Critical issues retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.majorIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, MAJOR, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Major issues retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.minorIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, MINOR, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Minor issues retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.infoIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, INFO, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Info issues retrieved ( {} s )", elapsed);
      // =============================================
      start = Instant.now();
      // Per-rule hotspot totals are used for the hotspot list page and as the source for the 7.x
      // severity mapping below.
      this.totalHotpots = sonarQubeHotspotManager.getSecurityHotspotsByRule(projectKey, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("Security hotspots by rule retrieved ( {} s )", elapsed);
      // =============================================
      start = Instant.now();
      // The hotspot severity maps are fetched the same way as the issue ones. On a 7.x server they
      // may be extended below.
      this.blockerHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, BLOCKER, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Blocker hotspots retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.criticalHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, CRITICAL, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Critical hotspots retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.majorHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, MAJOR, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Major hotspots retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.minorHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, MINOR, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Minor hotspots retrieved ( {} s )", elapsed);
      start = Instant.now();
      this.infoHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, INFO, branch);
      end = Instant.now();
      elapsed = Duration.between(start, end).toMillis() / 1000.0;
      LOGGER.info("  Info hotspots retrieved ( {} s )", elapsed);
      // =============================================
      // Compatibility with SonarQube 7.x
      if (sonarQubeServerManager.getSonarQubeVersion().charAt(0) == '7') {
        // Assigns each hotspot rule to one severity map. getActiveSeverityForHotSpot returns the
        // first map that already holds the rule, in which case the rule is stored again there with
        // its total count, replacing the earlier value. Otherwise it returns the rule's default
        // severity from the server. For example, a rule found only in totalHotpots whose rule
        // severity is MAJOR is added to majorHotspots with its full count. A result such as "none"
        // matches no case and the rule is left out.
        for (Map.Entry<String, Long> entry : this.totalHotpots.entrySet()) {
          String ruleKey = entry.getKey();
          Long hotspots = entry.getValue();
          String severity = this.getActiveSeverityForHotSpot(ruleKey);
          switch (severity) {
            case BLOCKER:
              this.blockerHotspots.put(ruleKey, hotspots);
              break;
            case CRITICAL:
              this.criticalHotspots.put(ruleKey, hotspots);
              break;
            case MAJOR:
              this.majorHotspots.put(ruleKey, hotspots);
              break;
            case MINOR:
              this.minorHotspots.put(ruleKey, hotspots);
              break;
            case INFO:
              this.infoHotspots.put(ruleKey, hotspots);
              break;
            default:
              break;
          }
        }
      }
      // =============================================
      this.qualityGateSectionDisabled = qualityGateSectionDisabled;
      this.coverageSectionDisabled = coverageSectionDisabled;
      // =============================================
      BufferedImage imageTemp;
      // An empty setting uses the bundled footer image. Otherwise the URL is read, and a malformed
      // URL or an image read failure falls back to the bundled error image. Other IOExceptions
      // from the read propagate out of the constructor.
      if (urlFooter.isEmpty()) {
          LOGGER.debug("Loading default footer image from classpath");
          imageTemp = ImageIO.read(ReportEngine.class.getResource("/static/zalrolin.png"));
      } else {
          LOGGER.debug("Loading footer image URL from settings: {}", urlFooter);
          try {
              imageTemp = ImageIO.read(new URL(urlFooter));
          } catch(IIOException | MalformedURLException ex) {
              LOGGER.error("Error loading custom footer image: {}", urlFooter);
              LOGGER.error("Error: {}", ex.getMessage());
              LOGGER.debug("Loading footer error image from classpath");
              imageTemp = ImageIO.read(ReportEngine.class.getResource("/static/images/footer-error.png"));
          }
      }
      // ImageIO.read returns null when no installed reader recognises the data, for example when
      // the URL serves a non-image. This check covers that case with the same error image.
      if (imageTemp == null) {
          LOGGER.error("Error loading custom footer image: {}", urlFooter);
          LOGGER.debug("Loading footer error image from classpath");
          imageTemp = ImageIO.read(ReportEngine.class.getResource("/static/images/footer-error.png"));
      }

      // Tall images are scaled to the height cap while the aspect ratio is kept, using integer
      // division. An image twice as tall as the cap is drawn at half its width and at exactly the
      // cap height. Images at or under the cap keep their own size, and width is never capped.
      if (imageTemp.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT) {
      this.footerScaledWidth = imageTemp.getWidth() * ReportConstants.MAX_FOOTER_LOGO_HEIGHT / imageTemp.getHeight();
      this.footerScaledHeight = ReportConstants.MAX_FOOTER_LOGO_HEIGHT;
      } else {
      this.footerScaledWidth = imageTemp.getWidth();
          this.footerScaledHeight = imageTemp.getHeight();
      }
        // The image is re-encoded as PNG bytes whatever its source format, then embedded once as
        // an image object. generateFooter draws that same object on every page.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(imageTemp, "PNG", baos);
        baos.flush();
        byte[] bytes = baos.toByteArray();
        baos.close();

      this.pdFooterImage = PDImageXObject.createFromByteArray(this.document, bytes, "footer");
        // ===============================
      iconIssueTypeMap = new HashMap<>();
        iconIssueTypeMap.put(BUG, generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/icon-bug.png")), "icon-bug"));
        iconIssueTypeMap.put(CODE_SMELL, generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/icon-code_smell.png")), "icon-code_smell"));
        iconIssueTypeMap.put(HOTSPOT, generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/icon-hotspot.png")), "icon-hotspot"));
        iconIssueTypeMap.put(SECURITY_HOTSPOT, generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/icon-hotspot.png")), "icon-security_hotspot"));
        iconIssueTypeMap.put(VULNERABILITY, generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/icon-vulnerability.png")), "icon-vulnerability"));
        // ===============================
        iconSeverityMap = new HashMap<>();
        iconSeverityMap.put("blocker", generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/severity-blocker.png")), "icon-blocker"));
        iconSeverityMap.put("critical", generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/severity-critical.png")), "icon-critical"));
        iconSeverityMap.put("major", generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/severity-major.png")), "icon-major"));
        iconSeverityMap.put("minor", generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/severity-minor.png")), "icon-minor"));
        iconSeverityMap.put("info", generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/severity-info.png")), "icon-info"));
        iconSeverityMap.put("multiple", generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/severity-multiple.png")), "icon-multiple"));
        iconSeverityMap.put("none", generatePDImage(document,
                ImageIO.read(ReportEngine.class.getResource("/static/images/severity-none.png")), "icon-none"));
      // ===============================
      iconResource = generatePDImage(document,
              ImageIO.read(ReportEngine.class.getResource("/static/images/resource.png")), "icon-resource");
        // ===============================
      iconTags = generatePDImage(document,
              ImageIO.read(ReportEngine.class.getResource("/static/images/icon-tag.png")), "icon-tags");
        // ===============================
        Locale.setDefault(Locale.ENGLISH);
        messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocale);
        // ===============================
  }

    /**
     * Produces a single summary page. It draws, in order, the header, main ratings, overall
     * metrics, severity grid and footer, and finally the section masks. It has no page number,
     * unlike the first page of the breakdown reports.
     */
    public void generateExecutiveReport() throws IOException {
        // The template's page object is added directly rather than imported. The document's
        // existing first page is removed first, so the summary always becomes page 1.
        PDPage pdPage = this.templateSummary.getPage(0);
        this.document.removePage(0);
        this.document.addPage(pdPage);

        // APPEND keeps the template's own content under the new drawing, and true compresses the
        // stream. The stream must be closed, here by try-with-resources, before the watermark
        // overlay reads the pages.
        try (PDPageContentStream stream = new PDPageContentStream(this.document, pdPage,
                PDPageContentStream.AppendMode.APPEND, true)) {
            // Sets a default font on the stream before the first section draws anything.
            stream.setFont(this.fonts.getRegularFont(), 10);
            // =============================================
            // PAGE HEADER
            generateHeader(stream, this.sonarQubeProject, this.projectMeasures,
                    this.branch, this.fonts);
            // =============================================
            // MAIN RATINGS SECTION
            generateMainRatings(stream, this.projectMeasures, this.fonts);
            // =============================================
            // OVERALL SECTION
            generateOverallSection(stream, this.projectMeasures, this.fonts, this.userLocale);
            // =============================================
            // ISSUES BY SEVERITY SECTION
            generateIssuesBySeveritySection(stream, this.sonarQubeIssuesBreakdown, this.userLocale, this.fonts);
            // =============================================
            // PAGE FOOTER
            generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
            // =============================================
            // DISABLE QUALITY GATE AND/OR COVERAGE SECTION IF REQUESTED
            disableSections(stream);
            // =============================================
        }

      // The watermark runs after the content stream is closed and all pages exist, so the overlay
      // reaches every page.
      this.generateLicenseWaterMark(this.document, this.trialLicense);
    }

  /**
   * Lays out page 1 as in the executive report, pages 2 to 4 as list pages (rules with issues,
   * rules by severity, hotspot rules), and then one page per rule per severity from page 5. Each
   * rule page shows its first 16 matching items and an ellipsis row if there are more. The rule
   * header and item lists are fetched again from the server for each rule page.
   */
  public void generateIssuesBreakdownReport() throws SonarQubeException, IOException {
    // Page 1 - Executive Summary
    PDPage titlePage = this.templateSummary.getPage(0);
    // Same first-page swap as the executive report, which needs at least one page already in the
    // document.
    document.removePage(0);
    document.addPage(titlePage);
    try (PDPageContentStream stream = new PDPageContentStream(this.document, titlePage,
        PDPageContentStream.AppendMode.APPEND, true)) {
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateHeader(stream, this.sonarQubeProject, this.projectMeasures,
          this.branch, this.fonts);
      // =============================================
      // MAIN RATINGS SECTION
      generateMainRatings(stream, this.projectMeasures, this.fonts);
      // =============================================
      // OVERALL SECTION
      generateOverallSection(stream, this.projectMeasures, this.fonts, this.userLocale);
      // =============================================
      // ISSUES BY SEVERITY SECTION
      generateIssuesBySeveritySection(stream, this.sonarQubeIssuesBreakdown, this.userLocale, this.fonts);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 1);
      // =============================================
      // DISABLE QUALITY GATE AND/OR COVERAGE SECTION IF REQUESTED
      disableSections(stream);
      // =============================================
    }

    // ===============================================
    // Page 2 - Issues summary
    PDPage issuesPage = this.document.importPage(this.templateIssues.getPage(0));
    // importPage copies template page 0 into the document and appends it, becoming page 2. The
    // title is drawn in bold and then the regular 10-point font is set for the sections that
    // follow.
    try (PDPageContentStream stream = new PDPageContentStream(this.document, issuesPage,
        PDPageContentStream.AppendMode.APPEND, true)) {
      // =============================================
      // TITLE
      drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
          messages.getString("reporting.pdf.breakdown.issues.header"), 515, 802);
      // Restores the regular font after the bold title, so the rest of the page starts from the
      // same font state as the other pages.
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      // =============================================
      // ISSUES BY RULE SECTION
      generateIssuesByRuleSection(stream);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 2);
      // =============================================
    }

    // ===============================================
    // Page 3 = Issues by severity
    PDPage issuesBySeverityPage = this.document.importPage(this.templateIssues.getPage(0));
    // Page 3 reuses the same template page and title key as page 2 but lists rules grouped by
    // severity.
    try (PDPageContentStream stream = new PDPageContentStream(this.document, issuesBySeverityPage,
        PDPageContentStream.AppendMode.APPEND, true)) {
      // =============================================
      // TITLE
      drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
          messages.getString("reporting.pdf.breakdown.issues.header"), 515, 802);
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      // =============================================
      // ISSUES BY SEVERITY SECTION
      generateIssuesBySeveritySection(stream);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 3);
      // =============================================
    }

    // ===============================================
    // Page 4 - Hotspots summary
    PDPage hotsotsPage = this.document.importPage(this.templateIssues.getPage(0));
    // Page 4 uses its own title key and lists hotspot rules from totalHotpots.
    try (PDPageContentStream stream = new PDPageContentStream(this.document, hotsotsPage,
        PDPageContentStream.AppendMode.APPEND, true)) {
      // =============================================
      // TITLE
      drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
          messages.getString("reporting.pdf.breakdown.hotspots.header"), 515, 802);
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      // =============================================
      // SECURITY HOTSPOTS BY RULE SECTION
      generateHotspotByRuleSection(stream);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 4);
      // =============================================
    }

    // ===============================================
    // Individual reports
    // ===============================================
    PDPage newPdPage;
    // Fixed pages take 1 to 4, so rule pages start at 5. Each loop increments the number right
    // after drawing it, so numbering continues across all ten loops.
    int pageNumber = 5;
    // Each blocker rule gets one page from template page 1. Its header shows the count from the
    // map, and its body lists the first issues of that rule at this severity only.
    for (Map.Entry<String, Long> blockerIssue : this.blockerIssues.entrySet()) {
      String ruleKey = blockerIssue.getKey();
      Long issuesCount = blockerIssue.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        // Passing false makes a rule whose type is a hotspot type display as a vulnerability, both
        // in the header icon and in the message key.
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), issuesCount, BLOCKER, false);
        generateRuleSummaryIssuesBody(stream, ruleKey, BLOCKER);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        // The increment happens inside the try, so the next loop reads a number already advanced
        // past this page.
        pageNumber++;
        // ===============================================
      }
    }
    // Hotspot pages for the same severity follow the issue pages. Passing true keeps the hotspot
    // type in the header, and the body source depends on the server version.
    for (Map.Entry<String, Long> blockerHotspot : this.blockerHotspots.entrySet()) {
      String ruleKey = blockerHotspot.getKey();
      Long hostspotsCount = blockerHotspot.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), hostspotsCount, BLOCKER, true);
        generateRuleSummaryHotspotsBody(stream, ruleKey);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    // The remaining loops repeat the blocker pair for critical, major, minor and info. Their order
    // here is the order of the rule pages in the document.
    for (Map.Entry<String, Long> criticalIssue : this.criticalIssues.entrySet()) {
      String ruleKey = criticalIssue.getKey();
      Long issuesCount = criticalIssue.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), issuesCount, CRITICAL, false);
        generateRuleSummaryIssuesBody(stream, ruleKey, CRITICAL);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    for (Map.Entry<String, Long> criticalHotspot : this.criticalHotspots.entrySet()) {
      String ruleKey = criticalHotspot.getKey();
      Long hostspotsCount = criticalHotspot.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), hostspotsCount, CRITICAL, true);
        generateRuleSummaryHotspotsBody(stream, ruleKey);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    for (Map.Entry<String, Long> majorIssue : this.majorIssues.entrySet()) {
      String ruleKey = majorIssue.getKey();
      Long issuesCount = majorIssue.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), issuesCount, MAJOR, false);
        generateRuleSummaryIssuesBody(stream, ruleKey, MAJOR);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    for (Map.Entry<String, Long> majorHotspot : this.majorHotspots.entrySet()) {
      String ruleKey = majorHotspot.getKey();
      Long hostspotsCount = majorHotspot.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), hostspotsCount, MAJOR, true);
        generateRuleSummaryHotspotsBody(stream, ruleKey);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    for (Map.Entry<String, Long> minorIssue : this.minorIssues.entrySet()) {
      String ruleKey = minorIssue.getKey();
      Long issuesCount = minorIssue.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), issuesCount, MINOR, false);
        generateRuleSummaryIssuesBody(stream, ruleKey, MINOR);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    for (Map.Entry<String, Long> minorHotspot : this.minorHotspots.entrySet()) {
      String ruleKey = minorHotspot.getKey();
      Long hostspotsCount = minorHotspot.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), hostspotsCount, MINOR, true);
        generateRuleSummaryHotspotsBody(stream, ruleKey);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    for (Map.Entry<String, Long> infoIssue : this.infoIssues.entrySet()) {
      String ruleKey = infoIssue.getKey();
      Long issuesCount = infoIssue.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), issuesCount, INFO, false);
        generateRuleSummaryIssuesBody(stream, ruleKey, INFO);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }
    for (Map.Entry<String, Long> infoHotspot : this.infoHotspots.entrySet()) {
      String ruleKey = infoHotspot.getKey();
      Long hostspotsCount = infoHotspot.getValue();
      // ===============================================
      newPdPage = this.document.importPage(this.templateIssues.getPage(1));
      try (PDPageContentStream stream = new PDPageContentStream(this.document, newPdPage,
          PDPageContentStream.AppendMode.APPEND, true)) {
        stream.setFont(this.fonts.getRegularFont(), 10);
        generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
        generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), hostspotsCount, INFO, true);
        generateRuleSummaryHotspotsBody(stream, ruleKey);
        // ===============================================
        // PAGE FOOTER
        generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
        // ===============================================
        // PAGE NUMBER
        generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
        pageNumber++;
        // ===============================================
      }
    }

    // ===============================================
    this.generateLicenseWaterMark(this.document, this.trialLicense);
  }

  /**
   * Builds the same first four pages as generateIssuesBreakdownReport. Each rule then lists all
   * its items: a first page with up to 16 rows, followed by continuation pages of 21 rows each.
   * Each helper returns the next free page number, which feeds the next call, so numbering stays
   * continuous however many pages a rule takes.
   */
  public void generateFullIssuesBreakdownReport() throws SonarQubeException, IOException {
    // ===============================================
    // Page 1 - Executive Summary
    // ===============================================
    PDPage titlePage = this.templateSummary.getPage(0);
    // Same first-page swap as the other reports. Everything after it is appended in order.
    document.removePage(0);
    document.addPage(titlePage);
    try (PDPageContentStream stream = new PDPageContentStream(this.document, titlePage,
            PDPageContentStream.AppendMode.APPEND, true)) {
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateHeader(stream, this.sonarQubeProject, this.projectMeasures,
              this.branch, this.fonts);
      // =============================================
      // MAIN RATINGS SECTION
      generateMainRatings(stream, this.projectMeasures, this.fonts);
      // =============================================
      // OVERALL SECTION
      generateOverallSection(stream, this.projectMeasures, this.fonts, this.userLocale);
      // =============================================
      // ISSUES BY SEVERITY SECTION
      generateIssuesBySeveritySection(stream, this.sonarQubeIssuesBreakdown, this.userLocale, this.fonts);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 1);
      // =============================================
      // DISABLE QUALITY GATE AND/OR COVERAGE SECTION IF REQUESTED
      disableSections(stream);
      // =============================================
    }

    // ===============================================
    // Page 2 - Issues summary
    // ===============================================
    PDPage issuesPage = this.document.importPage(this.templateIssues.getPage(0));
    // Pages 2 to 4 are identical to the breakdown report and use the same template page and title
    // keys.
    try (PDPageContentStream stream = new PDPageContentStream(this.document, issuesPage,
            PDPageContentStream.AppendMode.APPEND, true)) {
      // =============================================
      // TITLE
      drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
              messages.getString("reporting.pdf.breakdown.issues.header"), 515, 802);
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      // =============================================
      // ISSUES BY RULE SECTION
      generateIssuesByRuleSection(stream);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 2);
      // =============================================
    }

    // ===============================================
    // Page 3 = Issues by severity
    // ===============================================
    PDPage issuesBySeverityPage = this.document.importPage(this.templateIssues.getPage(0));
    try (PDPageContentStream stream = new PDPageContentStream(this.document, issuesBySeverityPage,
            PDPageContentStream.AppendMode.APPEND, true)) {
      // =============================================
      // TITLE
      drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
              messages.getString("reporting.pdf.breakdown.issues.header"), 515, 802);
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      // =============================================
      // ISSUES BY SEVERITY SECTION
      generateIssuesBySeveritySection(stream);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 3);
      // =============================================
    }

    // ===============================================
    // Page 4 - Security Hotspots summary
    // ===============================================
    PDPage hotsotsPage = this.document.importPage(this.templateIssues.getPage(0));
    try (PDPageContentStream stream = new PDPageContentStream(this.document, hotsotsPage,
            PDPageContentStream.AppendMode.APPEND, true)) {
      // =============================================
      // TITLE
      drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
              messages.getString("reporting.pdf.breakdown.hotspots.header"), 515, 802);
      stream.setFont(this.fonts.getRegularFont(), 10);
      // =============================================
      // PAGE HEADER
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      // =============================================
      // SECURITY HOTSPOTS BY RULE SECTION
      generateHotspotByRuleSection(stream);
      // =============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // =============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), 4);
      // =============================================
    }

    // ===============================================
    // Individual reports
    // ===============================================
    int pageNumber = 5;
    // The full issue list for the rule and severity is fetched once and shared by both calls. The
    // inner call draws the first page and returns its successor's number, and the outer call adds
    // continuation pages only when more than 16 issues exist.
    for (Map.Entry<String, Long> blockerIssue : this.blockerIssues.entrySet()) {
      String ruleKey = blockerIssue.getKey();
      Long issuesCount = blockerIssue.getValue();
      List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), BLOCKER, ruleKey,
              this.branch);
      // ===============================================
      pageNumber = this.generateFullIssuesBreakdownPages(
              this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, issuesCount, issues, BLOCKER, false),
              ruleKey, issues, false);
    }
    // Hotspot rules take one of two paths. On 7.x servers, hotspots are read through the issue
    // API, filtered, and counted from the list. Otherwise the hotspot API supplies the items, and
    // the header count comes from the severity map.
    for (Map.Entry<String, Long> blockerHotspot : this.blockerHotspots.entrySet()) {
      String ruleKey = blockerHotspot.getKey();
      Long hotspotsCount = blockerHotspot.getValue();
      // ===============================================
      if (this.sonarQubeServerManager.getSonarQubeVersion().substring(0, 1).equals("7")) {
        // Fetches every issue of the rule without a severity filter, so issues of any type can
        // come back before filtering.
        List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), ruleKey,
                this.branch);
        // ===============================================
        // Compatibility with SonarQube 7.x, remove all
        // non-hotspot issues from the list
        for (Issues.Issue issue : issues.toArray(new Issues.Issue[0])) {
          // Removing through a snapshot array leaves the loop unaffected as the list shrinks. A
          // type passes when its lower-cased name equals either hotspot key.
          String type = issue.getType().name().toLowerCase();
          if (!HOTSPOT.equals(type) && !SECURITY_HOTSPOT.equals(type)) {
            // List.remove(Object) drops the first element equal to the issue. The header count
            // passed on is the size after this filtering, not the map value.
            issues.remove(issue);
          }
        }
        // ===============================================
        pageNumber = this.generateFullIssuesBreakdownPages(
                this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, Long.valueOf(issues.size()), issues, BLOCKER,
                        true),
                ruleKey, issues, true);
      } else {
        // The hotspot API list drives both the first page and any continuation pages. The header
        // count is the map value rather than the list size.
        List<Hotspots.ShowWsResponse> hotspots = this.sonarQubeHotspotManager.getSecurityHotspotsForRule(this.sonarQubeProject.getKey(), ruleKey,
                this.branch);
        pageNumber = this.generateFullHotspotsBreakdownPages(
                this.generateFullHotspotsBreakdownFirstPage(pageNumber, ruleKey, hotspotsCount, hotspots, BLOCKER),
                ruleKey, hotspots);
      }
    }
    // The critical, major, minor and info blocks repeat the blocker pair. Their sequence sets
    // where each rule's pages fall in the document.
    for (Map.Entry<String, Long> criticalIssue : this.criticalIssues.entrySet()) {
      String ruleKey = criticalIssue.getKey();
      Long issuesCount = criticalIssue.getValue();
      List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), CRITICAL, ruleKey,
              this.branch);
      // ===============================================
      pageNumber = this.generateFullIssuesBreakdownPages(
              this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, issuesCount, issues, CRITICAL, false),
              ruleKey, issues, false);
    }
    for (Map.Entry<String, Long> criticalHotspot : this.criticalHotspots.entrySet()) {
      String ruleKey = criticalHotspot.getKey();
      Long hotspotsCount = criticalHotspot.getValue();
      // ===============================================
      if (this.sonarQubeServerManager.getSonarQubeVersion().substring(0, 1).equals("7")) {
        List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), ruleKey,
                this.branch);
        // ===============================================
        // Compatibility with SonarQube 7.x, remove all
        // non-hotspot issues from the list
        for (Issues.Issue issue : issues.toArray(new Issues.Issue[0])) {
          String type = issue.getType().name().toLowerCase();
          if (!HOTSPOT.equals(type) && !SECURITY_HOTSPOT.equals(type)) {
            issues.remove(issue);
          }
        }
        // ===============================================
        pageNumber = this.generateFullIssuesBreakdownPages(
                this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, Long.valueOf(issues.size()), issues, CRITICAL,
                        true),
                ruleKey, issues, true);
      } else {
        List<Hotspots.ShowWsResponse> hotspots = this.sonarQubeHotspotManager
                .getSecurityHotspotsForRule(this.sonarQubeProject.getKey(), ruleKey, this.branch);
        pageNumber = this.generateFullHotspotsBreakdownPages(
                this.generateFullHotspotsBreakdownFirstPage(pageNumber, ruleKey, hotspotsCount, hotspots, CRITICAL),
                ruleKey, hotspots);
      }
    }
    for (Map.Entry<String, Long> majorIssue : this.majorIssues.entrySet()) {
      String ruleKey = majorIssue.getKey();
      Long issuesCount = majorIssue.getValue();
      List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), MAJOR, ruleKey,
              this.branch);
      // ===============================================
      pageNumber = this.generateFullIssuesBreakdownPages(
              this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, issuesCount, issues, MAJOR, false),
              ruleKey, issues, false);
    }
    for (Map.Entry<String, Long> majorHotspot : this.majorHotspots.entrySet()) {
      String ruleKey = majorHotspot.getKey();
      Long hotspotsCount = majorHotspot.getValue();
      // ===============================================
      if (this.sonarQubeServerManager.getSonarQubeVersion().substring(0, 1).equals("7")) {
        List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), ruleKey,
                this.branch);
        // ===============================================
        // Compatibility with SonarQube 7.x, remove all
        // non-hotspot issues from the list
        for (Issues.Issue issue : issues.toArray(new Issues.Issue[0])) {
          String type = issue.getType().name().toLowerCase();
          if (!HOTSPOT.equals(type) && !SECURITY_HOTSPOT.equals(type)) {
            issues.remove(issue);
          }
        }
        // ===============================================
        pageNumber = this.generateFullIssuesBreakdownPages(
                this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, Long.valueOf(issues.size()), issues, MAJOR,
                        true),
                ruleKey, issues, true);
      } else {
        List<Hotspots.ShowWsResponse> hotspots = this.sonarQubeHotspotManager
                .getSecurityHotspotsForRule(this.sonarQubeProject.getKey(), ruleKey, this.branch);
        pageNumber = this.generateFullHotspotsBreakdownPages(
                this.generateFullHotspotsBreakdownFirstPage(pageNumber, ruleKey, hotspotsCount, hotspots, MAJOR),
                ruleKey, hotspots);
      }
    }
    for (Map.Entry<String, Long> minorIssue : this.minorIssues.entrySet()) {
      String ruleKey = minorIssue.getKey();
      Long issuesCount = minorIssue.getValue();
      List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), MINOR, ruleKey,
              this.branch);
      // ===============================================
      pageNumber = this.generateFullIssuesBreakdownPages(
              this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, issuesCount, issues, MINOR, false),
              ruleKey, issues, false);
    }
    for (Map.Entry<String, Long> minorHotspot : this.minorHotspots.entrySet()) {
      String ruleKey = minorHotspot.getKey();
      Long hotspotsCount = minorHotspot.getValue();
      // ===============================================
      if (this.sonarQubeServerManager.getSonarQubeVersion().substring(0, 1).equals("7")) {
        List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), ruleKey,
                this.branch);
        // ===============================================
        // Compatibility with SonarQube 7.x, remove all
        // non-hotspot issues from the list
        for (Issues.Issue issue : issues.toArray(new Issues.Issue[0])) {
          String type = issue.getType().name().toLowerCase();
          if (!HOTSPOT.equals(type) && !SECURITY_HOTSPOT.equals(type)) {
            issues.remove(issue);
          }
        }
        // ===============================================
        pageNumber = this.generateFullIssuesBreakdownPages(
                this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, Long.valueOf(issues.size()), issues, MINOR,
                        true),
                ruleKey, issues, true);
      } else {
        List<Hotspots.ShowWsResponse> hotspots = this.sonarQubeHotspotManager
                .getSecurityHotspotsForRule(this.sonarQubeProject.getKey(), ruleKey, this.branch);
        pageNumber = this.generateFullHotspotsBreakdownPages(
                this.generateFullHotspotsBreakdownFirstPage(pageNumber, ruleKey, hotspotsCount, hotspots, MINOR),
                ruleKey, hotspots);
      }
    }
    for (Map.Entry<String, Long> infoIssue : this.infoIssues.entrySet()) {
      String ruleKey = infoIssue.getKey();
      Long issuesCount = infoIssue.getValue();
      List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), INFO, ruleKey,
              this.branch);
      // ===============================================
      pageNumber = this.generateFullIssuesBreakdownPages(
              this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, issuesCount, issues, INFO, false),
              ruleKey, issues, false);
    }
    for (Map.Entry<String, Long> infoHotspot : this.infoHotspots.entrySet()) {
      String ruleKey = infoHotspot.getKey();
      Long hotspotsCount = infoHotspot.getValue();
      // ===============================================
      if (this.sonarQubeServerManager.getSonarQubeVersion().substring(0, 1).equals("7")) {
        List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), ruleKey,
                this.branch);
        // ===============================================
        // Compatibility with SonarQube 7.x, remove all
        // non-hotspot issues from the list
        for (Issues.Issue issue : issues.toArray(new Issues.Issue[0])) {
          String type = issue.getType().name().toLowerCase();
          if (!HOTSPOT.equals(type) && !SECURITY_HOTSPOT.equals(type)) {
            issues.remove(issue);
          }
        }
        // ===============================================
        pageNumber = this.generateFullIssuesBreakdownPages(
                this.generateFullIssuesBreakdownFirstPage(pageNumber, ruleKey, Long.valueOf(issues.size()), issues, INFO,
                        true),
                ruleKey, issues, true);
      } else {
        List<Hotspots.ShowWsResponse> hotspots = this.sonarQubeHotspotManager
                .getSecurityHotspotsForRule(this.sonarQubeProject.getKey(), ruleKey, this.branch);
        pageNumber = this.generateFullHotspotsBreakdownPages(
                this.generateFullHotspotsBreakdownFirstPage(pageNumber, ruleKey, hotspotsCount, hotspots, INFO),
                ruleKey, hotspots);
      }
    }

    // ===============================================
    this.generateLicenseWaterMark(this.document, this.trialLicense);
  }

  /**
   * Appends template page 1 and draws the rule header, the first 16 items and the footer. It
   * returns pageNumber plus one, so the caller can chain continuation pages starting from the
   * returned value.
   */
  private int generateFullIssuesBreakdownFirstPage(int pageNumber, String ruleKey, Long issuesCount,
                                                   List<Issues.Issue> issues, String severity, boolean isHotspot)
          throws IOException, SonarQubeException {
    PDPage pdPage = this.document.importPage(this.templateIssues.getPage(1));
    try (PDPageContentStream stream = new PDPageContentStream(this.document, pdPage,
            PDPageContentStream.AppendMode.APPEND, true)) {
      stream.setFont(this.fonts.getRegularFont(), 10);
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      // Each first page fetches the rule again from the server for its name, type, language,
      // description and tags.
      generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), issuesCount, severity, isHotspot);
      generateRuleFullIssuesBody(stream, issues);
      // ===============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // ===============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
      // The returned value is the next unused page number, not the one drawn on this page.
      pageNumber++;
      // ===============================================
    }
    return pageNumber;
  }

  /**
   * The hotspot counterpart always passes true for the hotspot flag, so the rule type is shown
   * unchanged in the header.
   */
  private int generateFullHotspotsBreakdownFirstPage(int pageNumber, String ruleKey, Long hotspotsCount,
                                                     List<Hotspots.ShowWsResponse> hotspots, String severity)
          throws IOException, SonarQubeException {
    PDPage pdPage = this.document.importPage(this.templateIssues.getPage(1));
    try (PDPageContentStream stream = new PDPageContentStream(this.document, pdPage,
            PDPageContentStream.AppendMode.APPEND, true)) {
      stream.setFont(this.fonts.getRegularFont(), 10);
      generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
      generateRuleHeader(stream, this.sonarQubeRuleManager.getRule(ruleKey), hotspotsCount, severity, true);
      generateRuleFullHotspotsBody(stream, hotspots);
      // ===============================================
      // PAGE FOOTER
      generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
      // ===============================================
      // PAGE NUMBER
      generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
      pageNumber++;
      // ===============================================
    }
    return pageNumber;
  }

  /**
   * Adds continuation pages only for lists longer than 16, returning pageNumber unchanged
   * otherwise. With 60 issues, (60 - 16) / 21.0 = 2.09 rounds up to 3 pages, starting at indices
   * 16, 37 and 58. The third page then holds only indices 58 and 59.
   */
  private int generateFullIssuesBreakdownPages(int pageNumber, String ruleKey, List<Issues.Issue> issues,
                                               boolean isHotspot) throws IOException {
    if (issues.size() > MAX_ISSUES_IN_RULE_BODY) {
      // Multiplying by 1.0 forces floating-point division so that ceil can round up. With integer
      // division, 44 / 21 would give 2 and drop the last partial page.
      int totalPages = (int) Math.ceil((issues.size() - MAX_ISSUES_IN_RULE_BODY) / (MAX_ISSUES_IN_FULL_PAGE * 1.0));
      for (int i = 0; i < totalPages; i++) {
        PDPage pdPage = this.document.importPage(this.templateIssues.getPage(2));
        try (PDPageContentStream stream = new PDPageContentStream(this.document, pdPage,
                PDPageContentStream.AppendMode.APPEND, true)) {
          stream.setFont(this.fonts.getRegularFont(), 10);
          generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
          // The title is the rule key after its first colon. With no colon, indexOf gives -1, so
          // the whole key is shown; "repo:S100" shows "S100".
          drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
                  ruleKey.substring(ruleKey.indexOf(':') + 1), 515, 802);
          // The rule type is fetched again for each continuation page. If the lookup fails, "none"
          // is used to build the message key.
          String type = this.getRuleType(ruleKey);
          // This applies the same hotspot-to-vulnerability display as generateRuleHeader, so
          // continuation pages of an issue rule carry the same subtitle as its first page.
          if (!isHotspot && (HOTSPOT.equals(type) || SECURITY_HOTSPOT.equals(type))) {
            type = VULNERABILITY;
          }
          drawRightAlignedText(stream, this.fonts.getRegularFont(), 8,
                  messages.getString("reporting.pdf.breakdown.rule." + type + ".header"), 515, 807);
          // Page i begins at index i * 21 + 16, which is right after the items the first page and
          // earlier continuation pages already show.
          generateRuleFullIssuesPage(stream, issues, i * MAX_ISSUES_IN_FULL_PAGE + MAX_ISSUES_IN_RULE_BODY);
          // ===============================================
          // PAGE FOOTER
          generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
          // ===============================================
          // PAGE NUMBER
          generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
          pageNumber++;
          // ===============================================
        }
      }
    }
    return pageNumber;
  }

  /**
   * This works like the issue continuation pages but does no type substitution, since hotspot
   * pages keep the hotspot subtitle.
   */
  private int generateFullHotspotsBreakdownPages(int pageNumber, String ruleKey,
                                                 List<Hotspots.ShowWsResponse> hotspots) throws IOException {
    if (hotspots.size() > MAX_ISSUES_IN_RULE_BODY) {
      int totalPages = (int) Math.ceil((hotspots.size() - MAX_ISSUES_IN_RULE_BODY) / (MAX_ISSUES_IN_FULL_PAGE * 1.0));
      for (int i = 0; i < totalPages; i++) {
        PDPage pdPage = this.document.importPage(this.templateIssues.getPage(2));
        try (PDPageContentStream stream = new PDPageContentStream(this.document, pdPage,
                PDPageContentStream.AppendMode.APPEND, true)) {
          stream.setFont(this.fonts.getRegularFont(), 10);
          generateSimpleHeader(stream, this.sonarQubeProject, this.branch, this.fonts, this.messages);
          drawRightAlignedText(stream, this.fonts.getBoldFont(), 16,
                  ruleKey.substring(ruleKey.indexOf(':') + 1), 515, 802);
          String type = this.getRuleType(ruleKey);
          drawRightAlignedText(stream, this.fonts.getRegularFont(), 8,
                  messages.getString("reporting.pdf.breakdown.rule." + type + ".header"), 515, 807);
          generateRuleFullHotspotsPage(stream, hotspots, i * MAX_ISSUES_IN_FULL_PAGE + MAX_ISSUES_IN_RULE_BODY);
          // ===============================================
          // PAGE FOOTER
          generateFooter(stream, this.pdFooterImage, this.footerScaledWidth, this.footerScaledHeight);
          // ===============================================
          // PAGE NUMBER
          generatePageNumber(stream, this.fonts.getRegularFont(), pageNumber);
          pageNumber++;
          // ===============================================
        }
      }
    }
    return pageNumber;
  }

  /**
   * Fetches the rule's issues at one severity and lists up to 16 rows spaced 30 points apart. If
   * there are more, an ellipsis row replaces the 17th.
   */
  private void generateRuleSummaryIssuesBody(PDPageContentStream stream, String ruleKey, String severity)
          throws SonarQubeException {
    drawSummaryIssuesInRuleBody(stream, 30, MAX_ISSUES_IN_RULE_BODY,
            this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), severity, ruleKey, this.branch));
  }

  /**
   * On 7.x servers the rows come from the issue API, keeping only hotspot-typed issues. Other
   * servers use the hotspot API. Both paths show at most 16 rows plus an ellipsis.
   */
  private void generateRuleSummaryHotspotsBody(PDPageContentStream stream, String ruleKey) throws SonarQubeException {
    // Compatibility with SonarQube 7.x
    if (this.sonarQubeServerManager.getSonarQubeVersion().substring(0, 1).equals("7")) {
      List<Issues.Issue> issues = this.sonarQubeIssueManager.getIssuesForRule(this.sonarQubeProject.getKey(), ruleKey,
              this.branch);
      // ===============================================
      // Compatibility with SonarQube 7.x, remove all
      // non-hotspot issues from the list
      for (Issues.Issue issue : issues.toArray(new Issues.Issue[0])) {
        String type = issue.getType().name().toLowerCase();
        if (!HOTSPOT.equals(type) && !SECURITY_HOTSPOT.equals(type)) {
          issues.remove(issue);
        }
      }
      // ===============================================
      drawSummaryIssuesInRuleBody(stream, 30, MAX_ISSUES_IN_RULE_BODY, issues);
    } else {
      // The hotspot list is fetched here for each summary page and not cached, so each hotspot
      // rule page makes its own request.
      drawSummaryHostpostsInRuleBody(stream, 30, MAX_ISSUES_IN_RULE_BODY,
              this.sonarQubeHotspotManager.getSecurityHotspotsForRule(this.sonarQubeProject.getKey(), ruleKey, this.branch));
    }
  }

  /**
   * These four wrappers fix the row spacing at 30 points. The full-page variants also pass the
   * index where the page's rows begin.
   */
  private void generateRuleFullIssuesBody(PDPageContentStream stream, List<Issues.Issue> issues) {
    drawIssuesInRuleBody(stream, 30, issues);
  }

  private void generateRuleFullHotspotsBody(PDPageContentStream stream, List<Hotspots.ShowWsResponse> hotspots) {
    drawHotspotsInRuleBody(stream, 30, hotspots);
  }

  private void generateRuleFullIssuesPage(PDPageContentStream stream, List<Issues.Issue> issues, int start) {
    drawIssuesInFullPage(stream, 30, issues, start);
  }

  private void generateRuleFullHotspotsPage(PDPageContentStream stream, List<Hotspots.ShowWsResponse> hotspots, int start) {
    drawHotspotsInFullPage(stream, 30, hotspots, start);
  }

  /**
   * Draws the top block of a rule page: the short key and type subtitle at the top right, the
   * severity icon, the name on one or two lines, the language, the formatted count, the type icon,
   * a description block, and the tags. Text slicing failures in the name or description are logged
   * and skipped, so the rest of the header is still drawn.
   */
  private void generateRuleHeader(PDPageContentStream stream, Rules.Rule rule, Long createdIssues, String severity,
                                  boolean isHotspot)
          throws IOException {
    // For issue pages, hotspot rule types display as vulnerability. The same value picks both the
    // message key and the type icon.
    String type = rule.getType().name().toLowerCase();
    if (!isHotspot && (HOTSPOT.equals(type) || SECURITY_HOTSPOT.equals(type))) {
      type = VULNERABILITY;
    }
    LOGGER.debug("Generating rule header for: {}", rule.getKey());
    String key = rule.getKey();
    // Strips the repository prefix the same way as the continuation pages: "repo:S100" becomes
    // "S100".
    if (rule.getKey().indexOf(':') != -1) {
      key = rule.getKey().substring(rule.getKey().indexOf(':') + 1);
    }
    drawRightAlignedText(stream, this.fonts.getBoldFont(), 16, key, 515, 802);
    drawRightAlignedText(stream, this.fonts.getRegularFont(), 8,
            messages.getString("reporting.pdf.breakdown.rule." + type + ".header"), 515, 807);
    // The severity is lower-cased to match the icon keys, so "CRITICAL" finds the "critical" icon.
    drawIcon(stream, this.iconSeverityMap.get(severity.toLowerCase()), 26, 685, 20, 20);
    String ruleName = rule.getName();
    try {
      // Names over 70 characters are split at the first space at or after index 50. For an
      // 80-character name with a space at 55, line one takes characters 0 to 54 and line two the
      // trimmed rest. A second part over 70 is cut to 60 characters plus " ...", and a long name
      // with no such space is cut to a single line.
      if (ruleName.length() > 70) {
        int i = ruleName.indexOf(' ', 50);
        if (i != -1) {
          String ruleNameTemp1 = ruleName.substring(0, i).trim();
          String ruleNameTemp2 = ruleName.substring(i).trim();
          if (ruleNameTemp2.length() > 70) {
            ruleNameTemp2 = ruleNameTemp2.substring(0, 60) + " ...";
          }
          drawText(stream, this.fonts.getBoldFont(), 12, ruleNameTemp1, 53, 690);
          drawText(stream, this.fonts.getBoldFont(), 12, ruleNameTemp2, 53, 674);
        } else {
          drawText(stream, this.fonts.getBoldFont(), 12, ruleName.substring(0, 60) + " ...", 53, 690);
        }
      } else {
        drawText(stream, this.fonts.getBoldFont(), 12, rule.getName(), 53, 690);
      }
    } catch(StringIndexOutOfBoundsException ex) {
      // If slicing the name throws, the name is not drawn, but the language, count, icon,
      // description and tags are still drawn below.
      LOGGER.warn("Error processing rule {} name in header: {}", rule.getKey(), ruleName);
      LOGGER.warn("Error message: {}", ex.getMessage());
    }
    // The language and the locale-formatted count sit in the header's right-hand columns.
    drawCenterText(stream, this.fonts.getRegularFont(), 10, rule.getLang(), 454, 705);
    drawCenterText(stream, this.fonts.getBoldFont(), 12,
            FormatUtils.getNumber(this.userLocale).format(createdIssues), 529, 705);
    drawIcon(stream, this.iconIssueTypeMap.get(type), 485, 685, 20, 20);
    // Jsoup turns the HTML description into plain text, with tags removed and entities decoded,
    // before it is wrapped into a text block.
    String ruleDescription = Jsoup.parse(rule.getHtmlDesc()).text();
    try {
      drawTextBlock(stream, this.fonts.getRegularFont(), 9,
              ruleDescription, 53, 655, 4,
              120);
    } catch(StringIndexOutOfBoundsException ex) {
      LOGGER.warn("Error processing rule {} description in header: {}", rule.getKey(), ruleDescription);
      LOGGER.warn("Error message: {}", ex.getMessage());
    }
    // System tags come before user tags, each followed by four spaces. The tag icon and line are
    // drawn only when at least one tag exists.
    StringBuilder tags = new StringBuilder();
    for (String tag : rule.getSysTags().getSysTagsList()) {
      tags.append(tag).append("    ");
    }
    for (String tag : rule.getTags().getTagsList()) {
      tags.append(tag).append("    ");
    }
    if (tags.length() > 0) {
      drawIcon(stream, this.iconTags, 31, 602, 12, 12);
      drawText(stream, this.fonts.getBoldFont(), 9, tags.toString(), 53, 605);
    }
  }

  /**
   * Lists rules that have issues, one row per rule, showing a severity icon, the name with its
   * language, a type icon and the count. The list is capped at 36 rows plus an ellipsis. If no
   * rules remain, it shows a centred message instead.
   */
  private void generateIssuesByRuleSection(PDPageContentStream stream) throws IOException, SonarQubeException {
    drawText(stream, this.fonts.getBoldFont(), 16,
            messages.getString("reporting.pdf.breakdown.topissues.title"), 53, 690);
    // Remove rules without an issue severity (security hotspots)
    for (String ruleKey : this.totalIssues.keySet().toArray(new String[0])) {
      // Drops rules found in none of the five issue severity maps. This changes the totalIssues
      // field itself, and the keys are copied to an array first so removal does not disturb the
      // loop.
      String severity = this.getActiveSeverityForIssue(ruleKey).toLowerCase();
      if ("none".equals(severity)) {
        LOGGER.debug("Removing security hotspot {} because it is not an issue yet!", ruleKey);
        this.totalIssues.remove(ruleKey);
      }
    }
    // ===============================================
    String[] rulesKeys = this.totalIssues.keySet().toArray(new String[0]);
    // Keys and values are copied from the map in the same unmodified state, so index i of each
    // array refers to the same rule.
    Long[] rulesCount = this.totalIssues.values().toArray(new Long[0]);
    int dy = 14;
    // Rows are 14 points apart from y 650. The 37th rule is replaced by an ellipsis at y 645 - 36
    // * 14 = 141, and the loop stops there.
    int maxCount = 36;
    for (int i = 0; i < this.totalIssues.size(); i++) {
      if (i == maxCount) {
        drawText(stream, this.fonts.getRegularFont(), 8, "... ... ...", 85, 645 - i * dy);
        break;
      }
      String ruleKey = rulesKeys[i];
      Long count = rulesCount[i];
      Rules.Rule rule = this.sonarQubeRuleManager.getRule(ruleKey);
      String severity = this.getActiveSeverityForIssue(ruleKey).toLowerCase();
      // A rule present in more than one issue severity map gets the "multiple" icon instead of its
      // highest severity.
      if (this.hasMultipleSeverities(ruleKey)) {
        severity = "multiple";
      }
      drawIcon(stream, this.iconSeverityMap.get(severity), 60, 649 - i * dy, 8, 8);
      String ruleName = rule.getName();
      // Names are cut to 95 characters plus "..." before the language suffix is added, so the
      // suffix is always visible.
      if (ruleName.length() > 95) {
        ruleName = ruleName.substring(0, 95) + "...";
      }
      ruleName = ruleName + " (" + rule.getLang() + ") ";
      drawText(stream, this.fonts.getRegularFont(), 8, ruleName, 85, 650 - i * dy);
      String type = rule.getType().name().toLowerCase();
      // Hotspot rule types use the vulnerability icon in this issue list.
      if (HOTSPOT.equals(type) || SECURITY_HOTSPOT.equals(type)) {
        type = VULNERABILITY;
      }
      drawIcon(stream, this.iconIssueTypeMap.get(type), 464, 648 - i * dy, 10, 10);
      drawCenterText(stream, this.fonts.getRegularFont(), 8,
              FormatUtils.getNumber(this.userLocale).format(count), 530, 661 - i * dy);
    }
    // When no rules remain, a fill colour is set and a message is centred in the empty list area.
    // The colour stays set on this stream afterwards.
    if (this.totalIssues.size() == 0) {
      stream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      drawCenterText(stream, this.fonts.getBoldFont(), 14,
              messages.getString("reporting.pdf.breakdown.noissues"), 297, 571);
    }
  }

  /**
   * This is the same row layout as the issues list, taken from totalHotpots. No rules are removed,
   * and rule types are kept, so hotspot rules show the hotspot icon.
   */
  private void generateHotspotByRuleSection(PDPageContentStream stream) throws IOException, SonarQubeException {
    drawText(stream, this.fonts.getBoldFont(), 16,
            messages.getString("reporting.pdf.breakdown.tophotspots.title"), 53, 690);
    // ===============================================
    String[] rulesKeys = this.totalHotpots.keySet().toArray(new String[0]);
    Long[] rulesCount = this.totalHotpots.values().toArray(new Long[0]);
    int dy = 14;
    int maxCount = 36;
    for (int i = 0; i < this.totalHotpots.size(); i++) {
      if (i == maxCount) {
        drawText(stream, this.fonts.getRegularFont(), 8, "... ... ...", 85, 645 - i * dy);
        break;
      }
      String ruleKey = rulesKeys[i];
      Long count = rulesCount[i];
      Rules.Rule rule = this.sonarQubeRuleManager.getRule(ruleKey);
      // The severity comes from the hotspot maps, or from the rule's default when the rule is in
      // none of them. The "multiple" check, however, looks at the issue severity maps.
      String severity = this.getActiveSeverityForHotSpot(ruleKey).toLowerCase();
      if (this.hasMultipleSeverities(ruleKey)) {
        severity = "multiple";
      }
      drawIcon(stream, this.iconSeverityMap.get(severity), 60, 649 - i * dy, 8, 8);
      String ruleName = rule.getName();
      if (ruleName.length() > 95) {
        ruleName = ruleName.substring(0, 95) + "...";
      }
      ruleName = ruleName + " (" + rule.getLang() + ") ";
      drawText(stream, this.fonts.getRegularFont(), 8, ruleName, 85, 650 - i * dy);
      String type = rule.getType().name().toLowerCase();
      drawIcon(stream, this.iconIssueTypeMap.get(type), 464, 648 - i * dy, 10, 10);
      drawCenterText(stream, this.fonts.getRegularFont(), 8,
              FormatUtils.getNumber(this.userLocale).format(count), 530, 661 - i * dy);
    }
    if (this.totalHotpots.size() == 0) {
      stream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      drawCenterText(stream, this.fonts.getBoldFont(), 14,
              messages.getString("reporting.pdf.breakdown.nohotspots"), 297, 571);
    }
  }

  /**
   * Stacks the five severity groups in one list, blocker first. start counts the rules in earlier
   * groups, so each group begins below the previous one and gets the rows left of 36. For example,
   * with 3 blocker and 5 critical rules, the critical group starts at row 3 with 33 rows
   * available, and the major group starts at row 8.
   */
  private void generateIssuesBySeveritySection(PDPageContentStream stream) throws IOException, SonarQubeException {
    drawText(stream, this.fonts.getBoldFont(), 16,
            messages.getString("reporting.pdf.breakdown.issuesbyseverity.title"), 53, 690);
    // ===============================================
    int dy = 14;
    int maxCount = 36;
    int start = 0;
    // ===============================================
    // Draw Blocker rules section
    drawRules(stream, dy, maxCount - start, start, this.blockerIssues, BLOCKER);
    // ===============================================
    // Draw Critical rules section
    start += this.blockerIssues.size();
    drawRules(stream, dy, maxCount - start, start, this.criticalIssues, CRITICAL);
    // ===============================================
    // Draw Major rules section
    start += this.criticalIssues.size();
    drawRules(stream, dy, maxCount - start, start, this.majorIssues, MAJOR);
    // ===============================================
    // Draw Minor rules section
    start += this.majorIssues.size();
    drawRules(stream, dy, maxCount - start,  start, this.minorIssues, MINOR);
    // ===============================================
    // Draw Info rules section
    start += this.minorIssues.size();
    drawRules(stream, dy, maxCount - start, start, this.infoIssues, INFO);
    // ===============================================
    if ((start + this.infoIssues.size()) == 0) {
      // Here start + infoIssues.size() is the total number of rules across all five maps. Zero
      // means the list is empty, and the no-issues message is shown.
      stream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      drawCenterText(stream, this.fonts.getBoldFont(), 14,
              messages.getString("reporting.pdf.breakdown.noissues"), 297, 571);
    }
  }



  /**
   * Draws each issue as a two-line row: the component above, the message below and an optional
   * line label on the right. Row i sits at y 540 - 30i and 530 - 30i, so row 2 is at 480 and 470.
   * After maxCount rows, an ellipsis row is drawn and the loop stops.
   */
  private void drawSummaryIssuesInRuleBody(PDPageContentStream stream, int dy, int maxCount,
                                           List<Issues.Issue> issues) {
    for (int i = 0; i < issues.size(); i++) {
      if (i == maxCount) {
        drawText(stream, this.fonts.getRegularFont(), 8, "... ... ...", 53, 550 - i * dy);
        break;
      }
      Issues.Issue issue = issues.get(i);
      String message = issue.getMessage();
      // Messages over 110 characters keep their first 110 plus "...".
      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }
      String component = issue.getComponent();
      // This keeps only the text after the last colon of the component
      // key. A key with no colon is left whole, because lastIndexOf gives -1 and substring starts
      // at 0.
      component = component.substring(component.lastIndexOf(':') + 1);
      // Long components keep their last 110 characters behind a leading "...", so the file name at
      // the end stays visible.
      if (component.length() > 110) {
        component = "..." + component.substring(component.length() - 110);
      }
      drawIcon(stream, this.iconResource, 40, 538 - i * dy, 8, 8);
      drawText(stream, this.fonts.getLightFont(), 8, component, 53, 540 - i * dy);
      drawText(stream, this.fonts.getRegularFont(), 8, message, 53, 530 - i * dy);
      // A line of 0 is treated as no line, for example for file-level issues, and no "L" label is
      // drawn.
      if (issue.getLine() != 0) {
        drawCenterText(stream, this.fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 551 - i * dy);
      }
    }
  }

  /**
   * The hotspot variant takes the component path when the response has a component, and the
   * project path otherwise. The rest of the row layout matches the issue rows.
   */
  private void drawSummaryHostpostsInRuleBody(PDPageContentStream stream, int dy, int maxCount,
                                              List<Hotspots.ShowWsResponse> hotspots) {
    for (int i = 0; i < hotspots.size(); i++) {
      if (i == maxCount) {
        drawText(stream, this.fonts.getRegularFont(), 8, "... ... ...", 53, 550 - i * dy);
        break;
      }
      Hotspots.ShowWsResponse hotspot = hotspots.get(i);
      String message = hotspot.getMessage();
      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }
      String component =
              hotspot.hasComponent() ? hotspot.getComponent().getPath() : hotspot.getProject().getPath();
      // This keeps only the text after the last colon of the path.
      component = component.substring(component.lastIndexOf(':') + 1);
      if (component.length() > 110) {
        component = "..." + component.substring(component.length() - 110);
      }
      drawIcon(stream, this.iconResource, 40, 538 - i * dy, 8, 8);
      drawText(stream, this.fonts.getLightFont(), 8, component, 53, 540 - i * dy);
      drawText(stream, this.fonts.getRegularFont(), 8, message, 53, 530 - i * dy);
      if (hotspot.getLine() != 0) {
        drawCenterText(stream, this.fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 551 - i * dy);
      }
    }
  }

  /**
   * For a full breakdown's first page, rows stop at 16 without an ellipsis, because continuation
   * pages resume at index 16.
   */
  private void drawIssuesInRuleBody(PDPageContentStream stream, int dy, List<Issues.Issue> issues) {
    for (int i = 0; i < issues.size(); i++) {
      if (i == MAX_ISSUES_IN_RULE_BODY) {
        break;
      }
      Issues.Issue issue = issues.get(i);
      String message = issue.getMessage();
      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }
      String component = issue.getComponent();
      component = component.substring(component.lastIndexOf(':') + 1);
      if (component.length() > 110) {
        component = "..." + component.substring(component.length() - 110);
      }
      drawIcon(stream, this.iconResource, 40, 538 - i * dy, 8, 8);
      drawText(stream, this.fonts.getLightFont(), 8, component, 53, 540 - i * dy);
      drawText(stream, this.fonts.getRegularFont(), 8, message, 53, 530 - i * dy);
      if (issue.getLine() != 0) {
        drawCenterText(stream, this.fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 551 - i * dy);
      }
    }
  }

  /**
   * This is the hotspot form of the first-page list and stops at the same 16 rows.
   */
  private void drawHotspotsInRuleBody(PDPageContentStream stream, int dy, List<Hotspots.ShowWsResponse> hotspots) {
    for (int i = 0; i < hotspots.size(); i++) {
      if (i == MAX_ISSUES_IN_RULE_BODY) {
        break;
      }
      Hotspots.ShowWsResponse hotspot = hotspots.get(i);
      String message = hotspot.getMessage();
      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }
      String component =
              hotspot.hasComponent() ? hotspot.getComponent().getPath() : hotspot.getProject().getPath();
      component = component.substring(component.lastIndexOf(':') + 1);
      if (component.length() > 110) {
        component = "..." + component.substring(component.length() - 110);
      }
      drawIcon(stream, this.iconResource, 40, 538 - i * dy, 8, 8);
      drawText(stream, this.fonts.getLightFont(), 8, component, 53, 540 - i * dy);
      drawText(stream, this.fonts.getRegularFont(), 8, message, 53, 530 - i * dy);
      if (hotspot.getLine() != 0) {
        drawCenterText(stream, this.fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 551 - i * dy);
      }
    }
  }

  /**
   * Draws items from index start onward, placing each by its offset from start, and stops after 21
   * items or at the end of the list. Rows begin at y 687 because the page has no rule header. With
   * start 37, index 40 is row 3, drawn at 687 - 90 = 597.
   */
  private void drawIssuesInFullPage(PDPageContentStream stream, int dy, List<Issues.Issue> issues, int start) {
    for (int i = start; i < issues.size(); i++) {
      if (i == (MAX_ISSUES_IN_FULL_PAGE + start)) {
        break;
      }
      Issues.Issue issue = issues.get(i);
      String message = issue.getMessage();
      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }
      String component = issue.getComponent();
      component = component.substring(component.lastIndexOf(':') + 1);
      if (component.length() > 110) {
        component = "..." + component.substring(component.length() - 110);
      }
      drawIcon(stream, this.iconResource, 40, 685 - (i - start) * dy, 8, 8);
      drawText(stream, this.fonts.getLightFont(), 8, component, 53, 687 - (i - start) * dy);
      drawText(stream, this.fonts.getRegularFont(), 8, message, 53, 677 - (i - start) * dy);
      if (issue.getLine() != 0) {
        drawCenterText(stream, this.fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 698 - (i - start) * dy);
      }
    }
  }

  /**
   * This is the hotspot form of the continuation list, with the same 21-row window and component
   * path choice as the other hotspot rows.
   */
  private void drawHotspotsInFullPage(PDPageContentStream stream, int dy, List<Hotspots.ShowWsResponse> hotspots, int start) {
    for (int i = start; i < hotspots.size(); i++) {
      if (i == (MAX_ISSUES_IN_FULL_PAGE + start)) {
        break;
      }
      Hotspots.ShowWsResponse hotspot = hotspots.get(i);
      String message = hotspot.getMessage();
      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }
      String component =
              hotspot.hasComponent() ? hotspot.getComponent().getPath() : hotspot.getProject().getPath();
      component = component.substring(component.lastIndexOf(':') + 1);
      if (component.length() > 110) {
        component = "..." + component.substring(component.length() - 110);
      }
      drawIcon(stream, this.iconResource, 40, 685 - (i - start) * dy, 8, 8);
      drawText(stream, this.fonts.getLightFont(), 8, component, 53, 687 - (i - start) * dy);
      drawText(stream, this.fonts.getRegularFont(), 8, message, 53, 677 - (i - start) * dy);
      if (hotspot.getLine() != 0) {
        drawCenterText(stream, this.fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 698 - (i - start) * dy);
      }
    }
  }

  /**
   * Draws one severity group of the stacked list. maxCount is the number of rows still free and
   * start is the row where the group begins.
   */
  private void drawRules(PDPageContentStream stream, int dy, int maxCount, int start,Map<String, Long> issues, String severity)
          throws SonarQubeException {

    String[] rulesKeys = issues.keySet().toArray(new String[0]);
    Long[] rulesCount = issues.values().toArray(new Long[0]);

    for (int i = 0; i < issues.size(); i++) {
      // When the free rows run out inside this group, the next row gets the ellipsis. If maxCount
      // is 0, the ellipsis takes this group's first row.
      if (i == maxCount) {
        drawText(stream, this.fonts.getRegularFont(), 8, "... ... ...", 85, 650 - (i + start) * dy);
        break;
      }
      // When earlier groups overflowed, maxCount is negative and the equality check never matches,
      // so this check stops the group before it draws any row. For example, with 40 blocker rules,
      // the critical group gets maxCount -4 and draws nothing.
      if (i > maxCount) {
        break;
      }
      String ruleKey = rulesKeys[i];
      Long count = rulesCount[i];
      Rules.Rule rule = this.sonarQubeRuleManager.getRule(ruleKey);
      // Each row in a group uses the group's severity icon rather than a per-rule lookup.
      drawIcon(stream, this.iconSeverityMap.get(severity.toLowerCase()), 60, 649 - (i + start) * dy, 8, 8);

      String ruleName = rule.getName();
      if (ruleName.length() > 95) {
        ruleName = ruleName.substring(0, 95) + "...";
      }
      ruleName = ruleName + " (" + rule.getLang() + ") ";
      drawText(stream, this.fonts.getRegularFont(), 8, ruleName, 85, 650 - (i + start) * dy);
      String type = rule.getType().name().toLowerCase();
      if (HOTSPOT.equals(type) || SECURITY_HOTSPOT.equals(type)) {
        type = VULNERABILITY;
      }
      drawIcon(stream, this.iconIssueTypeMap.get(type), 464, 648 - (i + start) * dy, 10, 10);
      drawCenterText(stream, this.fonts.getRegularFont(), 8,
              FormatUtils.getNumber(this.userLocale).format(count), 530, 661 - (i + start) * dy);
    }
  }

  /**
   * Fills the first page's header: project name, analysis date, branch, version info, the quality
   * gate badge, the size rating and the line count. The branch argument is re-derived from the
   * main branch only when null, and the callers pass the constructor-resolved branch.
   */
  private void generateHeader(PDPageContentStream stream, SonarQubeProject sonarQubeProject,
							Map<String, String> measures, String branch, Fonts fonts) throws IOException {
    LOGGER.trace("Generating header...");

    String tempProjectName = sonarQubeProject.getName();
    String tempAnalysisDate = sonarQubeProject.getLastAnalysis();
    String qualityGateStatus = sonarQubeProject.getQualityGate().getStatus().name();
    // Both values come from the measures map, and a missing key arrives as null.
    String sizeRating = measures.get("size_rating");
    String numberLines = measures.get("ncloc");
    String projectVersion = this.messages.getString("reporting.pdf.report.project.version.label");
    drawText(stream, fonts.getRegularFont(), 10, tempProjectName, 53, 742);
    drawText(stream, fonts.getRegularFont(), 10, tempAnalysisDate, 458, 742);
    writeProjectVersionInfo(sonarQubeProject, fonts, projectVersion, stream, 314, 705,
            true);
    if (branch == null) {
      branch = sonarQubeProject.getMainBranch().getName();
    }
    drawText(stream, fonts.getRegularFont(), 10, branch, 314, 742);
    // Only an "OK" status yields the passed text and letter A. Every other status, including
    // errors or none, shows the failed text with letter E.
    String qgLetter = "E";
    String qgFullStatus;
    if ("OK".equals(qualityGateStatus)) {
      qgFullStatus = this.messages.getString("reporting.pdf.quality.gate.status.PASSED");
      qgLetter = "A";
    } else {
      qgFullStatus = this.messages.getString("reporting.pdf.quality.gate.status.FAILED");
    }
    // Draws one empty rating circle per point of x offset to form a bar behind the label. A
    // 6-character label draws 36 circles at x 467 to 502.
    for (int i = 0; i < qgFullStatus.length() * 6; i++) {
      drawEmptyRatingCircle(stream, 467 + i, 705, 9, qgLetter);
    }
    // The label is drawn in white over the bar. Black is restored before the line count, because
    // the colour persists on the stream.
    stream.setNonStrokingColor(Color.WHITE);
    drawText(stream, fonts.getRegularFont(), 10, qgFullStatus, 466, 702);
    drawSizeRatingCircle(stream, 69, 705, 12);
    stream.setNonStrokingColor(Color.WHITE);
    // The size rating letter is centred in white on its circle, above the circle's centre line.
    drawCenterText(stream, fonts.getLightFont(), 12, sizeRating, 69, 717);
    stream.setNonStrokingColor(Color.BLACK);
    drawText(stream, fonts.getBoldFont(), 24, numberLines, 135, 698);
    LOGGER.trace("Header Done!");
  }

  /**
   * When the flag is set, loads a single-page watermark PDF (Spanish for the "es" language,
   * English otherwise) and overlays it in the foreground of every page. An IOException is logged
   * and leaves the report without a watermark.
   */
  private void generateLicenseWaterMark(final PDDocument document, boolean trialLicense) throws IOException {
      if (trialLicense) {
      LOGGER.debug("Generating watermark...");
      String resourceName = "/static/templates/trial-watermark_en.pdf";
      if (this.userLocale.getLanguage().equals("es")) {
          resourceName = "/static/templates/trial-watermark_es.pdf";
      }
      try (Overlay overlay = new Overlay()) {
          // The same loaded watermark document is reused for every page entry in the map.
          PDDocument overlayWatermark = PDDocument.load(ReportEngine.class.getResourceAsStream(resourceName));
          Map<Integer, PDDocument> overlayDocuments = new HashMap<>();
          // Overlay page numbers are 1-based, so page index i maps to key i + 1.
          for (int i = 0; i < document.getNumberOfPages(); i++) {
              overlayDocuments.put(i + 1, overlayWatermark);
          }
          overlay.setInputPDF(document);
          overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
          overlay.overlayDocuments(overlayDocuments);
      } catch (IOException ex) {
          // Failures are logged here rather than thrown, so a report is still returned even when
          // the overlay cannot be applied.
          LOGGER.error("Unable to generate trial watermark in PDF", ex);
      }
      LOGGER.debug("Watermark Done!");
      }
  }

  /**
   * Draws three large rating circles for reliability, security and maintainability at x 101, 295
   * and 486. These are the same column centres used by the overall section below.
   */
  private void generateMainRatings(PDPageContentStream stream, Map<String, String> measures, Fonts fonts)
          throws IOException {
  	LOGGER.debug("Generating main quality model section...");
    // Get Reliability global rating
    String reliability = measures.get("reliability_rating");
    // Get Security global rating
    String security = measures.get("security_rating");
    // Get Maintainability global rating
    String maintainability = measures.get("sqale_rating");
    // Draw reliability rating circle
    drawRatingCircle(stream, 101, 612, 25, reliability, fonts.getLightFont());
    // Draw security rating circle
    drawRatingCircle(stream, 295, 612, 25, security, fonts.getLightFont());
    // Draw maintainability rating circle
    drawRatingCircle(stream,486, 612, 25, maintainability, fonts.getLightFont());
    LOGGER.debug("Done!");
  }

  /**
   * Draws the overall counts, coverage, duplication and new-code values in the three columns. It
   * writes "0" defaults into the shared measures map for missing coverage, tests, new debt ratio,
   * new coverage and new duplication before drawing them. Parsing or drawing failures in the
   * coverage and duplication circles are logged and the section continues.
   */
  private void generateOverallSection(PDPageContentStream stream, Map<String, String> measures, Fonts fonts, Locale userLocale)
    throws IOException {
    PDFont bFont = fonts.getBoldFont();
    PDFont lFont = fonts.getLightFont();
    LOGGER.debug("Generating overall section...");
    LOGGER.debug("           ... drawing bugs ...");
    drawCenterText(stream, bFont, 24, measures.get("bugs"), 101, 570);
    LOGGER.debug("           ... drawing vulnerabilities ...");
    drawCenterText(stream, bFont, 24, measures.get("vulnerabilities"), 295, 570);
    LOGGER.debug("           ... drawing code smells ...");
    drawCenterText(stream, bFont, 24, measures.get("code_smells"), 486, 570);
    LOGGER.debug("           ... drawing security hotspots ...");
    drawCenterText(stream, bFont, 24, measures.get("security_hotspots"), 295, 525);
    LOGGER.debug("           ... drawing debt ratio ...");
    drawCenterText(stream, bFont, 24, measures.get("sqale_debt_ratio") + "%", 486, 525);
    // ===============================================
    measures.putIfAbsent("coverage", "0");
    try {
      // Parsing uses the user's locale, so a Spanish value "85,3" reads as 85.3. A value of NaN
      // skips the circle, but its text is still drawn.
      Double coverage = NumberFormat.getInstance(userLocale).parse(measures.get("coverage")).doubleValue();
      LOGGER.debug("           ... drawing coverage circle ... {}", coverage);
      if (!coverage.isNaN()) {
        drawCoverage(stream, 295, 275, 25,  coverage);
      }
    } catch (ParseException ex) {
      LOGGER.error("Error parsing coverage: {}", measures.get("coverage"), ex);
    } catch (Throwable ex) {
      // Catching Throwable keeps any drawing error in the circle from stopping the rest of the
      // page.
      LOGGER.error("Error drawing coverage circle: {}", ex.getMessage());
    }
    LOGGER.debug("           ... drawing coverage ... ");
    // The text is drawn whether or not the circle succeeded. With no coverage measure, the default
    // gives "0%".
    drawCenterText(stream, bFont, 24, measures.get("coverage") + "%", 295, 255);
    measures.putIfAbsent("tests", "0");
    drawCenterText(stream, bFont, 18, measures.get("tests"), 295, 190);
    // ===============================================
    try {
      // No default is added for duplicated_lines_density before it is parsed, unlike coverage.
      Double duplications = NumberFormat.getInstance(userLocale).parse(measures.get("duplicated_lines_density")).doubleValue();
      LOGGER.debug("           ... drawing duplicated rating circle ... {}", duplications);
      if (!duplications.isNaN()) {
        drawDuplicatedRatingCircle(stream, 486, 275, 25,  duplications);
      }
    } catch (ParseException ex) {
      LOGGER.error("Error parsing duplicated lines density: {}", measures.get("duplicated_lines_density"), ex);
    } catch (Throwable ex) {
      LOGGER.error("Error drawing duplicated rating circle: {}", ex.getMessage());
    }
    LOGGER.debug("           ... drawing duplicated density ... ");
    drawCenterText(stream, bFont, 24, measures.get("duplicated_lines_density") + "%", 486, 255);
    LOGGER.debug("           ... drawing duplicated blocks ... ");
    drawCenterText(stream, bFont, 18, measures.get("duplicated_blocks"), 486, 190);
    // ===============================================
    LOGGER.debug("           ... drawing new bugs ... ");
    // New-code values are drawn as they come from the map. Only some keys received defaults
    // earlier.
    drawCenterText(stream, bFont, 18, measures.get("new_bugs-period1"), 101, 430);
    LOGGER.debug("           ... drawing new vulnerabilities ... ");
    drawCenterText(stream, bFont, 18, measures.get("new_vulnerabilities-period1"), 295, 430);
    LOGGER.debug("           ... drawing new code smells ... ");
    drawCenterText(stream, bFont, 18, measures.get("new_code_smells-period1"), 486, 430);
    LOGGER.debug("           ... drawing new hotspots ... ");
    drawCenterText(stream, bFont, 18, measures.get("new_security_hotspots-period1"), 295, 395);
    LOGGER.debug("           ... drawing new debt ratio ... ");
    measures.putIfAbsent("new_sqale_debt_ratio-period1", "0");
    drawCenterText(stream, bFont, 18, measures.get("new_sqale_debt_ratio-period1"), 486, 395);
    // ===============================================
    LOGGER.debug("           ... drawing new maintainability rating ... ");
    // A missing new-code rating draws the null rating circle instead of a letter.
    String newMaintainabilityRating = measures.get("new_maintainability_rating-period1");
    if (newMaintainabilityRating != null) {
      drawRatingCircle(stream, 486, 447, 12, newMaintainabilityRating, lFont);
    } else {
      drawNullRatingCircle(stream, 486, 447, 12, lFont);
    }
    LOGGER.debug("           ... drawing new reliability rating ... ");
    String newReliabilityRating = measures.get("new_reliability_rating-period1");
    if (newReliabilityRating != null) {
      drawRatingCircle(stream, 101, 447, 12, newReliabilityRating, lFont);
    } else {
      drawNullRatingCircle(stream, 101, 447, 12, lFont);
    }
    LOGGER.debug("           ... drawing new security rating ... ");
    String newSecurityRating = measures.get("new_security_rating-period1");
    if (newSecurityRating != null) {
      drawRatingCircle(stream, 295, 447, 12, newSecurityRating, lFont);
    } else {
      drawNullRatingCircle(stream, 295, 447, 12, lFont);
    }
    LOGGER.debug("           ... drawing new coverage ... ");
    // The defaults are written before both values are drawn, so each shows "0" when the server
    // sent nothing.
    measures.putIfAbsent("new_coverage-period1", "0");
    LOGGER.debug("           ... drawing new duplication density ... ");
    measures.putIfAbsent("new_duplicated_lines_density-period1", "0");
    drawCenterText(stream, bFont, 18, measures.get("new_coverage-period1"), 295, 146);
    drawCenterText(stream, bFont, 18, measures.get("new_duplicated_lines_density-period1"), 486, 146);
    LOGGER.debug("Overall Section generated!");
  }

  /**
   * Fills a five-by-three grid of issue counts: rows from blocker at y 269 down to info at y 147,
   * about 30 points apart, and columns at x 68, 112 and about 157 for bugs, vulnerabilities and
   * code smells. Blocker and critical rows are bold, and all counts use the user's number format.
   */
  private void generateIssuesBySeveritySection(PDPageContentStream stream, SonarQubeIssuesBreakdown issuesBreakdown,
                                               Locale userLocale, Fonts fonts) {
    LOGGER.debug("Generating issues by severity section...");
    // Get total bugs blocker issues
    Long blockerBugs = issuesBreakdown.getTotalBlockerBugsIssues();
    // ===============================================
    // Get total vulnerabilities blocker issues
    Long blockerVulnerabilities = issuesBreakdown.getTotalBlockerVulnerabilitiesIssues();
    // ===============================================
    // Get total code smells blocker issues
    Long blockerCodeSmells = issuesBreakdown.getTotalBlockerCodeSmellsIssues();
    // ===============================================
    drawCenterText(stream, fonts.getBoldFont(), 10, FormatUtils.getNumber(userLocale).format(blockerBugs), 68, 269);
    drawCenterText(stream, fonts.getBoldFont(), 10, FormatUtils.getNumber(userLocale).format(blockerVulnerabilities), 112, 269);
    drawCenterText(stream, fonts.getBoldFont(), 10, FormatUtils.getNumber(userLocale).format(blockerCodeSmells), 158, 269);
    // ===============================================
    // Get total bugs critical issues
    Long criticalBugs = issuesBreakdown.getTotalCriticalBugsIssues();
    // ===============================================
    // Get total vulnerabilities critical issues
    Long criticalVulnerabilities = issuesBreakdown.getTotalCriticalVulnerabilitiesIssues();
    // ===============================================
    // Get total code smells critical issues
    Long criticalCodeSmells = issuesBreakdown.getTotalCriticalCodeSmellsIssues();
    // ===============================================
    drawCenterText(stream, fonts.getBoldFont(), 10, FormatUtils.getNumber(userLocale).format(criticalBugs), 68, 238);
    drawCenterText(stream, fonts.getBoldFont(), 10, FormatUtils.getNumber(userLocale).format(criticalVulnerabilities), 112, 238);
    drawCenterText(stream, fonts.getBoldFont(), 10, FormatUtils.getNumber(userLocale).format(criticalCodeSmells), 157, 238);
    // ===============================================
    // Get total bugs major issues
    Long majorBugs = issuesBreakdown.getTotalMajorBugsIssues();
    // ===============================================
    // Get total vulnerabilities major issues
    Long majorVulnerabilities = issuesBreakdown.getTotalMajorVulnerabilitiesIssues();
    // ===============================================
    // Get total code smells major issues
    Long majorCodeSmells = issuesBreakdown.getTotalMajorCodeSmellsIssues();
    // ===============================================
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(majorBugs), 68, 208);
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(majorVulnerabilities), 112, 208);
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(majorCodeSmells), 157, 208);
    // ===============================================
    // Get total bugs minor issues
    Long minorBugs = issuesBreakdown.getTotalMinorBugsIssues();
    // ===============================================
    // Get total vulnerabilities minor issues
    Long minorVulnerabilities = issuesBreakdown.getTotalMinorVulnerabilitiesIssues();
    // ===============================================
    // Get total code smells minor issues
    Long minorCodeSmells = issuesBreakdown.getTotalMinorCodeSmellsIssues();
    // ===============================================
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(minorBugs), 68, 177);
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(minorVulnerabilities), 112, 177);
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(minorCodeSmells), 157, 177);
    // ===============================================
    // Get total bugs info issues
    Long infoBugs = issuesBreakdown.getTotalInfoBugsIssues();
    // ===============================================
    // Get total vulnerabilities info issues
    Long infoVulnerabilities = issuesBreakdown.getTotalInfoVulnerabilitiesIssues();
    // ===============================================
    // Get total code smells info issues
    Long infoCodeSmells = issuesBreakdown.getTotalInfoCodeSmellsIssues();
    // ===============================================
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(infoBugs), 68, 147);
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(infoVulnerabilities), 112, 147);
    drawCenterText(stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(infoCodeSmells), 157, 147);
    // ===============================================
    LOGGER.debug("Issues by severity section generated.");
  }

  /**
   * Centres the footer image on x 297 at y 10 using the scaled size. A drawing failure is logged
   * and the page is still completed.
   */
  private void generateFooter(PDPageContentStream stream, PDImageXObject footer, int width, int height) {
    try {
      stream.drawImage(footer, 297F - width / 2F, 10, width, height);
    } catch (IOException ex) {
      LOGGER.error("Unable to draw image in PDF", ex);
    }
  }

  /**
   * The page number is centred at the bottom right of each page.
   */
  private void generatePageNumber(PDPageContentStream stream, PDFont font, int pageNumber) {
    drawCenterText(stream, font, 10, Integer.toString(pageNumber), 555, 33);
  }

  /**
   * Re-encodes any decoded image as PNG bytes and embeds it under the given name, returning an
   * object that can be drawn on any page of the document.
   */
  private PDImageXObject generatePDImage(PDDocument document, BufferedImage image, String filename)
          throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageIO.write(image, "PNG", baos);
    baos.flush();
    byte[] bytes = baos.toByteArray();
    baos.close();
    return PDImageXObject.createFromByteArray(document, bytes, filename);
  }

  /**
   * Paints white rectangles over the coverage block and/or the quality gate badge on the first
   * page. It is called last so the rectangles cover what was drawn there, and failures are only
   * logged.
   */
  private void disableSections(PDPageContentStream stream) {
    try {
      if (this.coverageSectionDisabled) {
        // Disable coverage section in first page
        drawRectangle(stream, 216, 62, 159, 264, Color.WHITE);
      }
      if (this.qualityGateSectionDisabled) {
        // Disable quality gate section in first page
        drawRectangle(stream, 453, 684, 114, 48, Color.WHITE);
      }
    } catch (IOException ex) {
      LOGGER.warn("Unable to disable sections: {}", ex.getMessage());
    }
  }

  /**
   * Counts how many of the five issue severity maps contain the rule. A rule in both the major and
   * minor maps returns true, and the hotspot maps are not consulted.
   */
  private boolean hasMultipleSeverities(String ruleKey) {
    int count = 0;
    if (this.blockerIssues.containsKey(ruleKey)) {
      count++;
    }
    if (this.criticalIssues.containsKey(ruleKey)) {
      count++;
    }
    if (this.majorIssues.containsKey(ruleKey)) {
      count++;
    }
    if (this.minorIssues.containsKey(ruleKey)) {
      count++;
    }
    if (this.infoIssues.containsKey(ruleKey)) {
      count++;
    }
    return (count > 1);
  }

  /**
   * Checks the maps from blocker down to info and returns the first match, so a rule present at
   * several severities reports its highest. An absent rule returns "none".
   */
  private String getActiveSeverityForIssue(String ruleKey) {
    if (this.blockerIssues.containsKey(ruleKey)) {
      return BLOCKER;
    } else if (this.criticalIssues.containsKey(ruleKey)) {
      return CRITICAL;
    } else if (this.majorIssues.containsKey(ruleKey)) {
      return MAJOR;
    } else if (this.minorIssues.containsKey(ruleKey)) {
      return MINOR;
    } else if (this.infoIssues.containsKey(ruleKey)) {
      return INFO;
    } else {
      return "none";
    }
  }

  /**
   * Checks the hotspot maps from blocker down to info. If none contains the rule, it falls back to
   * the rule's default severity from the server. If that lookup fails, "none" is kept and the
   * error is logged.
   */
  private String getActiveSeverityForHotSpot(String ruleKey) {
    String severity = "none";
    if (this.blockerHotspots.containsKey(ruleKey)) {
      severity = BLOCKER;
    } else if (this.criticalHotspots.containsKey(ruleKey)) {
      severity = CRITICAL;
    } else if (this.majorHotspots.containsKey(ruleKey)) {
      severity = MAJOR;
    } else if (this.minorHotspots.containsKey(ruleKey)) {
      severity = MINOR;
    } else if (this.infoHotspots.containsKey(ruleKey)) {
      severity = INFO;
    } else {
      try {
        severity = this.sonarQubeRuleManager.getRule(ruleKey).getSeverity();
      } catch(SonarQubeException ex) {
        LOGGER.error("Error getting hotspot rule severity for {}", ruleKey, ex);
      }
      LOGGER.warn("No severity found for hostpot rule {} ... setting default rule severity {}",
              ruleKey, severity);
    }
    LOGGER.debug("Severity for hotspot rule {} is {}", ruleKey, severity);
    return severity;
  }

  /**
   * Returns the rule's lower-cased type name from the server, for example "code_smell", or "none"
   * when the lookup fails.
   */
  private String getRuleType(String ruleKey) {
    String result = "none";
    try {
      result = this.sonarQubeRuleManager.getRule(ruleKey).getType().name().toLowerCase();
    } catch (SonarQubeException ex) {
      LOGGER.warn("Unable to get rule type from rule {}", ruleKey, ex);
    }
    return result;
  }

}
