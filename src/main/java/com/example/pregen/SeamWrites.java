package com.example.pregen;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The edges between batches: feature blocks that a batch writes into chunks beyond its own are
 * carried into the batch that generates those chunks later, or merged into the chunks already
 * saved. Also keeps the final blocks of saved chunks that later batches generate beside.
 */
final class SeamWrites {
    static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.seamWrites", "true"));
    static volatile boolean joinStoredChunks =
            Boolean.parseBoolean(System.getProperty("fastpregen.joinStoredChunks", "true"));
    static volatile boolean importStoredChunks =
            Boolean.parseBoolean(System.getProperty("fastpregen.importStoredChunks", "true"));
    static volatile boolean readBackAlways =
            Boolean.parseBoolean(System.getProperty("fastpregen.readBackAlways", "false"));

    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATES = Mc.blockStatesCodec();

    /** One block a feature changed outside its own chunk. */
    record Write(BlockPos pos, BlockState before, BlockState after) {
    }

    /** A chunk's final blocks, one container per section from {@code minSection} up. */
    record Final(int minSection, PalettedContainer<BlockState>[] sections) {
        BlockState get(BlockPos pos) {
            int index = (pos.getY() >> 4) - minSection;
            return index < 0 || index >= sections.length ? null
                    : sections[index].get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }

        void set(BlockPos pos, BlockState state) {
            int index = (pos.getY() >> 4) - minSection;
            if (index >= 0 && index < sections.length) {
                sections[index].set(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
            }
        }
    }

    private final Map<Long, List<Write>> pending = new HashMap<>();
    private final Map<Long, Final> finals = new HashMap<>();
    private final LongSet handled = new LongOpenHashSet();
    private final LongSet generated = new LongOpenHashSet();
    private final LongSet existing = new LongOpenHashSet();
    private final LongSet storedRead = new LongOpenHashSet();
    private final LongSet serverKept = new LongOpenHashSet();
    private final LongSet routedHeld = new LongOpenHashSet();
    private int carriedForward;
    private int mergedBack;
    private int joinedExisting;
    private int importedWrites;
    private int borderChunksSaved;
    private int ringChunksSaved;
    private int continued;
    private int relit;

    /**
     * The blocks of a stored chunk that reached {@code atLeast} (a chunk without a status counts as
     * fully generated), or null when it did not or cannot be read.
     */
    @SuppressWarnings("unchecked")
    static Final finalFromStored(CompoundTag tag, int minSection, int sections, ChunkStatus atLeast) {
        ChunkStatus status = storedStatus(tag);
        if (status == null || !status.isOrAfter(atLeast)) {
            return null;
        }
        PalettedContainer<BlockState>[] containers = new PalettedContainer[sections];
        ListTag stored = tag.getListOrEmpty("sections");
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag section = stored.getCompoundOrEmpty(i);
            int index = section.getByteOr("Y", (byte) 0) - minSection;
            if (index >= 0 && index < sections && section.contains("block_states")) {
                containers[index] = BLOCK_STATES.parse(NbtOps.INSTANCE, McNbt.compound(section, "block_states"))
                        .result().orElse(null);
            }
        }
        for (int i = 0; i < sections; i++) {
            if (containers[i] == null) {
                containers[i] = Mc.emptyBlockStates();
            }
        }
        return new Final(minSection, containers);
    }

    /** The status a stored chunk reached; one without a status counts as fully generated. */
    static ChunkStatus storedStatus(CompoundTag tag) {
        String status = McNbt.string(tag, "Status", McNbt.string(McNbt.compound(tag, "Level"), "Status", ""));
        return status.isEmpty() ? ChunkStatus.FULL : ChunkStatus.byName(status);
    }

    /**
     * The blocks where a part-generated stored chunk differs from the same chunk generated anew:
     * what its neighbours' features wrote into it.
     */
    static List<Write> diffStored(CompoundTag stored, ChunkAccess fresh) {
        Final blocks = finalFromStored(stored, fresh.getMinSectionY(), fresh.getSectionsCount(), ChunkStatus.EMPTY);
        return blocks == null ? new ArrayList<>() : diff(fresh.getPos(), blocksOf(fresh, false), blocks);
    }

    /** The chunk's blocks, copied or as they are. */
    @SuppressWarnings("unchecked")
    static Final blocksOf(ChunkAccess chunk, boolean copy) {
        PalettedContainer<BlockState>[] sections = new PalettedContainer[chunk.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = copy ? chunk.getSection(i).getStates().copy() : chunk.getSection(i).getStates();
        }
        return new Final(chunk.getMinSectionY(), sections);
    }

