/*
 * Runs the mod end to end without a real game: the mod's and the stub game's classes are defined
 * anew in each launch's class loader, so the test reaches them only by reflection, never through
 * its own copies. launch puts a config file in place before the mod is constructed, clientLog
 * feeds protocol lines to the stub client with file logging on, and assertLogged looks for
 * expected lines in what came out. All launches share one JVM, so Mixin's configs come from
 * whichever launch is first.
 */
package com.norbedex.crossmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test launches the mod through the stand-in host in a fresh game directory, with the mixins applied.
 */
class CrossModTest {
    /**
     * The file the mod writes when none exists; it is compared as parsed JSON, so key order and
     * spacing in the saved file don't matter.
     */
    private static final String DEFAULTS = "{\"debugPackets\": false, \"debugBundleDelimiter\": false,"
            + " \"maxDebugBytes\": 256, \"logToFile\": false, \"logFilePath\": \"crossmod-debug.log\"}";

    /**
     * A new empty folder for each test; subfolders give launches that must not share a config a
     * folder of their own.
     */
    @TempDir
    Path gameDir;

    /**
     * Writes the config file first when json is given.
     */
    static ClassLoader launch(Path gameDir, String json, String... mixinConfigs) throws Exception {
        // null leaves the folder as a first launch finds it; any other string, even a broken or
        // empty one, is written exactly as given.
        if (json != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/crossmod-common.json"), json);
        }
        // Configs given after the first launch in this JVM have no effect, since StandInHost boots
        // Mixin only once.
        return StandInHost.launch(gameDir, mixinConfigs.length > 0 ? mixinConfigs : new String[] {"crossmod.mixins.json"});
    }

    /**
     * Launches with logToFile on, hands each line to the game client, and returns the log file.
     */
    static String clientLog(Path gameDir, boolean debug, String[] mixinConfigs, String... lines) throws Exception {
        // An absolute path, so the result doesn't depend on the working directory that a relative
        // path would be resolved against.
        Path logFile = gameDir.resolve("debug.log");
        ClassLoader loader = launch(gameDir, String.format("{\"debugBundleDelimiter\": %s, \"logToFile\": true,"
                + " \"logFilePath\": \"%s\"}", debug, logFile), mixinConfigs);
        for (String line : lines) {
            // Main comes from the launch's loader, so handle runs against the transformed classes;
            // its returned text is dropped, and only the log file is checked.
            invoke(loader.loadClass("net.minecraft.client.main.Main"), "handle", line);
        }
        // A log file that was never created reads as empty, which the check with debugging off
        // relies on.
        return Files.exists(logFile) ? Files.readString(logFile) : "";
    }

    /**
     * Calls the first public method, inherited ones included, whose name and argument count match,
     * without checking argument types; for a Class target the method is static and Method.invoke
     * ignores the receiver. A varargs method counts its array as one argument, so callers pass an
     * Object[].
     */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void assertLogged(String log, String... lines) {
        // Plain substring checks, so neither order nor position in the log is tested.
        for (String line : lines) {
            assertTrue(log.contains(line), () -> "missing '" + line + "' in:\n" + log);
        }
    }

    private static Object config(ClassLoader loader) throws Exception {
        return invoke(loader.loadClass("com.norbedex.crossmod.config.CrossCommonModConfig"), "getInstance");
    }

    private void assertConfigFileHoldsDefaults(Path dir) throws Exception {
        String saved = Files.readString(dir.resolve("config/crossmod-common.json"));
        assertEquals(JsonParser.parseString(DEFAULTS), JsonParser.parseString(saved));
    }

    @Test
    void configIsWrittenReadAndSaved() throws Exception {
        // With no file, the mod writes every default.
        launch(gameDir.resolve("first"), null);
        assertConfigFileHoldsDefaults(gameDir.resolve("first"));

        // An empty file is replaced with the defaults too.
        launch(gameDir.resolve("empty"), "");
        assertConfigFileHoldsDefaults(gameDir.resolve("empty"));

        // Present keys are read, and the missing logFilePath falls back to its default.
        Object edited = config(launch(gameDir.resolve("edited"), "{\"debugPackets\": true, \"maxDebugBytes\": 8}"));
        assertEquals(true, invoke(edited, "isDebugPackets"));
        assertEquals(8, invoke(edited, "getMaxDebugBytes"));
        assertEquals("crossmod-debug.log", invoke(edited, "getLogFilePath"));

        // A syntax error gives the defaults for the run and leaves the file to be mended by hand.
        Object broken = config(launch(gameDir.resolve("broken"), "{\"debugPackets\": true"));
        assertEquals(false, invoke(broken, "isDebugPackets"));
        assertEquals("{\"debugPackets\": true", Files.readString(gameDir.resolve("broken/config/crossmod-common.json")));

        // Both launches use the same folder: the setters alone must save the file, because the
        // second launch's fresh class loader reads its config only from disk.
        Object config = config(launch(gameDir, null));
        invoke(config, "setDebugPackets", true);
        invoke(config, "setDebugBundleDelimiter", true);
        Object reloaded = config(launch(gameDir, null));
        assertEquals(true, invoke(reloaded, "isDebugPackets"));
        assertEquals(true, invoke(reloaded, "isDebugBundleDelimiter"));
    }

