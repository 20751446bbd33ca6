package com.example.pregen;

import java.util.List;

/**
 * Pauses other installed pre-generators' running tasks while a run goes, and continues them after.
 */
final class GeneratorPause {
    /** Pauses what runs and returns its names. */
    List<String> pause() {
        return List.of();
    }

    /** Continues what {@link #pause} paused. */
    void resume() {
    }
}
