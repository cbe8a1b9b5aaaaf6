/*
 * Runs the command-line entry point in the same JVM and checks what it prints. It covers the help
 * text for empty, help-flag and unknown commands, the merged local configuration printed as JSON,
 * and the errors for a bad configuration path or log level. Each run swaps System.out and
 * System.err for in-memory buffers, stops the entry point from ending the process, and restores
 * both streams even if it throws. After each test the agent singleton is reset and the root logger
 * is put back to INFO, because runs change both.
 */
package net.garsator.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.garsator.agent.controller.AgentControllerApp;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GarsatorAgentAppTest {

    /**
     * Every help case is matched only as a prefix of the output, so text after this sentence can
     * change freely.
     */
    private static final String HELP = "Questo è il testo di help di Garsator";

    @TempDir
    Path dir;

    /**
     * Standard error of the most recent run only; each call overwrites it, so checks on it must
     * come straight after the run they are about.
     */
    private String errors;

    private String run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
        try {
            // Set before every call so that a command which would exit leaves the test JVM
            // running.
            GarsatorAgentApp.disableSystemExit = true;
            GarsatorAgentApp.runCommandAgent(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        errors = errBytes.toString(StandardCharsets.UTF_8);
        return outBytes.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void stopAgent() throws Exception {
        // The singleton keeps the configuration it was built from, so each test must start from a
        // fresh one.
        AgentControllerApp.resetSingleTon();
        // Undoes a level set with -l or --loglevel, such as FINE in the last test.
        Logger.getLogger("").setLevel(Level.INFO);
    }

    @Test
    void helpWithoutArgumentsHelpFlagsAndUnknownCommand() {
        // "daemon -h" shows that a help flag after a command still prints help, and "nope" stands
        // for an unknown command.
        for (String[] args : new String[][] { {}, { "help" }, { "-h" }, { "--help" }, { "daemon", "-h" }, { "nope" } }) {
            assertTrue(run(args).startsWith(HELP), String.join(" ", args));
        }
    }

    @Test
    void printLocalConfShowsDefaultsThenFileValues() throws Exception {
        // An empty JSON object overrides nothing, so this first print shows only the built-in
        // defaults.
        Path empty = Files.writeString(dir.resolve("empty.json"), "{}");
        JSONObject defaults = new JSONObject(run("print-local-conf", "-c", empty.toString()));
        // The default serial name is either lowercase hex byte pairs joined by hyphens, such as
        // 0a-1b-2c, or the fixed placeholder.
        assertTrue(defaults.getString("serial-name").matches("([0-9a-f]{2}-)+[0-9a-f]{2}|xxx-xxx-xxx-xxx"));
        assertEquals(3600, defaults.getInt("validity-days-in-certificate"));
        assertEquals("./garsator-data", defaults.getString("data-directory"));

        Path file = Files.writeString(dir.resolve("local.json"),
                "{\"serial-name\":\"dev-1\",\"data-directory\":\"~/gd\",\"validity-days-in-certificate\":30}");
        // Without this reset the second run would reuse the agent built from empty.json.
        AgentControllerApp.resetSingleTon();
        JSONObject conf = new JSONObject(run("print-local-conf", "-c", file.toString()));
        assertEquals("dev-1", conf.getString("serial-name"));
        // A leading "~" is expanded to the user's home directory: "~/gd" becomes user.home +
        // "/gd".
        assertEquals(System.getProperty("user.home") + "/gd", conf.getString("data-directory"));
        assertEquals(30, conf.getInt("validity-days-in-certificate"));
        // The file sets no registration-provider, yet the default one contains the serial name, so
        // the default is built from "dev-1".
        assertTrue(conf.getString("registration-provider").contains("/config/dev-1,"));
    }

    @Test
    void badConfigurationAndLogLevelAreReportedWithOptionalStackTrace() {
        assertTrue(run("help", "-c", dir.resolve("missing.json").toString())
                .startsWith("problem opening configuration [" + dir.resolve("missing.json")));
        // A -c/--configuration flag with no value fails with the same prefix as a missing file.
        assertTrue(run("help", "--configuration").startsWith("problem opening configuration ["));
        assertTrue(run("help", "-l", "NOPE").startsWith("problem with log level setting [Bad level \"NOPE\"]"));
        // The regex removes java.util.logging console lines, meaning date header lines and WARNING
        // lines; with those gone, standard error must be empty, so no stack trace is printed
        // without -s.
        assertEquals("", errors.replaceAll("(?m)^(\\w{3} \\d+, .*|WARNING: .*)\n", ""));
        // Adding -s makes the same failure also print its stack trace to standard error.
        run("help", "-l", "NOPE", "-s");
        assertTrue(errors.contains("java.lang.IllegalArgumentException: Bad level"));
        run("help", "--loglevel", "FINE");
        // A valid level is applied to the root logger; stopAgent resets it afterwards.
        assertEquals(Level.FINE, Logger.getLogger("").getLevel());
    }
}
