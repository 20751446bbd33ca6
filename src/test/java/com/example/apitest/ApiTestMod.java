/*
 * Registers a listener that logs every pre-generation event, and an apitest command that exercises
 * the chunk-writing API on the level the command runs in. The listener only logs what PregenRun
 * and the saved chunk list report. The command reads two integer chunk coordinates and hands them
 * to writeRules, which seeds chunks, previews each write rule, then applies it and logs both
 * results side by side. Everything goes through PregenApi and PregenWorlds, with chunk tags built
 * by chunk().
 */
package com.example.apitest;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRun;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.ChunkWrite;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteResult;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteRule;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mod beside Ultra Fast Pregen that uses only its public API: logs every run's events, and
 * {@code apitest <chunkX> <chunkZ>} writes chunks with each write rule after a dry run.
 */
public class ApiTestMod implements ModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("ApiTest");

    @Override
    public void onInitialize() {
        PregenApi.addListener(new PregenListener() {
            @Override
            public void onStart(PregenRun run) {
                LOG.info("start {} size {} at {} {}", run.dimension(), run.sizeBlocks(), run.centerX(), run.centerZ());
            }

            @Override
            public void onProgress(PregenRun run) {
                LOG.info("progress {}/{}", run.chunksDone(), run.chunksTotal());
            }

            @Override
            public void onFinish(PregenRun run) {
                LOG.info("finish completed={} failed={} chunks {}/{}", run.completed(), run.failed(),
                        run.chunksDone(), run.chunksTotal());
            }

            @Override
            public void onChunksSaved(ServerLevel level, List<ChunkPos> chunks) {
                LOG.info("saved {} chunks {}", chunks.size(), chunks);
            }
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(
                Commands.literal("apitest").then(Commands.argument("x", integer()).then(Commands.argument("z", integer())
                        .executes(command -> {
                            ServerLevel level = command.getSource().getLevel();
                            int x = getInteger(command, "x");
                            int z = getInteger(command, "z");
                            // The writes run on a new thread named apitest, so the command returns
                            // 1 straight away without waiting on region-file IO; a failure is only
                            // logged there.
                            new Thread(() -> writeRules(level, x, z), "apitest").start();
                            return 1;
                        })))));
    }

    /**
     * Per rule, a row at z + its ordinal of three chunks: absent, stored fully generated (written
     * with the base hash of what is stored), stored part-generated (with a stale base hash).
     */
    private static void writeRules(ServerLevel level, int x, int z) {
        PregenWorlds worlds = PregenApi.worlds();
        try {
            for (WriteRule rule : WriteRule.values()) {
                // values() yields ABSENT, ABSENT_OR_PART_GENERATED, ABSENT_OR_UNCHANGED, so the
                // rows are z, z+1 and z+2 and each rule sees chunks no other rule touched.
                int row = z + rule.ordinal();
                CompoundTag full = chunk("full", "seed");
                // Seeds the row with ABSENT: x+1 as a full chunk and x+2 as a features chunk, both
                // marked seed, leaving x unstored.
                worlds.write(level, List.of(new ChunkWrite(ChunkPos.asLong(x + 1, row), worlds.frame(full), true, null),
                        new ChunkWrite(ChunkPos.asLong(x + 2, row), worlds.frame(chunk("features", "seed")),
                                false, null)), WriteRule.ABSENT);
                // A hash of a tag unlike anything seeded, so it does not describe the stored chunk
                // at x+2.
                byte[] stale = worlds.baseHash(chunk("full", "stale"));
                List<ChunkWrite> writes = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    // All three writes are full chunks marked with the rule's name; only x+1
                    // carries the hash of what was seeded there.
                    writes.add(new ChunkWrite(ChunkPos.asLong(x + i, row), worlds.frame(chunk("full", rule.name())),
                            true, i == 1 ? worlds.baseHash(full) : stale));
                }
                // The preview comes first, on the same list, so the logged prediction can be set
                // against the real write; going by the WriteRule descriptions, a first run on
                // empty rows would give 1/0/2 for ABSENT and 2/1/1 for the other two.
                WriteResult dry = worlds.preview(level, writes, rule);
                WriteResult wrote = worlds.write(level, writes, rule);
                LOG.info("{} predicted {}/{}/{} wrote {}/{}/{}", rule, dry.written().length, dry.replaced(), dry.kept(),
                        wrote.written().length, wrote.replaced(), wrote.kept());
            }
        } catch (Exception failure) {
            LOG.error("writing failed", failure);
        }
    }

    /**
     * Builds a bare tag with just a namespaced Status and the mark naming which write produced it.
     */
    private static CompoundTag chunk(String status, String mark) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", "minecraft:" + status);
        tag.putString("apitest", mark);
        return tag;
    }
}
