// Stand-in for the game's PacketListener: a type only.
package net.minecraft.network;

public interface PacketListener {
}
