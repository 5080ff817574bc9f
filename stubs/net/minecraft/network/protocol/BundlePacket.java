// Stand-in for the game's BundlePacket: it holds its sub-packets and writes nothing itself.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public abstract class BundlePacket<T extends PacketListener> implements Packet<T> {
    private final Iterable<Packet<T>> packets;

    protected BundlePacket(Iterable<Packet<T>> packets) {
        this.packets = packets;
    }

    public Iterable<Packet<T>> m_264216_() {
        return packets;
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
    }
}
