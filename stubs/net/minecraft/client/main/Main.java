// Stand-in for the game client's main, as the example: it sets the pending connection through
// AccessorMinecraft, then reads lines: "recv HEX" is a frame from the server, put through
// PacketDecoder; "send HEX" a packet that the client sends, written as the game's encoder does.
package net.minecraft.client.main;

import com.norbedex.crossmod.mixin.AccessorMinecraft;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketDecoder;

public class Main {
    /**
     * The game's Main parses these arguments as launch options and starts the client; this stub
     * ignores them and reads commands from standard input instead.
     */
    public static void main(String[] args) throws Exception {
        Minecraft minecraft = new Minecraft();
        ((AccessorMinecraft) minecraft).setPendingConnection(new Connection());
        Field field = Minecraft.class.getDeclaredField("pendingConnection");
        field.setAccessible(true);
        System.out.println("Pending connection: " + field.get(minecraft));

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; ) {
            System.out.println(handle(line));
        }
    }

    public static String handle(String line) {
        EmbeddedChannel channel = new EmbeddedChannel(new PacketDecoder());
        String error = null;
        try {
            String[] words = line.trim().split("\\s+");
            if (words.length != 2 || !words[0].matches("recv|send")) {
                throw new IllegalArgumentException("expected recv HEX or send HEX");
            }
            byte[] bytes = HexFormat.of().parseHex(words[1]);
            if (words[0].equals("send")) {
                FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
                FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
                int id = in.readVarInt();
                out.writeVarInt(id);
                PacketDecoder.readPacket(id, in).write(out);
                return "Sent " + ByteBufUtil.hexDump(out);
            }
            channel.writeInbound(Unpooled.wrappedBuffer(bytes));
        } catch (Exception e) {
            error = "Error: " + e.getMessage();
        }
        List<String> result = new ArrayList<>();
        for (Object packet; (packet = channel.readInbound()) != null; ) {
            result.add("Received " + packet.getClass().getName());
        }
        if (error != null) {
            result.add(error);
        }
        return String.join("\n", result);
    }
}
