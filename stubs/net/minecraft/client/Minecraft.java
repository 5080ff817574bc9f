// Stand-in for the game client's Minecraft class: only the field that AccessorMinecraft sets.
package net.minecraft.client;

import net.minecraft.network.Connection;

public class Minecraft {
    private Connection pendingConnection;
}
