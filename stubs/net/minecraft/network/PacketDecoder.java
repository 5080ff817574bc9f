// Stand-in for the game's PacketDecoder. Wire form: a VarInt packet id, then the body. Id 0 is a
// BundleDelimiterPacket (no body); id 1 a ClientboundBundlePacket, whose body is a VarInt count and
// that many packets in the same form.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.BundleDelimiterPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;

public class PacketDecoder extends ByteToMessageDecoder {
    /**
     * Reads one packet; bytes after it stay in {@code in}, and netty calls decode again with them.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        FriendlyByteBuf buffer = new FriendlyByteBuf(in);
        out.add(readPacket(buffer.readVarInt(), buffer));
        // The game's PacketDecoder throws an IOException when any bytes follow the packet in its
        // frame; this stub has no such check.
        in.readerIndex(buffer.readerIndex());
    }

    @SuppressWarnings("unchecked")
    public static Packet<?> readPacket(int id, FriendlyByteBuf buffer) throws IOException {
        if (id == 0) {
            return new BundleDelimiterPacket<>();
        }
        if (id != 1) {
            throw new IOException("Bad packet id " + id);
        }
        List<Packet<PacketListener>> packets = new ArrayList<>();
        for (int count = buffer.readVarInt(); count > 0; count--) {
            packets.add((Packet<PacketListener>) readPacket(buffer.readVarInt(), buffer));
        }
        return new ClientboundBundlePacket(packets);
    }
}
