/*
 * Every public method only picks a level, with bundle using INFO; log formats the message once and
 * hands the same text to SLF4J and, while logToFile is on, to the file.
 */
package com.norbedex.crossmod.util;

import com.norbedex.crossmod.config.CrossCommonModConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logs through the mod's SLF4J logger, and also to the config's log file when logToFile is on.
 * Messages take {} placeholders, filled in order.
 */
public class ModLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("CrossMod");

    public static void bundle(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public static void debug(String message, Object... args) {
        log(Level.DEBUG, message, args);
    }

    public static void warn(String message, Object... args) {
        log(Level.WARN, message, args);
    }

    public static void error(String message, Object... args) {
        log(Level.ERROR, message, args);
    }

    private static void log(Level level, String message, Object[] args) {
        // arrayFormat fills each {} from args in order; a {} with no argument left stays in the
        // text as it is.
        String line = MessageFormatter.arrayFormat(message, args).getMessage();
        LOGGER.atLevel(level).log(line);

        // The config is read on every call, so a setter that changes logToFile or logFilePath
        // takes effect from the next message.
        CrossCommonModConfig config = CrossCommonModConfig.getInstance();
        if (config.isLogToFile()) {
            // A relative path is taken from the working directory, which is the game directory.
            try {
                // Each call opens the file, appends one line such as "[ERROR] e 5" and closes it;
                // CREATE makes a missing file, but not a missing folder.
                Files.writeString(Paths.get(config.getLogFilePath()), "[" + level + "] " + line + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // An IOException goes only to stderr and never reaches the caller, and the SLF4J
                // line above was already sent.
                System.err.println("[CrossMod] Failed to write log file: " + e.getMessage());
            }
        }
    }
}
