/*
 * Holds the mod's debug switches as one lazily created instance, read from crossmod-common.json in
 * the Forge config directory on first use. Gson maps the JSON keys onto the instance fields, and
 * the static Gson and path are not written because Gson skips static fields. A missing, empty or
 * unreadable file yields defaults that are then written back, while a malformed file yields
 * defaults for that run only. The two debug setters change the value and rewrite the whole file at
 * once.
 */
package com.norbedex.crossmod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 通用模配置类
 * 用于控制调试选项，减少不必要的日志输出
 */
public class CrossCommonModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("crossmod-common.json");

    private static CrossCommonModConfig INSTANCE;

    // 是否启用数据包调试日志
    private boolean debugPackets = false;

    // 是否启用BundleDelimiter专项调试
    private boolean debugBundleDelimiter = false;

    // 调试输出的最大字节数
    private int maxDebugBytes = 256;

    // 是否将日志输出到文件
    private boolean logToFile = false;

    // 日志文件路径
    private String logFilePath = "crossmod-debug.log";

    /**
     * 获取配置单例实例
     */
    public static CrossCommonModConfig getInstance() {
        // Loaded on the first call only; later calls return the same object, so the file is not
        // reread after that.
        if (INSTANCE == null) {
            INSTANCE = loadConfig();
        }
        return INSTANCE;
    }

    /**
     * 从文件加载配置，如果文件不存在则创建默认配置
     */
    private static CrossCommonModConfig loadConfig() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = new FileReader(CONFIG_PATH.toFile())) {
                // Gson builds the object through the no-argument constructor, so keys absent from
                // the file keep the field defaults; a file holding only debugPackets true still
                // gives maxDebugBytes 256.
                CrossCommonModConfig loaded = GSON.fromJson(reader, CrossCommonModConfig.class);
                // 空文件时Gson返回null，此时使用默认配置
                if (loaded != null) {
                    return loaded;
                }
            } catch (JsonParseException e) {
                // A syntax error gives the defaults for this run, and the file is kept to be mended by hand.
                System.err.println("[CrossMod] Failed to parse config, using defaults: " + e.getMessage());
                return new CrossCommonModConfig();
            } catch (IOException e) {
                // After a read failure, control falls through to the default path below, which
                // writes defaults over the existing file.
                System.err.println("[CrossMod] Failed to load config, using defaults: " + e.getMessage());
            }
        }

        // 创建默认配置并保存
        CrossCommonModConfig config = new CrossCommonModConfig();
        config.saveConfig();
        return config;
    }

    /**
     * 保存配置到文件
     */
    private void saveConfig() {
        try (Writer writer = new FileWriter(CONFIG_PATH.toFile())) {
            GSON.toJson(this, writer);
        } catch (IOException e) {
            System.err.println("[CrossMod] Failed to save config: " + e.getMessage());
        }
    }

    // Getters
    public boolean isDebugPackets() {
        return debugPackets;
    }

    public boolean isDebugBundleDelimiter() {
        return debugBundleDelimiter;
    }

    public int getMaxDebugBytes() {
        return maxDebugBytes;
    }

    public boolean isLogToFile() {
        return logToFile;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    // Setters - 用于运行时动态修改配置
    public void setDebugPackets(boolean debugPackets) {
        this.debugPackets = debugPackets;
        // Each setter persists at once, so the file reflects the last value set at run time unless
        // the write fails.
        saveConfig();
    }

    public void setDebugBundleDelimiter(boolean debugBundleDelimiter) {
        this.debugBundleDelimiter = debugBundleDelimiter;
        saveConfig();
    }
}
