/*
 * Command-line entry point that builds a report for a SonarCloud project. `main` merges an
 * optional properties file with `-D` system properties and checks the license. It then validates
 * the project key and chooses the report type, locale and message bundle. Type 3 is delegated to
 * `XlsxReport`; the other types go to `generatePdf`, which drives a `ReportEngine` and saves the
 * PDF. Each failure ends the process with -1. The static `checker` and `i18n` are set in `main`
 * before the helpers that read them run.
 */
package com.zalrolin.sonar.plugins.report;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;
import com.zalrolin.sonar.plugins.report.xlsx.XlsxReport;

import es.lornelio.exceptions.SonarQubeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.WsClient;

public class CommandLine {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommandLine.class);
	/**
	 * This is read only as a system property (`-Dconfig.file`) and is never copied into the
	 * configuration.
	 */
	private static final String REPORT_CONFIGURATION_PROPERTY = "config.file";
	private static final String SONARQUBE_LICENSE_FILE_PROPERTY = "license.file";

	// REQUIRED PROPERTIES
	private static final String SONARQUBE_TOKEN_PROPERTY= "sonar.token";
	private static final String SONARQUBE_PROJECT_PROPERTY= "sonar.projectKey";
	private static final String REPORT_TYPE_PROPERTY= "report.type";

	private static final String SONARQUBE_BRANCH_PROPERTY= "sonar.branch";
	private static final String SONARQUBE_ORGANIZATION_PROPERTY= "sonar.organizationKey";
	private static final String USER_LOCALE_PROPERTY = "user.locale";
	private static final String DISABLE_QUALITYGATE_PROPERTY = "disable.qualitygate";
	private static final String DISABLE_COVERAGE_PROPERTY = "disable.coverage";
	private static final String FOOTER_LOGO_URL = "footer.url";
	private static final String OUTPUT_FILENAME_PROPERTY = "output";

	/**
	 * The array index is the numeric `report.type` value, so index 3 is the Excel report.
	 */
	private static final String[] REPORT_TYPE_DESCRIPTION = { "executive-summary", //
			"issues-breakdown-summary", //
			"issues-breakdown-full", //
			"excel-report" };

	/**
	 * These are keys in the `i18n` resource bundle, not configuration properties. Their values are
	 * classpath paths of the localized PDF templates.
	 */
	private static final String TEMPLATE_SUMMARY_FILE_PROPERTY = "template.summary.file";
	private static final String TEMPLATE_ISSUES_FILE_PROPERTY = "template.issues.file";
	private static final String DEFAULT_TEMPLATE_PDF = "/static/templates/default-template.pdf";

	/**
	 * `checker` is assigned in `main` before `printLicenseInformation` reads it. `i18n` is loaded
	 * before `generatePdf` uses it.
	 */
	private static ZalrolinLicenseChecker checker;
	private static ResourceBundle i18n;

	public static void main(String[] args) {
		printCommandLineHeader();
		// Real settings arrive as `-D` system properties, not program arguments. One argument
		// prints help; two or more print a usage hint; zero arguments proceed.
		if (args.length == 1) {
			printCommandLineHelp();
			return;
		} else if (args.length > 1) {
			printCommandSuggestion(args);
			return;
		}
		// `loadConfiguration` ends the process when neither the file nor the command line provided
		// anything.
		Properties configuration = loadConfiguration();

		// load license
		String licenseFilePath = configuration.getProperty(SONARQUBE_LICENSE_FILE_PROPERTY);

		// Without a license file the checker receives an empty string.
		String licenseFileData = "";
		if (licenseFilePath != null) {
			licenseFileData = loadLicenseFile(licenseFilePath);
		} else {
			LOGGER.warn("license.file property is empty. Using trial version.");
		}

		// Get sonar.token property
		String sonarToken = configuration.getProperty(SONARQUBE_TOKEN_PROPERTY);
		// A blank token is normalised to an empty string rather than null before it reaches the
		// license checker and the web client.
		if (sonarToken == null || "".equals(sonarToken.trim())) {
			LOGGER.warn("sonar.token property is empty. Using anonymous access to SonarCloud.");
			sonarToken = "";
		}

		// Get sonarcloud organization
		String sonarOrganization = configuration.getProperty(SONARQUBE_ORGANIZATION_PROPERTY);
		if (sonarOrganization == null || "".equals(sonarOrganization.trim())) {
			LOGGER.warn("sonar.organizationKey property is empty. Report generation may fail!");
			sonarOrganization = "";
		}

		// The organization key is passed to the checker, which reports it back as the licensed
		// server id.
		checker = new ZalrolinLicenseChecker("zalrolinReportCloud", licenseFileData, sonarOrganization);
		printLicenseInformation();

		// An evaluation license only logs the remaining days and continues. Any other license must
		// be valid, or the process exits.
		if (checker.isEvaluationLicense()) {
			Long evaluationDays = checker.getEvaluationDays();
			LOGGER.info("");
			LOGGER.info(
					"You are using a trial version ( {} days left ).  This trial version will expire soon. Please, consider purchasing the full version at www.reportvendor.example",
					evaluationDays);
		} else if (!checker.isValidLicense()) {
			LOGGER.info("");
			LOGGER.info("License is not valid. Contact us at www.reportvendor.example / mailto:support@reportvendor.example");
			LOGGER.info("");
			System.exit(-1);
		}

		// The client is built from the token alone; project key, branch and the other options are
		// passed to the report builders separately.
		WsClient client = ReportUtils.getWsClient(sonarToken);

		String sonarCloudProjectKey = configuration.getProperty(SONARQUBE_PROJECT_PROPERTY);
		if (sonarCloudProjectKey == null || "".equals(sonarCloudProjectKey.trim())) {
			LOGGER.error("SonarCloud project key is empty. "
					+ "You must provide a project key to generate reports. Please, provide the project key using the "
					+ "'sonar.projectKey'  property through command line or config file");
			LOGGER.error("");
			System.exit(-1);
		}
		LOGGER.info("");
		LOGGER.info("------------< Generating SonarCloud Report >--------------");
		LOGGER.info("Project Key:     {}", sonarCloudProjectKey);

		// Missing report.type defaults to 0; a non-numeric value throws NumberFormatException.
		// Values below 0 or above 3 fall back to 0.
		Integer reportType = Integer.parseInt(configuration.getProperty(REPORT_TYPE_PROPERTY, "0"));
		// The upper bound comes from the description array's length, so adding a name there widens
		// the accepted range.
		if (reportType < 0 || reportType > REPORT_TYPE_DESCRIPTION.length - 1) {
			LOGGER.info("Report type {} is not available. Using default type", reportType);
			reportType = 0;
		}

		LOGGER.info("Report Type:     {} ({}) ", reportType, REPORT_TYPE_DESCRIPTION[reportType]);
		LOGGER.info("");

		String branch = configuration.getProperty(SONARQUBE_BRANCH_PROPERTY);
		// Branch is passed on to the report builders even when it is null or empty; the log text
		// says those builders fall back to the main branch.
		if (branch != null && !"".equals(branch)) {
			LOGGER.info("Branch:               {}                    (if it does not exists it will be retrieved from main branch)", branch);
		} else {
			LOGGER.info("No branch selected. Data will be retrieved from main branch.");
		}

		// `Boolean.parseBoolean` yields true only for "true" in any case, so "yes" or "1" leave
		// the section enabled.
		Boolean disableQualityGate = Boolean.parseBoolean(configuration.getProperty(DISABLE_QUALITYGATE_PROPERTY, "false"));
		LOGGER.info("Disable quality gate: {} ", disableQualityGate);

		Boolean disableCoverage = Boolean.parseBoolean(configuration.getProperty(DISABLE_COVERAGE_PROPERTY, "false"));
		LOGGER.info("Disable coverage:     {} ", disableCoverage);

		String footerUrl = configuration.getProperty(FOOTER_LOGO_URL);
		LOGGER.info("");
		// An empty footer URL is passed on, and the log text says it selects the default logo.
		if (footerUrl != null && !"".equals(footerUrl)) {
			LOGGER.info("Footer Logo URL: {}", footerUrl);
		} else {
			LOGGER.info("No footer URL found. Default logo will be used");
			footerUrl = "";
		}
		LOGGER.info("");

		String userLocale = configuration.getProperty(USER_LOCALE_PROPERTY);
		// The JVM default is captured here, before `Locale.setDefault` changes it below.
		Locale locale = Locale.getDefault();

		// Any value other than "es" or "en" silently keeps the JVM default.
		if (userLocale == null) {
			LOGGER.info("User locale is null. Using default: {}", locale.getDisplayName());
		} else if (userLocale.equals("es")) {
			locale = new Locale("es", "ES");
		} else if (userLocale.equals("en")) {
			locale = new Locale("en", "UK");
		}

		// `ResourceBundle.getBundle` falls back to the default locale when no bundle matches the
		// requested one. Setting English here makes that fallback English rather than the
		// machine's language.
		Locale.setDefault(Locale.ENGLISH);
		i18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale);
		LOGGER.info("User locale: {} {}", locale.getLanguage(), locale.getCountry());

		// May be null; `generatePdf` then derives a file name from the project key and report
		// type.
		String outputFile = configuration.getProperty(OUTPUT_FILENAME_PROPERTY);

		// A second check: an evaluation license reaches this point too, and it still has to report
		// valid to produce a report.
		if (checker.isValidLicense()) {
			try {
				// The Excel path receives the raw token instead of the `WsClient`. It does not get
				// the quality-gate, coverage or footer options, matching the help text that marks
				// these as PDF-only.
				if (reportType == 3) {
					LOGGER.info("");
					LOGGER.info("Generating Excel...");
					XlsxReport.generateXlsx(sonarCloudProjectKey, branch, sonarToken, locale, outputFile,
							checker.isEvaluationLicense());
				} else {
					generatePdf(reportType, sonarCloudProjectKey, branch, locale, disableQualityGate, disableCoverage, footerUrl,
							client, outputFile);
				}
			} catch (SonarQubeException error) {
				LOGGER.error("Error generating PDF: {}", error.getMessage(), error);
				System.exit(-1);
			}
		} else {
			LOGGER.error("License is not valid: {}", checker.getLicenseStatus());
			LOGGER.error("Unable to generate reports.");
			System.exit(-1);
		}
		// A report that could not be generated has ended the process with -1 above.
		System.exit(0);
	}

	private static void generatePdf(Integer reportType, String sonarCloudProjectKey, String branch, Locale locale, boolean disableQualityGate,
			boolean disableCoverage, String footerUrl, WsClient client, String outputFile) throws SonarQubeException {
		// Both template paths depend on the bundle's locale. A missing key throws
		// `MissingResourceException`, which is not caught here.
		String summaryPath = i18n.getString(TEMPLATE_SUMMARY_FILE_PROPERTY);
		String issuesPath = i18n.getString(TEMPLATE_ISSUES_FILE_PROPERTY);

		// Try-with-resources closes all three documents after the report is saved or an error
		// occurs.
		try (PDDocument summaryDocument = PDDocument.load(CommandLine.class.getResourceAsStream(summaryPath)); //
				PDDocument issuesDocument = PDDocument.load(CommandLine.class.getResourceAsStream(issuesPath)); //
				PDDocument templateDocument = PDDocument.load(CommandLine.class.getResourceAsStream(DEFAULT_TEMPLATE_PDF))) {
			// The evaluation flag doubles as the switch for including ads in the report.
			boolean includeAds = checker.isEvaluationLicense();
			Instant start = Instant.now();

			ReportEngine engine = new ReportEngine(templateDocument, //
					summaryDocument, //
					issuesDocument, //
					sonarCloudProjectKey, //
					branch, //
					locale, //
					disableQualityGate, //
					disableCoverage, //
					footerUrl, //
					client, //
					includeAds);

			LOGGER.info("");
			LOGGER.info("Generating PDF...");
			// Type 1 gives the issues summary and type 2 the full breakdown. Type 0 falls to
			// `default`, and type 3 never reaches this switch.
			switch (reportType) {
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

			// Milliseconds are converted to seconds with a fraction, e.g. 2500 ms logs as 2.5.
			Double elapsed = Duration.between(start, Instant.now()).toMillis() / 1000.0;
			LOGGER.info("PDF {} generated for {} ( Total elapsed time: {} s )", REPORT_TYPE_DESCRIPTION[reportType],
					sonarCloudProjectKey, elapsed);
			// Colons in the key become dashes. For example, key "org:app" with type 1 gives
			// "org-app-issues-breakdown-summary.pdf", relative to the working directory.
			String path = sonarCloudProjectKey.replace(':', '-') + "-" + REPORT_TYPE_DESCRIPTION[reportType] + ".pdf";
			if (outputFile != null) {
				path = outputFile;
			}
			// The report is written from `templateDocument`, the first document handed to the
			// engine, not from the summary or issues documents.
			templateDocument.save(path);
			LOGGER.info("Output file: {}", path);
			LOGGER.info("");
		} catch (IOException ioError) {
			// An I/O failure in loading the templates, building the report or saving it ends the
			// process with -1.
			LOGGER.error("Unable to generate PDF", ioError);
			System.exit(-1);
		}
	}

	private static void printCommandLineHeader() {
		String version = ReportUtils.getVersion();
		LOGGER.info("");
		LOGGER.info("reportvendor Report for SonarCloud ({}). Copyright (C) 2021 reportvendor. All rights reserved. www.reportvendor.example", version);
		LOGGER.info("Documentation available at https://www.reportvendor.example/sonarcloud-report");
		LOGGER.info("");
	}

	/**
	 * Prints the first two arguments, first after `-jar` and then before it, to suggest that they
	 * were meant as JVM `-D` options.
	 */
	private static void printCommandSuggestion(String[] args) {
		LOGGER.info("Found wrong additional arguments:");
		LOGGER.info("");
		LOGGER.info("      java -jar reportvendor-sonarcloud-report-1.0.1.jar {} {} ...", args[0], args[1]);
		LOGGER.info("");
		LOGGER.info("Are you sure? Maybe you should try with: ");
		LOGGER.info("");
		LOGGER.info("      java {} {} ... -jar reportvendor-sonarcloud-report-1.0.1.jar ", args[0], args[1]);
		LOGGER.info("");
	}

	private static void printCommandLineHelp() {
		LOGGER.info("reportvendor Report for SonarCloud. Command Line usage:");
		LOGGER.info("");
		LOGGER.info(
				"java -Dconfig.file=PATH_TO_CONFIG_FILE -Dlicense.file=PATH_TO_LICENSE_FILE ... -jar sonarcloud-report-cli.jar");
		LOGGER.info("");
		LOGGER.info("          config.file = path to properties file including all the parameters required to generate the reports. ");
		LOGGER.info("                        This is optional. You can set all the properties through command line args using -DpropertyName=propertyValue");
		LOGGER.info("                        Note that if you use a config file and command line arguments, arguments will override config file");
		LOGGER.info("");
		LOGGER.info("         license.file = path to file with your license key provided by reportvendor.");
		LOGGER.info("                        By default a 14 days trial version will be used if license file is not provided");
		LOGGER.info("");
		LOGGER.info("Mandatory properties:");
		LOGGER.info("");
		LOGGER.info("           sonar.token = your user security token to authenticate against SonarCloud.");
		LOGGER.info("                         It is recommended to generate a new token for this app.");
		LOGGER.info("      sonar.projectKey = the project key from SonarQube. You can find it in SonarQube project information");
		LOGGER.info(" sonar.organizationKey = the SonarCloud organization the project belongs to");
		LOGGER.info("           report.type = 0 (executive summary) Default value");
		LOGGER.info("                         1 (issues summary) ");
		LOGGER.info("                         2 (full issues breakdown)");
		LOGGER.info("                         3 (excel report)");
		LOGGER.info("");
		LOGGER.info("Optional properties:");
		LOGGER.info("");
		LOGGER.info("          sonar.branch = the branch where we will get the information for the report (default is main branch)");
		LOGGER.info(" * disable.qualitygate = If you enable this option the quality gate status won't be displayed (default is false)");
		LOGGER.info("    * disable.coverage = If you enable this option the coverage section in the summary page won't be displayed (default is false)");
		LOGGER.info("          * footer.url = URL of the image to display centered in footer (PNG or JPG format are supported)");
		LOGGER.info("                         If image height is bigger than 25px it will be resized. ");
		LOGGER.info("           user.locale = Locale to use for generated PDF or Excel file. Options are English (user.locale=en) or Spanish (user.locale=es)");
		LOGGER.info("                output = File name for the generated report");
		LOGGER.info("");
		LOGGER.info("* Properties only supported on PDF report");
		LOGGER.info("");
		LOGGER.info("More information at https://www.reportvendor.example/sonarcloud-report#usage ");
		LOGGER.info("");
	}

	private static void printLicenseInformation() {
		LOGGER.info("");
		LOGGER.info("-----------------< License Information >------------------");
		// Reads the static `checker`, so this must run after `main` has constructed it.
		String status = checker.getLicenseStatus().name();
		String customerCompany = checker.getDownloadInfo().getCustomerCompany();
		LOGGER.info("Status:                            {}", status);
		LOGGER.info("Company:                           {}", customerCompany);
		// "-" is shown when the license names no organization.
		String serverId = checker.getLicensedServerId() == null ? "-" : checker.getLicensedServerId();
		LOGGER.info("Licensed SonarCloud Organization:  {}", serverId);
		LOGGER.info("Expiration Date:                   {}", ReportUtils.getExpirationDateFromRemainingDays(checker.getUseRemainingDays()));
		LOGGER.info("Remaining Days:                    {}", checker.getUseRemainingDays());
	}

	private static void printConfiguration(Properties configuration) {
		// The token's value is masked, and an empty token is not listed at all. Every other
		// property is printed verbatim.
		Set<String> properties = configuration.stringPropertyNames();
		// When reached from `loadConfiguration` the configuration is non-empty, because an empty
		// one has already ended the process.
		if (!configuration.isEmpty()) {
			LOGGER.info("---------------< Configuration properties >---------------");
			LOGGER.info("java.version = {}", System.getProperty("java.version"));
		}
		for (String property : properties) {
			if (property.equals(SONARQUBE_TOKEN_PROPERTY)) {
				if (!configuration.getProperty(property).isEmpty()) {
					LOGGER.info("{} = ******** (value is hidden for security reasons)", property);
				}
			} else {
				LOGGER.info("{} = {}", property, configuration.getProperty(property));
			}
		}

	}

	private static String loadLicenseFile(String licenseFilePath) {
		String data = "";
		try (Scanner scanner = new Scanner(new File(licenseFilePath))) {
			// The `\Z` delimiter matches only at the end of input, so `next()` returns the whole
			// file as one token.
			data = scanner.useDelimiter("\\Z").next();
		} catch (FileNotFoundException notFoundError) {
			LOGGER.error("License file not found: {}", notFoundError.getMessage(), notFoundError);
			// After a missing file the process ends, so the return below is reached only after a
			// read.
			System.exit(-1);
		}
		return data;
	}

	private static Properties loadConfiguration() {
		Properties configuration = new Properties();
		String configurationFilePath = System.getProperty(REPORT_CONFIGURATION_PROPERTY);
		// A missing or unreadable file is only logged; loading continues with command-line values
		// alone.
		if (configurationFilePath != null) {
			try (FileInputStream fis = new FileInputStream(configurationFilePath)) {
				LOGGER.info("Reading configuration file: {}", configurationFilePath);
				configuration.load(fis);
			} catch (FileNotFoundException notFoundError) {
				LOGGER.warn("Configuration file not found: {}", notFoundError.getMessage());
			} catch (IOException ioError) {
				LOGGER.warn("IOException when loading configuration file: {}", ioError.getMessage());
			}
		}
		// Now get the custom values from command line
		LOGGER.info("Loading properties from command line (-Dname=value)... if found, it will override configuration file properties");

		// Each known property given with `-D` overwrites the file's value. System properties not
		// listed here are not copied into the configuration.
		if (System.getProperty(SONARQUBE_LICENSE_FILE_PROPERTY) != null) {
			configuration.put(SONARQUBE_LICENSE_FILE_PROPERTY, System.getProperty(SONARQUBE_LICENSE_FILE_PROPERTY));
		}
		if (System.getProperty(SONARQUBE_TOKEN_PROPERTY) != null) {
			configuration.put(SONARQUBE_TOKEN_PROPERTY, System.getProperty(SONARQUBE_TOKEN_PROPERTY));
		}
		if (System.getProperty(SONARQUBE_ORGANIZATION_PROPERTY) != null) {
			configuration.put(SONARQUBE_ORGANIZATION_PROPERTY, System.getProperty(SONARQUBE_ORGANIZATION_PROPERTY));
		}
		if (System.getProperty(SONARQUBE_PROJECT_PROPERTY) != null) {
			configuration.put(SONARQUBE_PROJECT_PROPERTY, System.getProperty(SONARQUBE_PROJECT_PROPERTY));
		}
		if (System.getProperty(REPORT_TYPE_PROPERTY) != null) {
			configuration.put(REPORT_TYPE_PROPERTY, System.getProperty(REPORT_TYPE_PROPERTY));
		}
		if (System.getProperty(SONARQUBE_BRANCH_PROPERTY) != null) {
			configuration.put(SONARQUBE_BRANCH_PROPERTY, System.getProperty(SONARQUBE_BRANCH_PROPERTY));
		}
		if (System.getProperty(DISABLE_QUALITYGATE_PROPERTY) != null) {
			configuration.put(DISABLE_QUALITYGATE_PROPERTY, System.getProperty(DISABLE_QUALITYGATE_PROPERTY));
		}
		if (System.getProperty(DISABLE_COVERAGE_PROPERTY) != null) {
			configuration.put(DISABLE_COVERAGE_PROPERTY, System.getProperty(DISABLE_COVERAGE_PROPERTY));
		}
		if (System.getProperty(FOOTER_LOGO_URL) != null) {
			configuration.put(FOOTER_LOGO_URL, System.getProperty(FOOTER_LOGO_URL));
		}
		if (System.getProperty(USER_LOCALE_PROPERTY) != null) {
			configuration.put(USER_LOCALE_PROPERTY, System.getProperty(USER_LOCALE_PROPERTY));
		}
		if (System.getProperty(OUTPUT_FILENAME_PROPERTY) != null) {
			configuration.put(OUTPUT_FILENAME_PROPERTY, System.getProperty(OUTPUT_FILENAME_PROPERTY));
		}
		// Empty means neither source supplied any property, so help is printed and the process
		// exits with -1.
		if (configuration.isEmpty()) {
			LOGGER.error("No configuration found.");
			LOGGER.info("");
			printCommandLineHelp();
			System.exit(-1);
		} else {
			LOGGER.info("Configuration loaded.");
		}
		LOGGER.info("");
		printConfiguration(configuration);
		return configuration;
	}
}
