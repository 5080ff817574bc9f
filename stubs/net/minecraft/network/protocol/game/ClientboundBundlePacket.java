// Stand-in for the game's ClientboundBundlePacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;

/**
 * Lacks the game's handle method.
 */
public class ClientboundBundlePacket extends BundlePacket<PacketListener> {
    public ClientboundBundlePacket(Iterable<Packet<PacketListener>> packets) {
        super(packets);
    }
}
