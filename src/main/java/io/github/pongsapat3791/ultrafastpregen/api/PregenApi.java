package io.github.pongsapat3791.ultrafastpregen.api;

import com.example.pregen.PregenApiImpl;

/** What other mods may call, typically from their initializer. */
public final class PregenApi {
    private PregenApi() {
    }

    public static void addListener(PregenListener listener) {
        PregenApiImpl.addListener(listener);
    }

    /** Declares a mixin of {@code modId} to keep the generation shortcuts' world unchanged. */
    public static void declareCompatibleMixin(String mixinClassName, String modId) {
        PregenApiImpl.declareCompatibleMixin(mixinClassName, modId);
    }

    /** Sends terrain_pipeline=auto to Minecraft's per-status terrain while {@code modId} is installed. */
    public static void requireMinecraftTerrain(String modId, String reason) {
        PregenApiImpl.requireMinecraftTerrain(modId, reason);
    }

    public static PregenWorlds worlds() {
        return PregenApiImpl.worlds();
    }
}
