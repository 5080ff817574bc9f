/*
 * A Mixin accessor that gives a generated setter for Minecraft's pendingConnection field when a
 * Minecraft instance is cast to this interface.
 */
package com.norbedex.crossmod.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin accessor for Minecraft client
 */
@Mixin(Minecraft.class)
public interface AccessorMinecraft {
    @Accessor("pendingConnection")
    void setPendingConnection(Connection connection);
}
