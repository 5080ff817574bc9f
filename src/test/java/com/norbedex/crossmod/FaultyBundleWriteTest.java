/*
 * The test mixin makes BundlePacket.write write B, A, D and 197 zeros, 200 bytes in all. The
 * report shows only the first 64, so the ASCII line is BAD followed by 61 dots for the zeros.
 */
package com.norbedex.crossmod;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own, where the test mixin makes BundlePacket.write write bytes, as a faulty mod would.
 */
class FaultyBundleWriteTest {
    @Test
    void bytesWrittenByBundleWriteAreReported(@TempDir Path gameDir) throws Exception {
        // Both configs are listed because StandInHost reads mixin configs only at its first
        // launch.
        String log = CrossModTest.clientLog(gameDir, true,
                new String[] {"crossmod.mixins.json", "crossmod-test.mixins.json"}, "send 01020000");
        CrossModTest.assertLogged(log,
                "[ERROR] !!! CRITICAL: BundlePacket.write wrote 200 bytes to buffer !!!",
                "Written data hex (first 64 of 200):",
                "  42 41 44 00 ",
                "Written data ASCII: BAD" + ".".repeat(61) + "\n",
                "Stack trace of the write operation:\n[INFO]   at ");
    }
}