    /** The blocks of the chunk at {@code pos} that differ between {@code before} and {@code after}. */
    static List<Write> diff(ChunkPos pos, Final before, Final after) {
        List<Write> writes = new ArrayList<>();
        for (int i = 0; i < Math.min(before.sections().length, after.sections().length); i++) {
            int baseY = (before.minSection() + i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState was = before.sections()[i].get(x, y, z);
                        BlockState is = after.sections()[i].get(x, y, z);
                        if (was != is) {
                            writes.add(new Write(new BlockPos(pos.getMinBlockX() + x, baseY + y, pos.getMinBlockZ() + z), was, is));
                        }
                    }
                }
            }
        }
        return writes;
    }

    /** Puts the writes into a chunk being generated, marked for Minecraft's post-processing. */
    static void applyToGenerating(ChunkAccess chunk, List<Write> writes) {
        for (Write write : writes) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(write.pos().getY()));
            section.setBlockState(write.pos().getX() & 15, write.pos().getY() & 15, write.pos().getZ() & 15,
                    write.after(), false);
            MinecraftVersion.markPosForPostProcessing(chunk, write.pos());
        }
    }

    /** Puts the writes into a stored chunk's tag; true when a block changed. */
    static boolean applyToSaved(CompoundTag tag, List<Write> writes) {
        Map<Integer, List<Write>> bySection = new HashMap<>();
        for (Write write : writes) {
            bySection.computeIfAbsent(write.pos().getY() >> 4, ignored -> new ArrayList<>()).add(write);
        }
        boolean changed = false;
        ListTag sections = tag.getListOrEmpty("sections");
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompoundOrEmpty(i);
            List<Write> into = bySection.get((int) section.getByteOr("Y", (byte) 0));
            if (into == null || !section.contains("block_states")) {
                continue;
            }
            PalettedContainer<BlockState> states = BLOCK_STATES
                    .parse(NbtOps.INSTANCE, McNbt.compound(section, "block_states")).result().orElse(null);
            if (states == null) {
                continue;
            }
            boolean sectionChanged = false;
            for (Write write : into) {
                BlockPos pos = write.pos();
                sectionChanged |= states.getAndSet(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, write.after())
                        != write.after();
            }
            if (sectionChanged) {
                section.put("block_states", BLOCK_STATES.encodeStart(NbtOps.INSTANCE, states).getOrThrow());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Writes light into a stored chunk's sections. {@code brighten} keeps the brighter of the stored
     * and the given light, as light reaching it from beside does; otherwise the given light replaces
     * the stored. An unlit chunk is left alone, since Minecraft lights it whole when it loads it.
     * Returns whether anything changed.
     */
    static boolean putLight(CompoundTag tag, byte[][] block, byte[][] sky, int bottomLightSection,
            boolean brighten, boolean lit) {
        if (!lit) {
            return false;
        }
        boolean changed = false;
        ListTag sections = tag.getListOrEmpty("sections");
        Map<Integer, CompoundTag> byY = new HashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompoundOrEmpty(i);
            byY.put((int) section.getByteOr("Y", (byte) 0), section);
        }
        int layers = Math.max(block == null ? 0 : block.length, sky == null ? 0 : sky.length);
        for (int i = 0; i < layers; i++) {
            int y = bottomLightSection + i;
            CompoundTag section = byY.get(y);
            if (section == null) {
                section = new CompoundTag();
                section.putByte("Y", (byte) y);
                sections.add(section);
                byY.put(y, section);
                tag.put("sections", sections);
            }
            changed |= putLayer(section, "BlockLight", block == null ? null : block[i], brighten);
            changed |= putLayer(section, "SkyLight", sky == null ? null : sky[i], brighten);
        }
        return changed;
    }

    private static boolean putLayer(CompoundTag section, String key, byte[] light, boolean brighten) {
        if (light == null) {
            return false;
        }
        byte[] stored = section.getByteArray(key).orElse(null);
        byte[] merged = light.clone();
        if (brighten && stored != null) {
            for (int i = 0; i < merged.length; i++) {
                int low = Math.max(stored[i] & 15, light[i] & 15);
                int high = Math.max((stored[i] >> 4) & 15, (light[i] >> 4) & 15);
                merged[i] = (byte) (high << 4 | low);
            }
        }
        if (stored != null && java.util.Arrays.equals(stored, merged)) {
            return false;
        }
        section.putByteArray(key, merged);
        return true;
    }

    /** Takes the writes waiting for {@code pos}; they are no longer pending. */
    List<Write> take(long pos) {
        List<Write> writes = pending.remove(pos);
        return writes == null ? List.of() : writes;
    }

    List<Write> peek(long pos) {
        List<Write> writes = pending.get(pos);
        return writes == null ? List.of() : List.copyOf(writes);
    }

    /** Returns taken writes, ahead of any that arrived since. */
    void putBack(long pos, List<Write> writes) {
        List<Write> back = new ArrayList<>(writes);
        back.addAll(take(pos));
        pending.put(pos, back);
    }

    /** The chunk's batch is done; {@code generatedNow} says whether this run generated it. */
    void markHandled(long pos, boolean generatedNow) {
        handled.add(pos);
        if (generatedNow) {
            generated.add(pos);
        } else {
            generated.remove(pos);
        }
    }

    boolean isHandled(long pos) {
        return handled.contains(pos);
    }

    boolean isGenerated(long pos) {
        return generated.contains(pos);
    }

    /** A stored chunk adopted as final: it stays and takes edge writes by merging. */
    void markExisting(long pos) {
        existing.add(pos);
    }

    void markStoredRead(long pos) {
        storedRead.add(pos);
    }

    boolean storedWasRead(long pos) {
        return storedRead.contains(pos);
    }

    Final finalOf(long pos) {
        return finals.get(pos);
    }

    void keepFinal(long pos, Final blocks, int minSection) {
        finals.put(pos, blocks.minSection() == minSection ? blocks : new Final(minSection, blocks.sections()));
    }

    /** Keeps a copy of the chunk's blocks. */
    void keepFinal(long pos, ChunkAccess chunk) {
        finals.put(pos, blocksOf(chunk, true));
    }

    /** Drops the final blocks no later batch generates beside. */
    void pruneFinals(ChunkBatchPlan plan) {
        finals.keySet().removeIf(pos -> !hasUnhandledNeighbor(pos, plan));
    }

    /** A chunk whose saved copy stays and so takes edge writes merged into it. */
    boolean isMergeable(long pos) {
        return (handled.contains(pos) || existing.contains(pos)) && !serverKept.contains(pos);
    }

    boolean hasPending(long pos) {
        return pending.containsKey(pos);
    }

    /** Whether a neighbour of {@code pos} is still to be generated by this run. */
    boolean hasUnhandledNeighbor(long pos, ChunkBatchPlan plan) {
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if ((dx != 0 || dz != 0) && plan.generates(x + dx, z + dz) && !handled.contains(Mc.pack(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends each chunk's halo writes on: to a later batch of this run that generates the chunk, or,
     * for a chunk that stays saved or that the server holds, into the returned map to be merged into
     * it. Other chunks keep them pending. Kept final blocks take the writes too.
     */
    Map<Long, List<Write>> route(Map<Long, List<Write>> haloWrites, ChunkBatchPlan plan, LongPredicate held) {
        Map<Long, List<Write>> intoSaved = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Write>> entry : haloWrites.entrySet()) {
            long pos = entry.getKey();
            List<Write> writes = entry.getValue();
            if (writes.isEmpty()) {
                continue;
            }
            Final kept = finals.get(pos);
            if (kept != null) {
                for (Write write : writes) {
                    kept.set(write.pos(), write.after());
                }
            }
            boolean later = plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos)) && !handled.contains(pos);
            if (!later && (isMergeable(pos) || held.test(pos))) {
                intoSaved.put(pos, writes);
                mergedBack += writes.size();
                if (held.test(pos)) {
                    routedHeld.add(pos);
                } else if (existing.contains(pos)) {
                    joinedExisting++;
                }
            } else {
                pending.computeIfAbsent(pos, ignored -> new ArrayList<>()).addAll(writes);
                if (later) {
                    carriedForward += writes.size();
                }
            }
        }
        return intoSaved;
    }

    /** The routed writes into chunks the server holds, which get them in place. */
    Map<Long, List<Write>> intoGenerated(Map<Long, List<Write>> intoSaved) {
        Map<Long, List<Write>> held = new LinkedHashMap<>();
        intoSaved.forEach((pos, writes) -> {
            if (routedHeld.contains(pos)) {
                held.put(pos, writes);
            }
        });
        return held;
    }

    /** Writes read back from a part-generated stored chunk, applied when it is generated. */
    void importStored(long pos, List<Write> writes) {
        if (!writes.isEmpty()) {
            pending.computeIfAbsent(pos, ignored -> new ArrayList<>()).addAll(writes);
            importedWrites += writes.size();
        }
    }

    /** Chunks kept as the server holds them: their disk copy will be overwritten by its save. */
    void keptByServer(LongSet held) {
        serverKept.addAll(held);
    }

    /** Forgets the run's edge state, as when a batch is generated again from the stored chunks. */
    void forgetRun() {
        pending.clear();
        finals.clear();
        handled.clear();
        generated.clear();
        existing.clear();
        storedRead.clear();
        serverKept.clear();
        routedHeld.clear();
    }

    void countBorderSaved(int chunks) {
        borderChunksSaved += chunks;
    }

    void countContinued() {
        continued++;
    }

    void countRelit(int chunks) {
        relit += chunks;
    }

    void countRingSaved(int chunks) {
        ringChunksSaved += chunks;
    }

    int carriedForward() {
        return carriedForward;
    }

    int mergedBack() {
        return mergedBack;
    }

    int joinedExisting() {
        return joinedExisting;
    }

    int importedWrites() {
        return importedWrites;
    }

    int borderChunksSaved() {
        return borderChunksSaved;
    }

    int ringChunksSaved() {
        return ringChunksSaved;
    }

    int continued() {
        return continued;
    }

    int relit() {
        return relit;
    }
}
