// Stand-in for the game's BundleDelimiterPacket: it has no body.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public class BundleDelimiterPacket<T extends PacketListener> implements Packet<T> {
    @Override
    public void write(FriendlyByteBuf buffer) {
    }
}
