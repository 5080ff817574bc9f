/*
 * Adds logging around BundlePacket.write, run only while debugBundleDelimiter is on in
 * CrossCommonModConfig. The HEAD hook records the buffer's reader and writer indexes in instance
 * fields and lists the packets returned by m_264216_. The RETURN hook compares the indexes with
 * those saved values and reports a non-zero write as an error, with a hex and ASCII dump and a
 * short stack trace. It then resets the fields, so the two hooks depend on running as a pair on
 * the same object for one call.
 */
package com.norbedex.crossmod.mixin;

import com.norbedex.crossmod.config.CrossCommonModConfig;
import com.norbedex.crossmod.util.ModLogger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to debug BundlePacket encoding and detect
 * extra bytes written by BundlePacket.write
 */
@Mixin(BundlePacket.class)
public abstract class MixinBundlePacket<T extends PacketListener> implements Packet<T> {

    @Shadow
    public abstract Iterable<Packet<T>> m_264216_();

    /**
     * Static, so the number shown in each banner counts calls across every bundle instance, not
     * per packet.
     */
    @Unique
    private static int encodeCallCount = 0;

    /**
     * Holds -1 outside a write; it is set by the HEAD hook and read by the RETURN hook.
     */
    @Unique
    private int savedWriterIndex = -1;

    @Unique
    private int savedReaderIndex = -1;

    @Inject(method = "write", at = @At("HEAD"), cancellable = false)
    private void onWriteHead(FriendlyByteBuf buffer, CallbackInfo ci) {
        // When the flag is off, neither hook touches the buffer or the saved fields.
        if (!CrossCommonModConfig.getInstance().isDebugBundleDelimiter()) {
            return;
        }

        encodeCallCount++;
        savedWriterIndex = buffer.writerIndex();
        savedReaderIndex = buffer.readerIndex();

        ModLogger.bundle("");
        ModLogger.bundle("========== BundlePacket.write #{} ==========", encodeCallCount);
        ModLogger.bundle("BundlePacket type: {}", this.getClass().getSimpleName());
        ModLogger.bundle("Buffer state BEFORE write:");
        ModLogger.bundle("  readerIndex: {}", savedReaderIndex);
        ModLogger.bundle("  writerIndex: {}", savedWriterIndex);
        ModLogger.bundle("  readableBytes: {}", buffer.readableBytes());
        ModLogger.bundle("  writableBytes: {}", buffer.writableBytes());

        // Count and log sub-packets
        int packetCount = 0;
        ModLogger.bundle("Sub-packets in this bundle:");
        // Only class names are logged here; the packets themselves are not written or changed.
        for (Packet<T> packet : this.m_264216_()) {
            packetCount++;
            ModLogger.bundle("  #{}. {}", packetCount, packet.getClass().getSimpleName());
        }
        ModLogger.bundle("Total sub-packets: {}", packetCount);
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void onWriteReturn(FriendlyByteBuf buffer, CallbackInfo ci) {
        if (!CrossCommonModConfig.getInstance().isDebugBundleDelimiter()) {
            return;
        }

        int afterWriterIndex = buffer.writerIndex();
        int afterReaderIndex = buffer.readerIndex();
        // Both deltas use the HEAD values; writerIndex 40 before and 43 after gives bytesWritten
        // 3.
        int bytesWritten = afterWriterIndex - savedWriterIndex;
        int readerMoved = afterReaderIndex - savedReaderIndex;

        ModLogger.bundle("Buffer state AFTER write:");
        ModLogger.bundle("  readerIndex: {} (changed by {})", afterReaderIndex, readerMoved);
        ModLogger.bundle("  writerIndex: {} (changed by {})", afterWriterIndex, bytesWritten);
        ModLogger.bundle("  readableBytes: {}", buffer.readableBytes());

        // CRITICAL: Detect if any bytes were written
        if (bytesWritten != 0) {
            ModLogger.error("!!! CRITICAL: BundlePacket.write wrote {} bytes to buffer !!!", bytesWritten);
            ModLogger.error("BundlePacket.write() should be EMPTY and write NOTHING!");
            ModLogger.error("This indicates a bug in: {}", this.getClass().getSimpleName());

            // Hex dump of what was written
            if (bytesWritten > 0 && bytesWritten <= buffer.readableBytes()) {
                int savedIdx = buffer.readerIndex();
                buffer.readerIndex(savedWriterIndex);
                // At most 64 bytes are shown; 100 written bytes give a 64-byte dump labelled first
                // 64 of 100.
                int showBytes = Math.min(bytesWritten, 64);
                byte[] writtenData = new byte[showBytes];
                buffer.readBytes(writtenData);
                // Restoring the reader index means the dump consumes nothing, leaving the buffer
                // as write left it.
                buffer.readerIndex(savedIdx);

                StringBuilder hex = new StringBuilder();
                StringBuilder ascii = new StringBuilder();
                for (int i = 0; i < showBytes; i++) {
                    hex.append(String.format("%02X ", writtenData[i] & 0xFF));
                    char c = (char) (writtenData[i] & 0xFF);
                    // Bytes outside printable ASCII 32 to 126 show as dots; 0x41 gives 'A' and
                    // 0x0A gives '.'.
                    ascii.append(c >= 32 && c < 127 ? c : '.');
                }

                ModLogger.bundle("Written data hex (first {} of {}):", showBytes, bytesWritten);
                ModLogger.bundle("  {}", hex);
                ModLogger.bundle("Written data ASCII: {}", ascii);
            }

            // Stack trace to find who called write
            ModLogger.bundle("Stack trace of the write operation:");
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Starts at index 2 to skip the frames for getStackTrace and this hook, and stops
            // before index 12, so at most ten frames are logged.
            for (int i = 2; i < Math.min(stack.length, 12); i++) {
                ModLogger.bundle("  at {}", stack[i]);
            }
        } else {
            ModLogger.bundle("✓ BundlePacket.write wrote 0 bytes (correct behavior)");
        }

        if (readerMoved != 0) {
            ModLogger.warn("WARNING: BundlePacket.write changed readerIndex by {} bytes!", readerMoved);
            ModLogger.warn("This should not happen in write operation!");
        }

        ModLogger.bundle("========================================");

        // Reset for next call
        savedWriterIndex = -1;
        savedReaderIndex = -1;
    }

    /**
     * Debug each individual sub-packet's write operation
     */
    @Unique
    protected void debugSubPacketWrite(Packet<T> packet, FriendlyByteBuf buffer, int beforeWrite) {
        // Logs only when both debugBundleDelimiter and debugPackets are on; the size is the
        // writer-index change since the caller-supplied beforeWrite.
        if (!CrossCommonModConfig.getInstance().isDebugBundleDelimiter()) {
            return;
        }

        if (CrossCommonModConfig.getInstance().isDebugPackets()) {
            int afterWrite = buffer.writerIndex();
            int subPacketBytes = afterWrite - beforeWrite;
            ModLogger.debug("  Sub-packet {} wrote {} bytes", packet.getClass().getSimpleName(), subPacketBytes);
        }
    }
}
