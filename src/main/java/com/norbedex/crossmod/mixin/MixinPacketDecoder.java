/*
 * Adds logging around PacketDecoder.decode, active only while debugBundleDelimiter is on. The HEAD
 * hook peeks at the first readable byte and logs the buffer indexes. The RETURN hook scans the
 * decoded output for delimiter and clientbound bundle packets and, for each kind found, reports
 * how many bytes of the input are still unread. Leftover bytes are dumped in hex and ASCII without
 * consuming them, and the three static counters number the log entries across all decoder
 * instances.
 */
package com.norbedex.crossmod.mixin;

import com.norbedex.crossmod.config.CrossCommonModConfig;
import com.norbedex.crossmod.util.ModLogger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.PacketDecoder;
import net.minecraft.network.protocol.BundleDelimiterPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to debug PacketDecoder behavior
 * Reports bytes left unread after bundle packets are decoded
 */
@Mixin(PacketDecoder.class)
public class MixinPacketDecoder {

    private static int decodeCount = 0;

    private static int bundleDelimiterCount = 0;

    private static int clientboundBundleCount = 0;

    /**
     * 在解码开始时记录包ID和缓冲区状态
     */
    @Inject(method = "decode", at = @At("HEAD"))
    private void onDecodeHead(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, CallbackInfo ci) {
        if (!CrossCommonModConfig.getInstance().isDebugBundleDelimiter()) {
            return;
        }

        // An empty buffer is neither counted nor logged, so getByte below always has a byte to
        // read.
        if (in.readableBytes() < 1) {
            return;
        }

        decodeCount++;
        int savedIdx = in.readerIndex();
        // getByte reads at an absolute index and leaves readerIndex alone, so decode still sees
        // the whole packet; the byte is taken as unsigned, 0 to 255.
        int packetId = in.getByte(savedIdx) & 0xFF;

        ModLogger.bundle("");
        ModLogger.bundle("========== PacketDecoder.decode #{} ==========", decodeCount);
        ModLogger.bundle("Packet ID: 0x{} ({})", Integer.toHexString(packetId), packetId);
        ModLogger.bundle("Available bytes before decode: {}", in.readableBytes());
        ModLogger.bundle("Reader index: {}, Writer index: {}", in.readerIndex(), in.writerIndex());
    }

    /**
     * 在解码完成后检查剩余字节
     */
    @Inject(method = "decode", at = @At("RETURN"))
    private void onDecodeReturn(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, CallbackInfo ci) {
        if (!CrossCommonModConfig.getInstance().isDebugBundleDelimiter()) {
            return;
        }

        boolean isBundleDelimiter = false;
        boolean isClientboundBundle = false;

        // 检查解码出的包类型
        for (Object packet : out) {
            if (packet instanceof BundleDelimiterPacket) {
                isBundleDelimiter = true;
                bundleDelimiterCount++;
            } else if (packet instanceof ClientboundBundlePacket) {
                isClientboundBundle = true;
                clientboundBundleCount++;
            }
        }

        // 检查剩余字节
        int remaining = in.readableBytes();

        if (isBundleDelimiter) {
            ModLogger.bundle("");
            ModLogger.bundle(">>> Decoded BundleDelimiterPacket #{} <<<", bundleDelimiterCount);
            ModLogger.bundle("Remaining bytes after decode: {}", remaining);

            if (remaining > 0) {
                // Only the delimiter case also logs a stack trace.
                ModLogger.error("!!! CRITICAL: {} bytes remain unread after BundleDelimiterPacket !!!", remaining);
                logRemainingBytes(in, remaining);
                ModLogger.bundle("Stack trace:");
                logStackTrace();
            } else {
                ModLogger.bundle("✓ BundleDelimiterPacket decoded cleanly");
            }
        }

        if (isClientboundBundle) {
            ModLogger.bundle("");
            ModLogger.bundle(">>> Decoded ClientboundBundlePacket #{} <<<", clientboundBundleCount);
            ModLogger.bundle("Remaining bytes after decode: {}", remaining);

            if (remaining > 0) {
                ModLogger.error("!!! CRITICAL: {} bytes remain unread after ClientboundBundlePacket !!!", remaining);
                logRemainingBytes(in, remaining);
            } else {
                ModLogger.bundle("✓ ClientboundBundlePacket decoded cleanly");
            }
        }
    }

    /**
     * 记录剩余字节的内容
     */
    private void logRemainingBytes(ByteBuf in, int remaining) {
        int savedIdx = in.readerIndex();
        // Capped at 64 bytes; 3 leftover bytes 05 00 1F give hex '05 00 1F ' and next ID 0x5 (5).
        int showBytes = Math.min(remaining, 64);
        byte[] leftover = new byte[showBytes];
        in.readBytes(leftover);

        StringBuilder hex = new StringBuilder();
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; i < showBytes; i++) {
            hex.append(String.format("%02X ", leftover[i] & 0xFF));
            char c = (char) (leftover[i] & 0xFF);
            ascii.append(c >= 32 && c < 127 ? c : '.');
        }

        ModLogger.bundle("Leftover data hex (first {} of {}): {}", showBytes, remaining, hex);
        ModLogger.bundle("Leftover data ASCII: {}", ascii);

        // 尝试识别可能的包ID
        if (showBytes >= 1) {
            int nextPacketId = leftover[0] & 0xFF;
            ModLogger.bundle("Next packet ID would be: 0x{} ({})", Integer.toHexString(nextPacketId), nextPacketId);
        }

        // Moving readerIndex back undoes readBytes above, so the leftover bytes stay in the buffer
        // for the next decode.
        in.readerIndex(savedIdx);
    }

    private void logStackTrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 2 skips getStackTrace and this method, so the listing begins at onDecodeReturn; at
        // most eight frames are logged.
        for (int i = 2; i < Math.min(stack.length, 10); i++) {
            ModLogger.bundle("  at {}", stack[i]);
        }
    }
}
