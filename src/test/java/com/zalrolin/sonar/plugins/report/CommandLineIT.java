/*
 * Each test calls run, which starts the packaged jar in a fresh temporary directory and stores its
 * merged console text and exit code in two fields; the assertions then read those fields. The
 * tests cover the help banner, the hint for wrongly given arguments, a run with no configuration,
 * a configuration file whose values are overridden by -D properties with the token masked, and two
 * licence failures that must stop the run with status 255.
 */
package com.zalrolin.sonar.plugins.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar in a child JVM, as its users do, since CommandLine ends with System.exit.
 */
class CommandLineIT {

    /**
     * Relative to the working directory of the test JVM, so the jar must already be packaged
     * there; run turns it into an absolute path because the child process runs in dir.
     */
    private static final String JAR = "target/zalrolin-sonarcloud-report-1.0.1.jar";

    @TempDir
    Path dir;

    private int exitCode;
    private String output;

    private void run(List<String> properties, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        // Uses the java binary of the JVM that runs the tests, so the child gets the same runtime.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // JVM properties are placed before -jar so the child reads them as system properties; args
        // come after the jar and reach its main method.
        command.addAll(properties);
        command.add("-jar");
        command.add(Path.of(JAR).toAbsolutePath().toString());
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout so output holds both streams, and the child starts in the
        // temporary directory, so any file it writes there is removed after the test.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // output pipe; this returns once the child closes its output.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child has not ended within 60 seconds the assertion fails here, before exitValue,
        // which would throw for a process that is still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
    }

    @Test
    void oneArgumentPrintsHeaderAndHelp() throws Exception {
        run(List.of(), "help");
        assertEquals(0, exitCode);
        assertTrue(output.contains("Report for SonarCloud (1.0.1)"), output);
        assertTrue(output.contains("Command Line usage"), output);
    }

    @Test
    void twoArgumentsPrintSuggestion() throws Exception {
        // Two -D values passed as program arguments instead of JVM properties: the jar prints a
        // suggestion and still exits with 0.
        run(List.of(), "-Dsonar.projectKey=a", "-Dreport.type=1");
        assertEquals(0, exitCode);
        assertTrue(output.contains("Found wrong additional arguments"), output);
        assertTrue(output.contains("Maybe you should try with"), output);
    }

    @Test
    void noConfigurationPrintsHelpAndFails() throws Exception {
        run(List.of());
        // 255 is the failure status these tests expect whenever the run must stop.
        assertEquals(255, exitCode);
        assertTrue(output.contains("No configuration found."), output);
        assertTrue(output.contains("Command Line usage"), output);
    }

    @Test
    void configurationFileIsOverriddenByPropertiesAndHidesToken() throws Exception {
        Path config = dir.resolve("report.properties");
        Files.writeString(config, "sonar.projectKey=acme:webshop\nreport.type=1\nsonar.token=s3cr3t\n");
        // The file sets report.type=1 and the -D property sets 2; the check on "report.type = 2"
        // shows that the property wins.
        run(List.of("-Dconfig.file=" + config, "-Dreport.type=2"));
        assertTrue(output.contains("sonar.projectKey = acme:webshop"), output);
        assertTrue(output.contains("report.type = 2"), output);
        // The token is printed only as asterisks, and the raw value must appear nowhere in the
        // output.
        assertTrue(output.contains("sonar.token = ********"), output);
        assertFalse(output.contains("s3cr3t"), output);
    }

    @Test
    void licenceIsRefused() throws Exception {
        // A URL on port 1 of the local machine, so a run that got as far as contacting the server
        // would fail; the test checks that it stops at the licence and never starts generating.
        run(List.of("-Dsonar.projectKey=acme:webshop", "-Dsonar.url=http://localhost:1"));
        assertEquals(255, exitCode);
        assertTrue(output.contains("License Information"), output);
        assertTrue(output.contains("License is not valid"), output);
        assertFalse(output.contains("Generating SonarCloud Report"), output);
    }

    @Test
    void missingLicenceFileEndsTheRun() throws Exception {
        // This file is never created in the temporary directory, so the run must end before any
        // licence details are printed.
        run(List.of("-Dsonar.projectKey=acme:webshop", "-Dlicense.file=" + dir.resolve("none.lic")));
        assertEquals(255, exitCode);
        assertTrue(output.contains("License file not found"), output);
        assertFalse(output.contains("License Information"), output);
    }
}
