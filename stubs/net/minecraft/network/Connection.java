// Stand-in for the game's Connection: a type only.
package net.minecraft.network;

public class Connection {
}
