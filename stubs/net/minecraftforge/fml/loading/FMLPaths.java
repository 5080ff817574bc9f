// Stand-in for Forge's FMLPaths: the game directory and its config folder.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    /**
     * The working directory, unless the stand-in host launches the game in another one.
     */
    static Path gameDir = Paths.get("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        try {
            return Files.createDirectories(gameDir.resolve(relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
