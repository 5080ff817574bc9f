/*
 * Forge builds this class for the mod id crossmod, and its constructor only makes sure the config
 * singleton exists.
 */
package com.norbedex.crossmod;

import com.norbedex.crossmod.config.CrossCommonModConfig;

import net.minecraftforge.fml.common.Mod;

/**
 * Mod entry point, constructed by Forge
 */
@Mod("crossmod")
public class CrossMod {
    public CrossMod() {
        // Loads the config, so config/crossmod-common.json holds the defaults from the first launch on.
        CrossCommonModConfig.getInstance();
    }
}
