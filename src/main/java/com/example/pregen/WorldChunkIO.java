package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.ChunkStorageAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;
import com.example.pregen.mixin.RegionFileInvoker;
import com.example.pregen.mixin.RegionFileStorageAccessor;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Region-file IO primitives. Synchronous disk work is serialised through a
 * {@link StorageThread}, so it runs in order with the world's own saves.
 * {@link #load} goes through the worker's own asynchronous read.
 */
final class WorldChunkIO {
    /** Default number of chunks written per storage-thread task. */
    static final int WRITE_BATCH = 64;

    /** Cache size at which {@link #fastHandle} evicts the least recently used region. */
    private static final int MAX_OPEN_REGIONS = 256;

    private final IOWorker worker;
    private final StorageThread thread;
    private final int writeBatch;

    /**
     * frame holds one chunk as encode lays it out: length, compression id, compressed NBT.
     */
    record EncodedChunk(ChunkPos pos, ByteBuffer frame) {
    }

    static final class WriteResult {
        final int total;
        volatile int written;
        volatile int skippedExisting;
        volatile int regionsDone;
        final int regions;
        volatile long ioNanos;

        WriteResult(int total, int regions) {
            this.total = total;
            this.regions = regions;
        }

        /**
         * Compared against total for progress. For example 60 written and 4 skipped of 64 means
         * the job is complete.
         */
        int processed() {
            return written + skippedExisting;
        }
    }

    /** Region handles opened by {@link #fastHandle}, keyed by region. */
    private final Map<Long, RegionFile> fastHandles = new HashMap<>();

    WorldChunkIO(IOWorker worker) {
        this(worker, WRITE_BATCH);
    }

    WorldChunkIO(IOWorker worker, int writeBatch) {
        this(worker, StorageThread.of(worker), writeBatch);
    }

    WorldChunkIO(IOWorker worker, StorageThread thread, int writeBatch) {
        this.worker = worker;
        this.thread = thread;
        this.writeBatch = writeBatch;
    }

    static WorldChunkIO forLevel(ServerLevel level) {
        return new WorldChunkIO(((ChunkStorageAccessor) level.getChunkSource().chunkMap).pregen$getWorker());
    }

    /**
     * A serialised task source onto an {@link IOWorker}'s storage: vanilla's
     * worker when it exposes its storage, otherwise the C2ME variant.
     */
    interface StorageThread {
        <T> CompletableFuture<T> submit(Supplier<T> task);

        RegionFileStorageAccessor storage();

        /** The world's own save still queued for {@code pos}, or null once flushed. */
        QueuedSave queued(ChunkPos pos);

        static StorageThread of(IOWorker worker) {
            IOWorkerAccessor vanilla = (IOWorkerAccessor) worker;
            return vanilla.pregen$getStorage() != null ? new VanillaStorage(vanilla) : C2meStorage.of(worker);
        }
    }

    /** Access to one pending chunk save the storage thread is draining. */
    interface QueuedSave {
        /** Whether the queued payload already holds a fully generated chunk. */
        boolean isFullyGenerated();

        /** Replaces the payload the world's own save will write for this chunk. */
        void replaceWith(CompoundTag data);
    }

    /** Vanilla's single task thread, via the mixin accessors. */
    private record VanillaStorage(IOWorkerAccessor worker) implements StorageThread {
        @Override
        public <T> CompletableFuture<T> submit(Supplier<T> task) {
            CompletableFuture<T> result = new CompletableFuture<>();
            // The task's result and any Throwable go to the returned future instead of staying on
            // the worker thread.
            worker.pregen$submitTask(() -> {
                try {
                    result.complete(task.get());
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
                return null;
            });
            return result;
        }

        @Override
        public RegionFileStorageAccessor storage() {
            return (RegionFileStorageAccessor) worker.pregen$getStorage();
        }

        @Override
        public QueuedSave queued(ChunkPos pos) {
            // The pending-writes map is keyed by ChunkPos; no entry means the world has nothing
            // queued for that chunk.
            PendingStoreAccessor store = (PendingStoreAccessor) worker.pregen$getPendingWrites().get(pos);
            if (store == null) {
                return null;
            }
            return new QueuedSave() {
                @Override
                public boolean isFullyGenerated() {
                    return WorldChunkIO.isFullyGenerated(store.pregen$getData());
                }

                @Override
                public void replaceWith(CompoundTag data) {
                    store.pregen$setData(data);
                }
            };
        }
    }

    /** Which of {@code positions} the server holds in any state, pending unloads included. */
    static CompletableFuture<LongSet> findHeldByServer(ServerLevel level, LongCollection positions) {
        // Runs on the server thread, where the chunk maps are read.
        return level.getServer().submit(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                if (chunkMap.pregen$getUpdatingChunk(pos) != null || chunkMap.pregen$getVisibleChunk(pos) != null
                        || chunkMap.pregen$getPendingUnloads().containsKey(pos)) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    /** Per-region 32x32 bitmaps of stored chunks: full, present, and past FEATURES. */
    record StoredChunks(Map<Long, long[]> full, Map<Long, long[]> present,
            Map<Long, long[]> featured) {
        /**
         * Shared, with immutable empty maps.
         */
        static final StoredChunks NONE = new StoredChunks(Map.of(), Map.of(), Map.of());
    }

    /** Opens a chunk's NBT stream; may return null when there is no chunk. */
    private interface ChunkStream {
        DataInputStream open() throws IOException;
    }

    /** Bitmaps of the chunks stored in {@code regionKeys}; only fully generated chunks count as full. */
    CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regionKeys) {
        return findStoredInRegions(regionKeys, null);
    }

    /**
     * {@link #findStoredInRegions(LongCollection)} that also counts as full the
     * stored chunks that reached {@code completeFrom} (null = only fully
     * generated ones). Regions run one after another on the storage thread.
     */
    CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regionKeys, ChunkStatus completeFrom) {
        Map<Long, long[]> full = new HashMap<>();
        Map<Long, long[]> present = new HashMap<>();
        Map<Long, long[]> featured = new HashMap<>();
        // The chain submits each region only after the previous one finished, so the plain
        // HashMaps are filled by one task at a time.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (long regionKey : regionKeys) {
            chain = chain.thenCompose(ignored -> thread.submit(() -> {
                try {
                    long[][] bits = collectStoredInRegion(regionKey, completeFrom);
                    if (bits != null) {
                        full.put(regionKey, bits[0]);
                        present.put(regionKey, bits[1]);
                        featured.put(regionKey, bits[2]);
                    }
                    return null;
                } catch (IOException | RuntimeException e) {
                    // Supplier cannot throw checked exceptions, so IOException travels wrapped.
                    // The first failure completes the chain exceptionally and skips the remaining
                    // regions.
                    throw e instanceof IOException io ? new UncheckedIOException(io) : (RuntimeException) e;
                }
            }));
        }
        return chain.thenApply(ignored -> new StoredChunks(full, present, featured));
    }

    CompletableFuture<Optional<CompoundTag>> load(long chunk) {
        return worker.loadAsync(Mc.unpack(chunk));
    }

    /**
     * [full, present, featured] 32x32 bitmaps of {@code regionKey}, or null when
     * nothing of the region is stored or queued.
     *
     * @param completeFrom null counts only fully generated chunks as full; a
     * status also counts stored chunks that reached it
     */
    private long[][] collectStoredInRegion(long regionKey, ChunkStatus completeFrom) throws IOException {
        RegionFileStorageAccessor storage = thread.storage();
        int regionX = ChunkPos.getX(regionKey);
        int regionZ = ChunkPos.getZ(regionKey);
        // Only open the region when its file exists, so probing does not create it.
        boolean fileExists = Files.exists(storage.pregen$getFolder().resolve("r." + regionX + "." + regionZ + ".mca"));
        RegionFile region = fileExists ? storage.pregen$getRegionFile(new ChunkPos(regionX << 5, regionZ << 5)) : null;
        // 32 x 32 = 1024 bits, in 16 longs.
        long[] fullBits = new long[16];
        long[] presentBits = new long[16];
        long[] featuredBits = new long[16];
        boolean any = false;
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                ChunkPos pos = new ChunkPos((regionX << 5) + x, (regionZ << 5) + z);
                QueuedSave queued = thread.queued(pos);
                boolean stored = queued != null || (region != null && region.hasChunk(pos));
                if (!stored) {
                    continue;
                }
                // Bit index is x * 32 + z in 0..1023: word index >>> 6, and the shift uses only
                // the low six bits. For example x = 3, z = 5 gives index 101, word 1, bit 37.
                int index = x * 32 + z;
                presentBits[index >>> 6] |= 1L << index;
                any = true;
                boolean featured;
                boolean full;
                // A queued save is full whenever completeFrom is given, whatever its status; it
                // counts as featured only if fully generated.
                if (queued != null) {
                    featured = queued.isFullyGenerated();
                    full = completeFrom != null || featured;
                } else {
                    String status = statusOf(region, pos);
                    // A chunk with no readable status counts as generated, so reached is null only
                    // when generated is true and the conditions below never dereference it.
                    boolean generated = status == null || isFullStatus(status);
                    ChunkStatus reached = generated ? null : ChunkStatus.byName(status);
                    full = generated || (completeFrom != null && reached.isOrAfter(completeFrom));
                    featured = generated || reached.isOrAfter(ChunkStatus.FEATURES);
                }
                if (full) {
                    fullBits[index >>> 6] |= 1L << index;
                }
                if (featured) {
                    featuredBits[index >>> 6] |= 1L << index;
                }
            }
        }
        // A region with nothing stored or queued is left out of the maps, so isStored answers
        // false for its chunks.
        return any ? new long[][] {fullBits, presentBits, featuredBits} : null;
    }

    /**
     * A missing status is not past FEATURES here.
     */
    private static boolean featuresPlaced(String status) {
        return status != null && ChunkStatus.byName(status).isOrAfter(ChunkStatus.FEATURES);
    }

    /**
     * Whether {@code data} is a fully generated chunk. A root {@code Status}
     * decides; otherwise the one under {@code Level}, and a chunk with no
     * status at all counts as fully generated.
     */
    static boolean isFullyGenerated(CompoundTag data) {
        if (data == null) {
            return false;
        }
        if (data.contains("Status")) {
            return isFullStatus(McNbt.string(data, "Status", ""));
        }
        CompoundTag level = McNbt.compound(data, "Level");
        return !level.contains("Status") || isFullStatus(McNbt.string(level, "Status", ""));
    }

    /** {@link #isFullyGenerated(CompoundTag)} against an already-open region file. */
    static boolean isFullyGenerated(RegionFile region, ChunkPos pos) {
        return isFullyGenerated(() -> region.getChunkDataInputStream(pos));
    }

    /**
     * The chunk's {@code Status}, read at the root or under {@code Level};
     * null when it has none or cannot be read.
     */
    private static String statusOf(RegionFile region, ChunkPos pos) {
        ChunkStream chunk = () -> region.getChunkDataInputStream(pos);
        try {
            // Root Status first, then the one under Level. Each read opens a fresh stream.
            String status = readStatus(chunk,
                    new CollectFields(new FieldSelector(StringTag.TYPE, "Status")), false);
            return status != null ? status
                    : readStatus(chunk, new CollectFields(new FieldSelector("Level", StringTag.TYPE, "Status")),
                            true);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** {@link #isFullyGenerated(CompoundTag)} against a raw chunk's NBT bytes. */
    static boolean isFullyGenerated(byte[] nbt) {
        return isFullyGenerated(() -> new DataInputStream(new ByteArrayInputStream(nbt)));
    }

    /** Reads only the status; a missing or unreadable one counts as fully generated. */
    private static boolean isFullyGenerated(ChunkStream chunk) {
        try {
            String status = readStatus(chunk, new CollectFields(new FieldSelector(StringTag.TYPE, "Status")), false);
            if (status == null) {
                status = readStatus(chunk, new CollectFields(new FieldSelector("Level", StringTag.TYPE, "Status")),
                        true);
            }
            return status == null || isFullStatus(status);
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /** Whether {@code chunk} is set in the region bitmaps of {@code stored}. */
    static boolean isStored(Map<Long, long[]> stored, long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        long[] bits = stored.get(Mc.pack(x >> 5, z >> 5));
        // x >> 5 floors for negative chunks and x & 31 gives the offset inside the region. For
        // example chunk (-1, 40) is region (-1, 1), index 31 * 32 + 8 = 1000.
        int index = (x & 31) * 32 + (z & 31);
        return bits != null && (bits[index >>> 6] & (1L << index)) != 0;
    }

    /**
     * Which of {@code positions} the server holds with a full chunk
     * ({@link LevelChunk} or {@link ImposterProtoChunk}) as its latest version.
     */
    static CompletableFuture<LongSet> findHeldFullByServer(ServerLevel level, LongCollection positions) {
        return level.getServer().submit(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                // Updating, then visible, then pending unload; the first holder found decides.
                ChunkHolder holder = chunkMap.pregen$getUpdatingChunk(pos);
                if (holder == null) {
                    holder = chunkMap.pregen$getVisibleChunk(pos);
                }
                if (holder == null) {
                    // A holder waiting to unload is in neither map above.
                    holder = chunkMap.pregen$getPendingUnloads().get(pos);
                }
                if (holder != null && isFull(holder.getLatestChunk())) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    static boolean isFull(ChunkAccess chunk) {
        return chunk instanceof LevelChunk || chunk instanceof ImposterProtoChunk;
    }

    /**
     * Streams a chunk's NBT, collecting only the selected fields. Returns null
     * when there is no chunk or no {@code Status}.
     */
    private static String readStatus(ChunkStream chunk, CollectFields fields, boolean nested)
            throws IOException {
        // A null resource is allowed here; try-with-resources skips closing it.
        try (DataInputStream in = chunk.open()) {
            if (in == null) {
                return null;
            }
            // CollectFields stops the parse from building anything but the selected Status, so the
            // rest of the chunk is not materialised.
            NbtIo.parse(in, fields, NbtAccounter.unlimitedHeap());
            if (fields.getResult() instanceof CompoundTag root) {
                CompoundTag holder = nested ? McNbt.compound(root, "Level") : root;
                return holder.contains("Status") ? McNbt.string(holder, "Status", "") : null;
            }
            return null;
        }
    }

    /**
     * Several spellings of the final status are accepted.
     */
    private static boolean isFullStatus(String status) {
        return status.equals("minecraft:full") || status.equals("full")
                || status.equals("fullchunk") || status.equals("postprocessed");
    }

    /**
     * Which of {@code positions} are stored or queued for saving. Regions
     * without a file on disk are answered without opening them.
     */
    CompletableFuture<LongSet> findStored(LongCollection positions) {
        return thread.submit(() -> {
            try {
                return collectStored(positions);
            } catch (IOException | RuntimeException e) {
                throw e instanceof IOException io ? new UncheckedIOException(io) : (RuntimeException) e;
            }
        });
    }

    private LongSet collectStored(LongCollection positions) throws IOException {
        RegionFileStorageAccessor storage = thread.storage();
        Path folder = storage.pregen$getFolder();
        Map<Long, Boolean> regionExists = new HashMap<>();
        LongSet stored = new LongOpenHashSet();
        for (long packed : positions) {
            ChunkPos pos = Mc.unpack(packed);
            // A queued save counts as stored even when its region file does not exist yet.
            QueuedSave queued = thread.queued(pos);
            if (queued != null) {
                stored.add(packed);
                continue;
            }
            // File existence is checked once per region, not once per chunk.
            boolean exists = regionExists.computeIfAbsent(Mc.pack(pos.getRegionX(), pos.getRegionZ()),
                    ignored -> Files.exists(folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca")));
            if (!exists) {
                continue;
            }
            // Reached only when the file exists, so probing does not create region files.
            RegionFile region = storage.pregen$getRegionFile(pos);
            if (region.hasChunk(pos)) {
                stored.add(packed);
            }
        }
        return stored;
    }

    /** Overlays seam writes onto the saved chunks. Returns the number of chunks rewritten. */
    CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes) {
        return mergeIntoSaved(writes, Map.of(), 0);
    }

    /**
     * Overlays seam writes and reached light onto the saved chunks in one
     * region pass.
     *
     * @param bottomLightSection the lowest light section of the world
     */
    CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes,
            Map<Long, GridLight.ChunkLight> light, int bottomLightSection) {
        return mergeIntoSaved(writes, light, Map.of(), bottomLightSection);
    }

    /**
     * Overlays seam writes, reached light and relit light onto the saved
     * chunks in one region pass.
     *
     * @param relit light written over fully generated saved chunks, which are
     * then marked lit
     * Returns the number of chunks rewritten.
     */
    CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes,
            Map<Long, GridLight.ChunkLight> light, Map<Long, GridLight.ChunkLight> relit, int bottomLightSection) {
        // Insertion order is kept, so regions are merged in first-seen order: writes keys, then
        // light, then relit.
        Map<Long, List<Long>> byRegion = new LinkedHashMap<>();
        Set<Long> all = new LinkedHashSet<>(writes.keySet());
        all.addAll(light.keySet());
        all.addAll(relit.keySet());
        for (long chunk : all) {
            byRegion.computeIfAbsent(Mc.pack(ChunkPos.getX(chunk) >> 5, ChunkPos.getZ(chunk) >> 5),
                    ignored -> new ArrayList<>()).add(chunk);
        }
        // A one-element array, since the lambdas need an effectively final target; the chained
        // tasks add to it one after another.
        int[] merged = new int[1];
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (Map.Entry<Long, List<Long>> region : byRegion.entrySet()) {
            chain = chain.thenCompose(ignored -> thread.submit(() -> {
                try {
                    merged[0] += mergeRegion(region.getKey(), region.getValue(), writes, light, relit, bottomLightSection);
                    return null;
                } catch (IOException | RuntimeException e) {
                    throw e instanceof IOException io ? new UncheckedIOException(io)
                            : (RuntimeException) e;
                }
            }));
        }
        return chain.thenApply(ignored -> merged[0]);
    }

    private int mergeRegion(long regionKey, List<Long> chunks,
            Map<Long, List<SeamWrites.Write>> writes, Map<Long, GridLight.ChunkLight> light,
            Map<Long, GridLight.ChunkLight> relit, int bottomLightSection) throws IOException {
        RegionFileStorageAccessor storage = thread.storage();
        int merged = 0;
        try {
            RegionFile region = fastHandle(storage, regionKey);
            for (long packed : chunks) {
                ChunkPos pos = Mc.unpack(packed);
                QueuedSave queued = thread.queued(pos);
                // Chunks still in the world's save queue are neither merged nor counted.
                if (queued != null) {
                    continue;
                }
                CompoundTag tag;
                try (DataInputStream in = region.getChunkDataInputStream(pos)) {
                    if (in == null) {
                        continue;
                    }
                    tag = NbtIo.read(in);
                }
                // Read before any edits, so putLight sees the lit flag as stored.
                boolean lit = McNbt.boolOr(tag, "isLightOn", false);
                List<SeamWrites.Write> chunkWrites = writes.get(packed);
                boolean changed = chunkWrites != null && SeamWrites.applyToSaved(tag, chunkWrites);
                GridLight.ChunkLight reached = light.get(packed);
                if (reached != null) {
                    changed |= SeamWrites.putLight(tag, reached.block(), reached.sky(), bottomLightSection, true, lit);
                }
                GridLight.ChunkLight again = relit.get(packed);
                // Relit light runs after reached light, so it wins for a chunk in both maps. It
                // only applies to fully generated chunks, and it always counts as a change.
                if (again != null && isFullyGenerated(tag)) {
                    // Relit light is written over the stored light and the chunk marked lit.
                    SeamWrites.putLight(tag, again.block(), again.sky(), bottomLightSection, false, true);
                    tag.putBoolean("isLightOn", true);
                    changed = true;
                }
                if (!changed) {
                    continue;
                }
                // Rewritten chunks are always deflate-compressed, whatever compression they were
                // read with.
                RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                }
                ((RegionFileInvoker) (Object) region).pregen$write(pos, framed.frame());
                merged++;
            }
        } finally {
            releaseFastHandle(storage, regionKey);
        }
        return merged;
    }

    /**
     * One enqueued write job: {@code progress} for live counts, {@code done}
     * completing once every batch has been written.
     */
    record PendingWrite(WriteResult progress, CompletableFuture<WriteResult> done) {
    }

    /** Writes chunks, keeping stored or queued ones that are already fully generated. */
    PendingWrite writeNew(List<EncodedChunk> chunks) {
        return write(chunks, false);
    }

    /** Like {@link #writeNew}, but also keeps stored chunks that are past FEATURES. */
    PendingWrite writeBorder(List<EncodedChunk> chunks) {
        return write(chunks, false, true);
    }

    /**
     * @param overwrite write the chunk even when the region already has it
     */
    PendingWrite write(List<EncodedChunk> chunks, boolean overwrite) {
        return write(chunks, overwrite, false);
    }

    /**
     * @param keepFeatured also skip a stored chunk that is past FEATURES, not
     * just a fully generated one
     */
    private PendingWrite write(List<EncodedChunk> chunks, boolean overwrite, boolean keepFeatured) {
        Map<Long, List<EncodedChunk>> byRegion = new LinkedHashMap<>();
        for (EncodedChunk chunk : chunks) {
            long region = Mc.pack(chunk.pos().getRegionX(), chunk.pos().getRegionZ());
            byRegion.computeIfAbsent(region, ignored -> new ArrayList<>()).add(chunk);
        }
        WriteResult result = new WriteResult(chunks.size(), byRegion.size());
        CompletableFuture<WriteResult> chain = CompletableFuture.completedFuture(result);
        for (Map.Entry<Long, List<EncodedChunk>> region : byRegion.entrySet()) {
            List<EncodedChunk> regionChunks = region.getValue();
            for (int start = 0; start < regionChunks.size(); start += writeBatch) {
                List<EncodedChunk> batch = regionChunks.subList(start,
                        Math.min(regionChunks.size(), start + writeBatch));
                // Each batch is its own storage-thread task, queued only after the previous one finished.
                boolean lastOfRegion = start + writeBatch >= regionChunks.size();
                chain = chain.thenCompose(ignored -> thread.submit(() -> {
                    try {
                        writeBatch(region.getKey(), batch, lastOfRegion, result, overwrite, keepFeatured);
                        return result;
                    } catch (IOException | RuntimeException e) {
                        throw e instanceof IOException io ? new UncheckedIOException(io)
                                : (RuntimeException) e;
                    }
                }));
            }
        }
        // Returned at once, so progress can be read while the chain runs.
        return new PendingWrite(result, chain);
    }

    /** Writes a batch through the region's fast handle (see {@link #fastHandle}). */
    private void writeBatch(long regionKey, List<EncodedChunk> chunks, boolean lastOfRegion,
            WriteResult result, boolean overwrite, boolean keepFeatured) throws IOException {
        // ioNanos covers the whole batch, status reads included.
        long started = System.nanoTime();
        RegionFileStorageAccessor storage = thread.storage();
        int written = 0;
        int skipped = 0;
        try {
            RegionFile region = fastHandle(storage, regionKey);
            for (EncodedChunk chunk : chunks) {
                QueuedSave queued = thread.queued(chunk.pos());
                if (!overwrite) {
                    // A queued save decides by its own payload. Otherwise only a chunk already in
                    // the region is kept: fully generated, or with keepFeatured, past FEATURES.
                    boolean keep = queued != null
                            ? queued.isFullyGenerated()
                            : region.hasChunk(chunk.pos()) && (isFullyGenerated(region, chunk.pos())
                                    || (keepFeatured && featuresPlaced(statusOf(region, chunk.pos()))));
                    if (keep) {
                        skipped++;
                        continue;
                    }
                }
                if (queued != null) {
                    // A save still queued for this chunk would later overwrite
                    // our data, so it gets rewritten with it.
                    queued.replaceWith(decode(chunk));
                }
                ((RegionFileInvoker) (Object) region).pregen$write(chunk.pos(), chunk.frame().duplicate());
                written++;
            }
        } finally {
            // The handle stays open for the region's later batches.
            if (lastOfRegion) {
                releaseFastHandle(storage, regionKey);
            }
            // The counters are volatile for readers on other threads. They are only added to from
            // the batch tasks, which the chain runs one after another.
            result.written += written;
            result.skippedExisting += skipped;
            if (lastOfRegion) {
                result.regionsDone++;
            }
            result.ioNanos += System.nanoTime() - started;
        }
    }

    /**
     * The region handle this class opened for {@code regionKey}, kept in the
     * storage's cache across the region's batches until
     * {@link #releaseFastHandle}. Any other cached handle for the region is
     * closed and replaced.
     */
    private RegionFile fastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
        Long2ObjectLinkedOpenHashMap<RegionFile> cache = storage.pregen$getRegionCache();
        RegionFile ours = fastHandles.get(regionKey);
        RegionFile cached = cache.get(regionKey);
        // Reused only while the storage cache still maps this exact handle; moving it to the front
        // keeps it from being the least recently used entry.
        if (ours != null && cached == ours) {
            cache.getAndMoveToFirst(regionKey);
            return ours;
        }
        // Any other handle the storage cached for this region is closed before opening ours, so
        // only one handle is open on the file.
        if (cached != null) {
            cache.remove(regionKey);
            cached.close();
        }
        // Evicts the least recently used entry before inserting, so a cache that started at or
        // below the limit stays at or below it.
        if (cache.size() >= MAX_OPEN_REGIONS) {
            cache.removeLast().close();
        }
        Path folder = storage.pregen$getFolder();
        // The region file may not exist yet, and its folder may not either.
        Files.createDirectories(folder);
        Path file = folder.resolve("r." + ChunkPos.getX(regionKey) + "." + ChunkPos.getZ(regionKey) + ".mca");
        // Opened with deflate and without sync writes.
        ours = new RegionFile(((RegionFileStorage) storage).info(), file, folder, RegionFileVersion.VERSION_DEFLATE, false);
        cache.putAndMoveToFirst(regionKey, ours);
        fastHandles.put(regionKey, ours);
        return ours;
    }

    /** Closes the region's fast handle if the cache still maps it. */
    private void releaseFastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
        RegionFile ours = fastHandles.remove(regionKey);
        // If the cache no longer holds our handle, it was removed or replaced there, and any
        // replacement is left open.
        if (ours != null && storage.pregen$getRegionCache().get(regionKey) == ours) {
            storage.pregen$getRegionCache().remove(regionKey);
            ours.close();
        }
    }

    /**
     * Writes already-framed chunks through the region's fast handle, following
     * {@code rule} for chunks already stored. With {@code dryRun} nothing is
     * written or created, and the same decisions give the result the write would.
     */
    PregenWorlds.WriteResult writeFrames(List<PregenWorlds.ChunkWrite> chunks, PregenWorlds.WriteRule rule,
            boolean dryRun) throws IOException {
        Map<Long, List<PregenWorlds.ChunkWrite>> byRegion = new LinkedHashMap<>();
        for (PregenWorlds.ChunkWrite chunk : chunks) {
            ChunkPos pos = Mc.unpack(chunk.chunk());
            byRegion.computeIfAbsent(Mc.pack(pos.getRegionX(), pos.getRegionZ()), ignored -> new ArrayList<>()).add(chunk);
        }
        LongArrayList written = new LongArrayList();
        int[] counts = new int[2]; // [replaced, kept]
        for (Map.Entry<Long, List<PregenWorlds.ChunkWrite>> region : byRegion.entrySet()) {
            List<PregenWorlds.ChunkWrite> regionChunks = region.getValue();
            for (int start = 0; start < regionChunks.size(); start += writeBatch) {
                List<PregenWorlds.ChunkWrite> batch = regionChunks.subList(start,
                        Math.min(regionChunks.size(), start + writeBatch));
                boolean lastOfRegion = start + writeBatch >= regionChunks.size();
                // Each batch is joined before the next is submitted, so written and counts are
                // only touched by one task at a time, and the method returns after all writes.
                PregenWorldsImpl.join(thread.submit(() -> {
                    try {
                        writeFrameBatch(region.getKey(), batch, lastOfRegion, rule, dryRun, written, counts);
                        return true;
                    } catch (IOException | RuntimeException e) {
                        throw e instanceof IOException io ? new UncheckedIOException(io)
                                : (RuntimeException) e;
                    }
                }));
            }
        }
        return new PregenWorlds.WriteResult(written.toLongArray(), counts[0], counts[1]);
    }

    private void writeFrameBatch(long regionKey, List<PregenWorlds.ChunkWrite> chunks, boolean lastOfRegion,
            PregenWorlds.WriteRule rule, boolean dryRun, LongArrayList written, int[] counts)
            throws IOException {
        RegionFileStorageAccessor storage = thread.storage();
        try {
            RegionFile region = dryRun ? existingRegion(storage, regionKey) : fastHandle(storage, regionKey);
            for (PregenWorlds.ChunkWrite chunk : chunks) {
                ChunkPos pos = Mc.unpack(chunk.chunk());
                // A chunk the world still has queued for saving is kept.
                if (thread.queued(pos) != null) {
                    counts[1]++;
                    continue;
                }
                if (region != null && region.hasChunk(pos)) {
                    if (!mayReplace(region, pos, chunk, rule)) {
                        counts[1]++;
                        continue;
                    }
                    counts[0]++;
                }
                if (!dryRun) {
                    ((RegionFileInvoker) (Object) region).pregen$write(pos, chunk.frame().duplicate());
                }
                written.add(chunk.chunk());
            }
        } finally {
            if (lastOfRegion && !dryRun) {
                releaseFastHandle(storage, regionKey);
            }
        }
    }

    /** The region's file if it exists (a dry run creates none), else null. */
    private static RegionFile existingRegion(RegionFileStorageAccessor storage, long regionKey)
            throws IOException {
        int x = ChunkPos.getX(regionKey);
        int z = ChunkPos.getZ(regionKey);
        return Files.exists(storage.pregen$getFolder().resolve("r." + x + "." + z + ".mca"))
                ? storage.pregen$getRegionFile(new ChunkPos(x << 5, z << 5)) : null;
    }

    /** Whether the rule lets {@code chunk} overwrite what is on disk. */
    private static boolean mayReplace(RegionFile region, ChunkPos pos, PregenWorlds.ChunkWrite chunk,
            PregenWorlds.WriteRule rule) throws IOException {
        return switch (rule) {
            // Never replaces a stored chunk.
            case ABSENT -> false;
            case ABSENT_OR_PART_GENERATED -> chunk.fullyGenerated() && !isFullyGenerated(region, pos);
            case ABSENT_OR_UNCHANGED -> {
                // Without a base hash there is nothing to compare against, so the stored chunk is
                // kept.
                if (chunk.baseHash() == null) {
                    yield false;
                }
                try (DataInputStream in = region.getChunkDataInputStream(pos)) {
                    // The hash is over uncompressed NBT, so a stored chunk matches its base
                    // however it was compressed.
                    yield in != null && Arrays.equals(hash(NbtIo.read(in)), chunk.baseHash());
                }
            }
        };
    }

    /** Serialises {@code tag} exactly as a region file stores it. */
    static ByteBuffer encode(CompoundTag tag) throws IOException {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(
                RegionFileVersion.VERSION_DEFLATE.wrap(compressed))) {
            NbtIo.write(tag, out);
        }
        byte[] data = compressed.toByteArray();
        // Frame layout: 4-byte big-endian length counting the compression byte and payload, the
        // compression id, then the payload. For example 1000 compressed bytes give a 1005-byte
        // buffer with length 1001.
        ByteBuffer frame = ByteBuffer.allocate(5 + data.length);
        // flip() leaves the buffer positioned at 0, ready to be read or written out.
        frame.putInt(1 + data.length).put((byte) RegionFileVersion.VERSION_DEFLATE.getId()).put(data).flip();
        return frame;
    }

    /** SHA-256 of {@code tag}'s uncompressed NBT encoding. */
    static byte[] hash(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.write(tag, out);
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    /** Inverse of {@link #encode}: a frame back to its tag. */
    static CompoundTag decode(EncodedChunk chunk) throws IOException {
        // duplicate() keeps the chunk's own buffer position where it was.
        ByteBuffer frame = chunk.frame().duplicate();
        // int length (incl. the compression byte) + compression byte + payload
        frame.getInt();
        // The compression id is read as unsigned.
        int compression = Byte.toUnsignedInt(frame.get());
        RegionFileVersion version = RegionFileVersion.fromId(compression);
        if (version == null) {
            throw new IOException("Unknown chunk compression " + compression);
        }
        // The payload is everything after the id byte; the length field is read past, not checked.
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        try (DataInputStream in = new DataInputStream(
                version.wrap(new ByteArrayInputStream(bytes)))) {
            return NbtIo.read(in);
        }
    }
}
