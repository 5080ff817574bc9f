/*
 * Replaces BundlePacket.write with one that always writes the same bytes, so that the mod's write
 * check has something to report.
 */
package com.norbedex.crossmod.testmixin;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.BundlePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Test-only mixin: BundlePacket.write writes bytes, as a faulty mod would
 */
@Mixin(BundlePacket.class)
public abstract class MixinFaultyBundleWrite {
    /**
     * @author crossmod tests
     * @reason write bytes that BundlePacket.write should never write
     */
    @Overwrite
    public void write(FriendlyByteBuf buffer) {
        // B, A, D and then 197 zero bytes, 200 in total, which is more than the 64 that the report
        // prints.
        buffer.writeBytes(new byte[] {'B', 'A', 'D'}).writeZero(197);
    }
}