    @Test
    void bytesLeftAfterBundlePacketsAreReported() throws Exception {
        // 00050102 is a delimiter (id 0) followed by 05 01 02, so three bytes remain and the next
        // VarInt would be 5; 00 is a lone delimiter that decodes cleanly; 0102000041 is a bundle
        // (id 1) holding two delimiters, which leaves 41, printed as A, while unprintable bytes
        // print as dots.
        String log = clientLog(gameDir, true, new String[0], "recv 00050102", "recv 00", "recv 0102000041");
        assertLogged(log,
                "[ERROR] !!! CRITICAL: 3 bytes remain unread after BundleDelimiterPacket !!!",
                "Leftover data hex (first 3 of 3): 05 01 02 ",
                "Leftover data ASCII: ...",
                "Next packet ID would be: 0x5 (5)",
                "Stack trace:",
                "✓ BundleDelimiterPacket decoded cleanly",
                "[ERROR] !!! CRITICAL: 1 bytes remain unread after ClientboundBundlePacket !!!",
                "Leftover data ASCII: A");

        // With debugBundleDelimiter off, neither the leftovers nor the bundle send put anything in
        // the log file.
        assertEquals("", clientLog(gameDir.resolve("off"), false, new String[0], "recv 00050102", "send 01020000"));
    }

    @Test
    void bundleWriteIsReported() throws Exception {
        // 01020000 is a bundle of two delimiters; handle writes the id and then calls write, which
        // adds nothing here, so two sub-packets are listed and no CRITICAL line appears.
        String log = clientLog(gameDir, true, new String[0], "send 01020000");
        assertLogged(log,
                "#1. BundleDelimiterPacket",
                "#2. BundleDelimiterPacket",
                "Total sub-packets: 2",
                "✓ BundlePacket.write wrote 0 bytes (correct behavior)");
        assertFalse(log.contains("CRITICAL"));
    }

    @Test
    void accessorSetsPendingConnection() throws Exception {
        ClassLoader loader = launch(gameDir, null);
        Object minecraft = loader.loadClass("net.minecraft.client.Minecraft").getConstructor().newInstance();
        Object connection = loader.loadClass("net.minecraft.network.Connection").getConstructor().newInstance();
        // setPendingConnection exists only on the transformed class; reading the private field
        // back shows that it stored the very object passed.
        invoke(minecraft, "setPendingConnection", connection);
        Field field = minecraft.getClass().getDeclaredField("pendingConnection");
        field.setAccessible(true);
        assertSame(connection, field.get(minecraft));
    }

    @Test
    void modLoggerFillsPlaceholdersAndGoesOnWhenTheFileFails() throws Exception {
        Path logFile = gameDir.resolve("debug.log");
        Class<?> logger = launch(gameDir, "{\"logToFile\": true, \"logFilePath\": \"" + logFile + "\"}")
                .loadClass("com.norbedex.crossmod.util.ModLogger");
        invoke(logger, "bundle", "{} then {}", new Object[] {1, "two"});
        invoke(logger, "debug", "d {}", new Object[] {3});
        invoke(logger, "warn", "w {}", new Object[] {4});
        invoke(logger, "error", "e {}", new Object[] {5});
        // One line per call, in call order, with the level in brackets before the filled message;
        // the DEBUG line is in the file whatever level the SLF4J logger lets through.
        assertEquals(List.of("[INFO] 1 then two", "[DEBUG] d 3", "[WARN] w 4", "[ERROR] e 5"), Files.readAllLines(logFile));

        // A log file path that is a folder can't be written: the message is still logged, and no exception escapes.
        Class<?> failing = launch(gameDir.resolve("failing"), "{\"logToFile\": true, \"logFilePath\": \"" + gameDir + "\"}")
                .loadClass("com.norbedex.crossmod.util.ModLogger");
        invoke(failing, "error", "e {}", new Object[] {6});
    }
}
