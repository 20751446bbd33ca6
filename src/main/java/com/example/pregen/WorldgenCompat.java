package com.example.pregen;

import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.SurfaceRulePruning;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.SingleValuePalette;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.OreVeinifier;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.BlockLightSectionStorage;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.refmap.IReferenceMapper;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Checks, against the mixins other installed mods register with Mixin, whether the
 * generation shortcuts may run. A shortcut that another mod's change would make
 * produce a different world is turned off.
 */
public final class WorldgenCompat {
    /** This mod's own mixin config, exempt from the checks. */
    private static final String OWN_MIXIN_CONFIG = "pregen.mixins.json";

    /* Memoised: each answer is computed once from the mixin registry. */
    private static volatile Boolean aquiferOptimizationAllowed;
    private static volatile Boolean fastNoiseFillAllowed;
    /** Configs whose mixins into the noise classes do not count against the cell-skipping fill. */
    private static final Set<String> FILL_NEUTRAL_CONFIGS = Set.of(
            "fabric-biome-api-v1.mixins.json"
    );
    /** Mixins into the noise classes that do not count against the cell-skipping fill. */
    private static final Set<String> FILL_NEUTRAL_MIXINS = Set.of(
            "net.caffeinemc.mods.lithium.mixin.gen.cached_generator_settings.NoiseBasedChunkGeneratorMixin",
            "me.jellysquid.mods.lithium.mixin.gen.cached_generator_settings.NoiseChunkGeneratorMixin",
            "com.abdelaziz.canary.mixin.gen.cached_generator_settings.NoiseBasedChunkGeneratorMixin",
            "com.ishland.c2me.base.mixin.access.IAquiferSamplerImpl",
            "com.ishland.c2me.base.mixin.access.IChunkNoiseSampler",
            "com.ishland.c2me.base.mixin.access.IChunkNoiseSamplerDensityInterpolator",
            "com.ishland.c2me.base.mixin.access.INoiseChunkGenerator",
            "com.ishland.c2me.base.mixin.access.IStructureWeightSampler",
            "com.ishland.c2me.fixes.worldgen.threading_issues.mixin.threading.MixinNoiseChunkGenerator",
            "com.ishland.c2me.opts.worldgen.general.mixin.random_instances.MixinRedirectAtomicSimpleRandom",
            "com.ishland.c2me.opts.worldgen.vanilla.mixin.aquifer.MixinAquiferSamplerImpl",
            "com.ishland.c2me.opts.worldgen.vanilla.mixin.structure_weight_sampler.MixinStructureWeightSampler",
            "com.ishland.c2me.rewrites.chunksystem.mixin.MixinNoiseChunkGenerator"
    );
    /** Known mixins that no check counts against a shortcut. */
    private static final Set<String> NEUTRAL_MIXINS = Set.of(
            "org.embeddedt.modernfix.common.mixin.perf.optimize_surface_rules.NoiseBasedChunkGeneratorMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.NoiseChunkMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.MaterialRuleListMixin",
            "org.embeddedt.modernfix.common.mixin.bugfix.chunk_deadlock.ChunkMapLoadMixin"
    );
    /** Known mixins into feature placement that are exempt from the feature-placement check. */
    private static final Set<String> PARALLEL_SAFE_FEATURE_MIXINS = Set.of(
            "com.gregtechceu.gtceu.core.mixins.ChunkGeneratorMixin"
    );
    /** Known mixins that the default change check ignores, because they agree with the fused path. */
    private static final Set<String> FUSED_COMPATIBLE_MIXINS = Set.of(
            "com.ishland.c2me.opts.worldgen.general.mixin.random_instances.MixinRedirectAtomicSimpleRandom",
            "org.codeberg.zenxarch.fastnoise.mixin.perf.noise.NoiseChunkGeneratorMixin",
            "com.ishland.c2me.rewrites.chunksystem.mixin.MixinNoiseChunkGenerator"
    );
    /** Configs whose mixins into the replaced chunk steps are treated as neutral. */
    static final Set<String> STEP_NEUTRAL_CONFIGS = Set.of("fabric-lifecycle-events-v1.mixins.json");
    /** Known mixins into the surface rules and biome lookups whose changes agree with the surface
     * shortcuts. */
    private static final Set<String> SURFACE_EQUIVALENT_MIXINS = Set.of(
            "org.embeddedt.modernfix.common.mixin.perf.optimize_surface_rules.SurfaceSystemMixin",
            "org.embeddedt.modernfix.common.mixin.perf.optimize_surface_rules.BiomeConditionSourceMixin",
            "com.ishland.c2me.opts.allocs.mixin.surfacebuilder.MixinMaterialRuleContext",
            "com.ishland.c2me.opts.allocs.mixin.surfacebuilder.MixinMaterialRulesSequenceBlockStateRule",
            "com.ishland.c2me.opts.allocs.mixin.surfacebuilder.MixinMaterialRulesSequenceMaterialRule",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.SequenceRuleMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.SurfaceRulesMixin",
            "org.embeddedt.modernfix.common.mixin.perf.worldgen_allocation.SurfaceRulesContextMixin",
            "com.ishland.c2me.opts.natives_math.mixin.MixinBiomeAccess"
    );
    /** SurfaceRules.Context methods whose body the shortcuts depend on. */
    private static final Set<String> SURFACE_CONTEXT_METHODS = Set.of("<init>", "updateY", "method_39073");
    /** SurfaceSystem.buildSurface, whose arguments define what the shortcuts replicate. */
    private static final Set<String> SURFACE_STEP_METHODS = Set.of("buildSurface", "method_39106");
    /** BiomeManager methods on the path the biome shortcut removes. */
    private static final Set<String> BIOME_LOOKUP_METHODS = Set.of("getBiome", "method_22393");
    /** Noise biome lookups reached by the surface rules. */
    private static final Set<String> NOISE_BIOME_METHODS = Set.of("getNoiseBiome", "getBiomeManager",
            "method_16359", "method_22385");
    /** The biome condition of the surface rules, under Mojang and intermediary names. */
    private static final List<String> BIOME_CONDITION_CLASSES = List.of(
            "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource$1BiomeCondition",
            "net.minecraft.class_6686$class_6689$class_6690"
    );
    private static volatile Boolean surfaceShortcutsAllowed;
    /** Context methods the deeper surface shortcut depends on. */
    private static final Set<String> DEEP_SURFACE_CONTEXT_METHODS =
            Set.of("updateXZ", "getMinSurfaceLevel", "method_39072", "method_39551");
    /** SurfaceSystem methods the deeper surface shortcut depends on. */
    private static final Set<String> DEEP_SURFACE_STEP_METHODS = Set.of("getSurfaceDepth", "method_39552");
    /** The vertical gradient condition of the surface rules, matched by name because it is not
     * public. */
    private static final List<String> GRADIENT_CONDITION_CLASSES = List.of(
            "net.minecraft.world.level.levelgen.SurfaceRules$VerticalGradientConditionSource$1VerticalGradientCondition",
            "net.minecraft.class_6686$class_6775$class_6776"
    );
    /**
     * Each of these stays null until first asked and then holds the answer for the rest of the
     * run. Two threads asking at once may both compute it; the race only repeats the work, and the
     * last write wins.
     */
    private static volatile Boolean deepSurfaceAllowed;
    private static volatile Boolean paletteGrowthAllowed;
    private static volatile Boolean oreHeightsAllowed;
    private static volatile Boolean blockBitsAllowed;
    /** Density function methods that map the noise router. */
    private static final Set<String> ROUTER_MAPPING_METHODS =
            Set.of("mapAll", "mapChildren", "method_40469", "method_41530");
    private static volatile Boolean noiseChunkWrapAllowed;
    /** Classes of the light engine that lighting on the worker threads relies on. */
    private static final List<Class<?>> LIGHT_ENGINE_CLASSES = List.of(
            LevelLightEngine.class,
            LightEngine.class,
            BlockLightEngine.class,
            SkyLightEngine.class,
            LayerLightSectionStorage.class,
            BlockLightSectionStorage.class,
            SkyLightSectionStorage.class,
            DataLayerStorageMap.class,
            ChunkSkyLightSources.class,
            DataLayer.class,
            ThreadedLevelLightEngine.class
    );
    /**
     * Mixins the light engine check ignores. This set takes the place of the fused-compatible set
     * in that check, so mixins ignored by the terrain check are not ignored there.
     */
    private static final Set<String> LIGHT_EQUIVALENT_MIXINS = Set.of(
            "com.ishland.c2me.fixes.worldgen.threading_issues.mixin.threading.MixinLightStorage",
            "com.ishland.c2me.threading.lighting.mixin.MixinServerLightingProvider"
    );
    private static volatile Boolean parallelLightAllowed;

    /** Mixins their mods declared compatible, mapped to the declaring mod. */
    private static final Map<String, String> DECLARED_COMPATIBLE = new ConcurrentHashMap<>();
    /** Mods that required vanilla terrain generation, mapped to their reason. */
    private static final Map<String, String> MINECRAFT_TERRAIN_REQUESTS = new ConcurrentHashMap<>();

    /** The pipeline choice together with the reason it was taken. */
    public record TerrainChoice(boolean fused, String reason) {}

    /** Records a mixin that its mod declares compatible. */
    static void declareCompatibleMixin(String mixinClassName, String declaredBy) {
        // Null or blank names are dropped, and the name is trimmed so surrounding spaces do not
        // stop it matching a mixin class name. A second declaration for the same mixin replaces
        // the declaring mod.
        if (mixinClassName != null && !mixinClassName.isBlank()) {
            DECLARED_COMPATIBLE.put(mixinClassName.trim(), declaredBy);
        }
    }

    /** Records a mod that requires vanilla terrain generation. */
    static void requireMinecraftTerrain(String modId, String reason) {
        if (modId != null && !modId.isBlank()) {
            // A null reason is stored as an empty string because ConcurrentHashMap accepts no null
            // values. Any entry, whatever its reason, sends the automatic setting to vanilla.
            MINECRAFT_TERRAIN_REQUESTS.put(modId.trim(), reason == null ? "" : reason);
        }
    }

    /** Whether a mixin is known neutral or declared compatible by its mod. */
    private static boolean neutral(String mixinClassName) {
        // Applies to every check in this class, unlike the per-check sets above.
        return NEUTRAL_MIXINS.contains(mixinClassName)
                || DECLARED_COMPATIBLE.containsKey(mixinClassName);
    }

    private WorldgenCompat() {
    }

    /**
     * Picks the fused or the vanilla terrain path. Order matters. The vanilla setting wins
     * outright. A generator that is not noise-based never takes the fused path, even when fused is
     * forced. Only the automatic setting goes on to require the exact generator class, no requests
     * from other mods and no foreign terrain mixins.
     */
    static TerrainChoice chooseTerrainPath(ChunkGenerator generator, PreGenConfig.TerrainPipeline setting) {
        if (setting == PreGenConfig.TerrainPipeline.VANILLA) {
            return new TerrainChoice(false, "terrain_pipeline=vanilla in config");
        }
        if (!(generator instanceof NoiseBasedChunkGenerator)) {
            return new TerrainChoice(false,
                    "generator " + generator.getClass().getName() + " is not noise-based");
        }
        // A forced fused path still scans for foreign mixins, but only to warn. The result is
        // fused either way.
        if (setting == PreGenConfig.TerrainPipeline.FUSED) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = terrainMixinConfigs(details);
            if (foreign.isEmpty()) {
                return new TerrainChoice(true, "terrain_pipeline=fused in config");
            }
            PreGenMod.LOGGER.warn(
                    "[PreGen] terrain_pipeline=fused is forced although other mods modify terrain "
                            + "generation {}: their changes are skipped and the terrain can come "
                            + "out wrong. terrain_pipeline=auto avoids this. Skipped: {}",
                    foreign, details);
            return new TerrainChoice(true, "terrain_pipeline=fused in config, skipping other mods' "
                    + "terrain changes " + foreign);
        }
        // An exact class match, so a subclass of the noise generator falls back to vanilla under
        // the automatic setting, while the instanceof test above lets it through when fused is
        // forced.
        if (generator.getClass() != NoiseBasedChunkGenerator.class) {
            return new TerrainChoice(false,
                    "custom generator " + generator.getClass().getName());
        }
        // One request is enough. The TreeMap copy lists the requesting mods in sorted order in the
        // reason.
        if (!MINECRAFT_TERRAIN_REQUESTS.isEmpty()) {
            return new TerrainChoice(false,
                    "requested by " + new TreeMap<>(MINECRAFT_TERRAIN_REQUESTS));
        }
        // Logged only. These mixins are already passed over by the neutral test during the scan
        // below.
        if (!DECLARED_COMPATIBLE.isEmpty()) {
            PreGenMod.LOGGER.info("[PreGen] Mixins their mods declare compatible: {}",
                    new TreeMap<>(DECLARED_COMPATIBLE));
        }
        List<String> details = new ArrayList<>();
        Set<String> foreign = terrainMixinConfigs(details);
        if (!foreign.isEmpty()) {
            PreGenMod.LOGGER.info("[PreGen] Terrain changes of other mods that the fused path would "
                    + "skip: {}", details);
            return new TerrainChoice(false,
                    "other mods modify terrain generation " + foreign);
        }
        return new TerrainChoice(true,
                "vanilla noise generator, no other mod changes the steps it replaces");
    }

    /** Generator methods the fused path does not call, under Mojang and intermediary names. */
    static final Set<String> FUSED_SKIPPED_GENERATOR_METHODS = Set.of(
            "createBiomes", "fillFromNoise", "method_38275", "method_38333",
            "method_12088", "method_38332");
    /** Chunk status tasks the fused path replaces, under Mojang and intermediary names. */
    static final Set<String> FUSED_SKIPPED_STEPS = Set.of(
            "generateBiomes", "generateNoise", "generateSurface",
            "method_57605", "method_57607", "method_57599");

    /** Configs whose mixins touch feature placement; computed once. */
    private static volatile List<String> featurePlacementMixins;

    /** Configs with a mixin that changes a step the fused path replaces. */
    static Set<String> terrainMixinConfigs() {
        return terrainMixinConfigs(null);
    }

    static Set<String> terrainMixinConfigs(List<String> details) {
        // The TreeSet merges the configs found under both targets without repeats and keeps them
        // sorted, so the reason text does not depend on registry order.
        Set<String> foreign = new TreeSet<>(changingMixinConfigs(
                NoiseBasedChunkGenerator.class, FUSED_SKIPPED_GENERATOR_METHODS, details));
        foreign.addAll(changingMixinConfigs(
                ChunkStatusTasks.class, FUSED_SKIPPED_STEPS, details));
        return foreign;
    }

    public static boolean aquiferOptimizationAllowed() {
        Boolean allowed = aquiferOptimizationAllowed;
        if (allowed == null) {
            // Any foreign mixin into the aquifer turns the shortcut off.
            List<String> foreign = foreignMixinConfigs(Aquifer.NoiseBasedAquifer.class);
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Aquifer shortcut disabled: other mods modify aquifers {}", foreign);
            }
            aquiferOptimizationAllowed = allowed;
        }
        return allowed;
    }

    public static boolean fastNoiseFillAllowed() {
        Boolean allowed = fastNoiseFillAllowed;
        if (allowed == null) {
            // Any foreign mixin into the classes below turns the fill off, except the known
            // neutral mixins and configs.
            Set<String> foreign = new TreeSet<>();
            for (Class<?> target : List.of(NoiseBasedChunkGenerator.class, NoiseChunk.class,
                    NoiseChunk.NoiseInterpolator.class, Aquifer.NoiseBasedAquifer.class,
                    Beardifier.class, OreVeinifier.class, MaterialRuleList.class)) {
                // Mixins in FILL_NEUTRAL_MIXINS are skipped per class, and configs in
                // FILL_NEUTRAL_CONFIGS are removed afterwards as a whole. An "unknown (...)" entry
                // from an unreadable registry is never removed, so it keeps the fill off.
                foreign.addAll(foreignMixinConfigs(target, FILL_NEUTRAL_MIXINS));
            }
            foreign.removeAll(FILL_NEUTRAL_CONFIGS);
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Cell-skipping terrain fill disabled: other mods "
                        + "modify terrain noise {}", foreign);
            }
            fastNoiseFillAllowed = allowed;
        }
        return allowed;
    }

    public static boolean noiseChunkWrapAllowed() {
        Boolean allowed = noiseChunkWrapAllowed;
        if (allowed == null) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = new TreeSet<>();
            for (Class<?> target : List.of(DensityFunctions.HolderHolder.class,
                    DensityFunctions.Spline.class, DensityFunctions.Spline.Coordinate.class)) {
                // Only changes to the router-mapping methods count. A mixin into these classes
                // that changes nothing else of them is ignored.
                foreign.addAll(changingMixinConfigs(target, ROUTER_MAPPING_METHODS, details));
            }
            if (!foreign.isEmpty()) {
                PreGenMod.LOGGER.info("[PreGen] Faster noise router building disabled: other mods "
                        + "modify density functions {}: {}", foreign, details);
            }
            // The wrap also needs the cell-skipping fill. When density functions are already
            // changed, that check is not run here.
            allowed = foreign.isEmpty() && fastNoiseFillAllowed();
            noiseChunkWrapAllowed = allowed;
        }
        return allowed;
    }

    public static boolean parallelLightAllowed() {
        Boolean allowed = parallelLightAllowed;
        if (allowed == null) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = new TreeSet<>();
            for (Class<?> target : LIGHT_ENGINE_CLASSES) {
                // A null method set makes any change to these classes count.
                // LIGHT_EQUIVALENT_MIXINS replaces the fused-compatible set, so mixins exempt from
                // the terrain check can still turn lighting off.
                foreign.addAll(changingMixinConfigs(target, null, details, LIGHT_EQUIVALENT_MIXINS));
            }
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Lighting on the worker threads disabled: other mods "
                        + "modify the light engine {}: {}", foreign, details);
            }
            parallelLightAllowed = allowed;
        }
        return allowed;
    }

    public static boolean surfaceShortcutsAllowed() {
        Boolean allowed = surfaceShortcutsAllowed;
        if (allowed == null) {
            List<String> details = new ArrayList<>();
            Set<String> foreign = new TreeSet<>();
            List<Class<?>> rules = new ArrayList<>();
            for (Class<?> member : SurfaceRules.class.getDeclaredClasses()) {
                // The context is left out here and checked below only for SURFACE_CONTEXT_METHODS.
                // Every other nested class of SurfaceRules counts for any change.
                if (member != SurfaceRulePruning.contextClass()) {
                    rules.add(member);
                }
            }
            // The context counts only where a changed method is one the shortcuts depend on.
            foreign.addAll(changingMixinConfigs(SurfaceRulePruning.contextClass(),
                    SURFACE_CONTEXT_METHODS, details, SURFACE_EQUIVALENT_MIXINS));
            for (String name : BIOME_CONDITION_CLASSES) {
                try {
                    // Loaded without initialising, so the lookup runs no static initialiser. Only
                    // one of the two names exists under a given mapping.
                    rules.add(Class.forName(name, false, SurfaceRules.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // Absent under the other mappings.
                }
            }
            for (Class<?> target : rules) {
                foreign.addAll(changingMixinConfigs(target, null, details, SURFACE_EQUIVALENT_MIXINS));
            }
            foreign.addAll(changingMixinConfigs(SurfaceSystem.class, SURFACE_STEP_METHODS,
                    details, SURFACE_EQUIVALENT_MIXINS));
            // The shortcut calls the surface system itself, passing the generator's buildSurface.
            foreign.addAll(changingMixinConfigs(NoiseBasedChunkGenerator.class, SURFACE_STEP_METHODS,
                    details, SURFACE_EQUIVALENT_MIXINS));
            foreign.addAll(changingMixinConfigs(BiomeManager.class, BIOME_LOOKUP_METHODS,
                    details, SURFACE_EQUIVALENT_MIXINS));
            // Mixins are registered per target class, so the interface and the region class are
            // looked up separately.
            foreign.addAll(changingMixinConfigs(LevelReader.class, NOISE_BIOME_METHODS,
                    details, SURFACE_EQUIVALENT_MIXINS));
            foreign.addAll(changingMixinConfigs(WorldGenRegion.class, NOISE_BIOME_METHODS,
                    details, SURFACE_EQUIVALENT_MIXINS));
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Surface rule shortcuts disabled: other mods modify "
                        + "surface rules or biome lookups {}: {}", foreign, details);
            }
            surfaceShortcutsAllowed = allowed;
        }
        return allowed;
    }

    /** Whether the ore height shortcut may run: no other mod modifies the ore feature or
     * heightmaps. */
    public static boolean oreHeightsAllowed() {
        Boolean allowed = oreHeightsAllowed;
        if (allowed == null) {
            Set<String> foreign = new TreeSet<>();
            foreign.addAll(foreignMixinConfigs(OreFeature.class, Set.of()));
            foreign.addAll(foreignMixinConfigs(Heightmap.class, Set.of()));
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Ore height shortcut disabled: other mods modify the "
                        + "ore feature or heightmaps {}", foreign);
            }
            oreHeightsAllowed = allowed;
        }
        return allowed;
    }

    /** Whether the palette growth shortcut may run: no other mod modifies the block container's
     * data, palettes or bit storages. */
    public static boolean paletteGrowthAllowed() {
        Boolean allowed = paletteGrowthAllowed;
        if (allowed == null) {
            Set<String> foreign = new TreeSet<>();
            Class<?> data = BlockBits.dataClass();
            // When the data class cannot be found, a placeholder entry keeps the shortcut off
            // instead of letting an unchecked class pass.
            if (data == null) {
                foreign.add("unknown (the container's data)");
            } else {
                foreign.addAll(foreignMixinConfigs(data, Set.of()));
            }
            for (Class<?> target : List.of(SingleValuePalette.class, LinearPalette.class,
                    SimpleBitStorage.class, ZeroBitStorage.class)) {
                foreign.addAll(foreignMixinConfigs(target, Set.of()));
            }
            allowed = foreign.isEmpty();
            if (!allowed) {
                PreGenMod.LOGGER.info("[PreGen] Palette growth shortcut disabled: other mods "
                        + "modify block containers {}", foreign);
            }
            paletteGrowthAllowed = allowed;
        }
        return allowed;
    }

    public static boolean blockBitsAllowed() {
        Boolean allowed = blockBitsAllowed;
        if (allowed == null) {
            // Builds on the palette growth shortcut. The chunk section and container are checked
            // only when that one is allowed.
            allowed = paletteGrowthAllowed();
            if (allowed) {
                Set<String> foreign = new TreeSet<>();
                foreign.addAll(foreignMixinConfigs(LevelChunkSection.class, Set.of()));
                foreign.addAll(foreignMixinConfigs(PalettedContainer.class, Set.of()));
                allowed = foreign.isEmpty();
                if (!allowed) {
                    PreGenMod.LOGGER.info("[PreGen] Writing runs of blocks at once disabled: "
                            + "other mods modify chunk sections {}", foreign);
                }
            }
            blockBitsAllowed = allowed;
        }
        return allowed;
    }

    /** Whether the surface shortcut below the ground may run. It requires the surface shortcuts,
     * and that no other mod changes the context methods, surface depth or height tests it relies
     * on. */
    public static boolean deepSurfaceAllowed() {
        Boolean allowed = deepSurfaceAllowed;
        if (allowed == null) {
            // Builds on the surface shortcuts. The deeper checks run only when those are allowed.
            allowed = surfaceShortcutsAllowed();
            if (allowed) {
                List<String> details = new ArrayList<>();
                Set<String> foreign = new TreeSet<>();
                foreign.addAll(changingMixinConfigs(SurfaceRulePruning.contextClass(),
                        DEEP_SURFACE_CONTEXT_METHODS, details, SURFACE_EQUIVALENT_MIXINS));
                foreign.addAll(changingMixinConfigs(SurfaceSystem.class,
                        DEEP_SURFACE_STEP_METHODS, details, SURFACE_EQUIVALENT_MIXINS));
                for (String name : GRADIENT_CONDITION_CLASSES) {
                    try {
                        foreign.addAll(changingMixinConfigs(Class.forName(name, false,
                                SurfaceRules.class.getClassLoader()), null, details,
                                SURFACE_EQUIVALENT_MIXINS));
                    } catch (ClassNotFoundException | LinkageError ignored) {
                        // Absent under the other mappings.
                    }
                }
                allowed = foreign.isEmpty();
                if (!allowed) {
                    PreGenMod.LOGGER.info("[PreGen] Surface shortcut below the ground disabled: "
                            + "other mods modify the surface rules' context or height tests {}: {}",
                            foreign, details);
                }
            }
            deepSurfaceAllowed = allowed;
        }
        return allowed;
    }

    /** Configs with a mixin into the chunk generator or its random that touches feature
     * placement, apart from our own and those exempted or declared compatible. */
    public static List<String> featurePlacementMixins() {
        List<String> found = featurePlacementMixins;
        if (found == null) {
            Set<String> configs = new TreeSet<>();
            for (Class<?> target : List.of(ChunkGenerator.class, WorldgenRandom.class)) {
                try {
                    // A failure for one target adds a placeholder entry, and the other target is
                    // still scanned.
                    for (Object registered : (Set<?>) registeredMixins().get(classInfo(target))) {
                        var mixin = (IMixinInfo) registered;
                        String config = mixin.getConfig().getName();
                        if (!OWN_MIXIN_CONFIG.equals(config)
                                && !PARALLEL_SAFE_FEATURE_MIXINS.contains(mixin.getClassName())
                                && !DECLARED_COMPATIBLE.containsKey(mixin.getClassName())
                                && touchesFeaturePlacement(mixin)) {
                            configs.add(config);
                        }
                    }
                } catch (Throwable failure) {
                    configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
                }
            }
            // An immutable copy, so callers share the cached list without being able to change it.
            found = List.copyOf(configs);
            featurePlacementMixins = found;
        }
        return found;
    }

    /** Feature placement and its seed, under Mojang, intermediary and SRG names. */
    private static final Set<String> FEATURE_PLACEMENT_METHODS =
            Set.of("applyBiomeDecoration", "method_12102", "m_213609_", "setFeatureSeed", "method_12664", "m_190064_");

    /** Whether any annotation on a mixin's methods names a feature-placement method. */
    private static boolean touchesFeaturePlacement(IMixinInfo mixin) {
        // Only the annotations on the mixin's methods are read, with their nested annotations and
        // lists. Method bodies are not.
        ClassNode node = mixin.getClassNode(0);
        for (MethodNode method : node.methods) {
            for (List<AnnotationNode> annotations
                    : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
                if (annotations == null) {
                    continue;
                }
                for (AnnotationNode annotation : annotations) {
                    if (mentionsFeaturePlacement(annotation.values)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean mentionsFeaturePlacement(Object value) {
        if (value instanceof String text) {
            for (String name : FEATURE_PLACEMENT_METHODS) {
                // Matches a bare name, a name with its descriptor, and an owner-qualified
                // selector. For example, "applyBiomeDecoration", "applyBiomeDecoration(Lx;)V" and
                // "Lx/Gen;applyBiomeDecoration(Lx;)V" all match. The member names in the flat
                // values list are strings too, and they go through the same test.
                if (text.equals(name) || text.startsWith(name + "(") || text.contains(";" + name + "(")) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof AnnotationNode nested) {
            return mentionsFeaturePlacement(nested.values);
        }
        if (value instanceof List<?> list) {
            for (Object element : list) {
                if (mentionsFeaturePlacement(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Foreign mixin configs applying to {@code target}, our own and neutral ones exempt. */
    static List<String> foreignMixinConfigs(Class<?> target) {
        return foreignMixinConfigs(target, Set.of());
    }

    /** Foreign mixin configs applying to {@code target}, our own, the neutral ones and those in
     * {@code alsoNeutral} exempt. */
    static List<String> foreignMixinConfigs(Class<?> target, Set<String> alsoNeutral) {
        // Keeps the configs in first-seen order, each once.
        List<String> configs = new ArrayList<>();
        try {
            for (IMixinInfo mixin : mixinsTargeting(target)) {
                String config = mixin.getConfig().getName();
                if (!OWN_MIXIN_CONFIG.equals(config)
                        && !neutral(mixin.getClassName())
                        && !alsoNeutral.contains(mixin.getClassName())
                        && !configs.contains(config)) {
                    configs.add(config);
                }
            }
        } catch (Throwable failure) {
            // A registry that cannot be read must not clear the check.
            configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
        }
        return configs;
    }

    /** Configs with a mixin that changes the given methods of {@code target}, or anything of it
     * when {@code methods} is null. {@code details}, when supplied, gets one entry per changing
     * mixin with its reason. */
    static List<String> changingMixinConfigs(Class<?> target, Set<String> methods) {
        return changingMixinConfigs(target, methods, null);
    }

    static List<String> changingMixinConfigs(Class<?> target, Set<String> methods, List<String> details) {
        return changingMixinConfigs(target, methods, details, FUSED_COMPATIBLE_MIXINS);
    }

    private static List<String> changingMixinConfigs(Class<?> target, Set<String> methods,
                                                     List<String> details, Set<String> compatible) {
        List<String> configs = new ArrayList<>();
        try {
            for (IMixinInfo mixin : mixinsTargeting(target)) {
                String config = mixin.getConfig().getName();
                if (OWN_MIXIN_CONFIG.equals(config) || neutral(mixin.getClassName())
                        || compatible.contains(mixin.getClassName())
                        || configs.contains(config) && details == null) {
                    continue;
                }
                // A null reason means this mixin changes nothing that counts, so its config is not
                // listed on its account.
                String reason = changeReason(mixin, target, methods);
                if (reason == null) {
                    continue;
                }
                if (!configs.contains(config)) {
                    configs.add(config);
                }
                if (details != null) {
                    details.add(mixin.getClassName() + " " + reason);
                }
            }
        } catch (Throwable failure) {
            // Configs found before the failure stay in the list, and the placeholder keeps the
            // result non-empty.
            configs.add("unknown (" + failure.getClass().getSimpleName() + ")");
        }
        return configs;
    }

    /** Mixin annotations that change no method by themselves. */
    private static final Set<String> STRUCTURAL_ANNOTATIONS = Set.of(
            "Lorg/spongepowered/asm/mixin/Shadow;",
            "Lorg/spongepowered/asm/mixin/Unique;",
            "Lorg/spongepowered/asm/mixin/Final;",
            "Lorg/spongepowered/asm/mixin/Mutable;",
            "Lorg/spongepowered/asm/mixin/Dynamic;",
            "Lorg/spongepowered/asm/mixin/gen/Accessor;",
            "Lorg/spongepowered/asm/mixin/gen/Invoker;"
    );
    /** Annotations in the injection package that are not injectors. */
    private static final Set<String> INJECTOR_HELPERS = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Group;",
            "Lorg/spongepowered/asm/mixin/injection/Surrogate;",
            "Lorg/spongepowered/asm/mixin/injection/Coerce;"
    );

    /** Whether a mixin changes the given methods of the target. */
    static boolean changes(IMixinInfo mixin, Class<?> target, Set<String> methods) {
        return changeReason(mixin, target, methods) != null;
    }

    /** What a mixin changes in the target, as a short phrase, or null when it changes nothing.
     * {@code methods} narrows the check to those methods; null counts every change. */
    static synchronized String changeReason(IMixinInfo mixin, Class<?> target, Set<String> methods) {
        // Every call holds the class lock, so calls from different threads run one at a time. Any
        // failure while reading the mixin becomes a non-null reason below, so an unreadable mixin
        // counts as changing the target.
        try {
            ClassNode node = mixin.getClassNode(0);
            // Field writes count when every change does, and always for the chunk status.
            boolean fieldsMatter = methods == null || target.getName().endsWith(".ChunkStatus");
            // Collected first, because the initialisers below count only writes to these fields.
            Set<String> shadowFields = new HashSet<>();
            for (FieldNode field : node.fields) {
                if (hasAnnotation(field.visibleAnnotations, field.invisibleAnnotations,
                        "Lorg/spongepowered/asm/mixin/Shadow;")) {
                    shadowFields.add(field.name);
                }
            }
            Set<String> targetMethods = null;
            for (MethodNode method : node.methods) {
                if (method.name.equals("<init>") || method.name.equals("<clinit>")) {
                    // Initialisers change the target only by writing one of its shadowed fields.
                    if (fieldsMatter) {
                        for (Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
                             iterator.hasNext(); ) {
                            AbstractInsnNode insn = iterator.next();
                            // Only a write to one of the mixin's shadowed fields counts. An
                            // initialiser that sets the mixin's own unique fields changes nothing
                            // in the target.
                            if (insn instanceof FieldInsnNode field
                                    && field.owner.equals(node.name)
                                    && (field.getOpcode() == Opcodes.PUTFIELD || field.getOpcode() == Opcodes.PUTSTATIC)
                                    && shadowFields.contains(field.name)) {
                                return "sets " + field.name + " in " + method.name;
                            }
                        }
                    }
                    continue;
                }
                boolean mixinAnnotated = false;
                for (List<AnnotationNode> annotations
                        : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
                    if (annotations == null) {
                        continue;
                    }
                    for (AnnotationNode wrapper : annotations) {
                        // A wrapping annotation carries the one it wraps under "original".
                        AnnotationNode annotation =
                                annotationValue(wrapper, "original") instanceof AnnotationNode original
                                        ? original : wrapper;
                        // @Shadow, @Unique and the like mark the method as a mixin member, so it
                        // is not taken below for a plain method replacing the target's.
                        if (STRUCTURAL_ANNOTATIONS.contains(annotation.desc)) {
                            // An accessor that takes an argument writes a field.
                            if (fieldsMatter && annotation.desc.equals(
                                    "Lorg/spongepowered/asm/mixin/gen/Accessor;")
                                    && Type.getArgumentTypes(method.desc).length > 0) {
                                return "sets a field through accessor " + method.name;
                            }
                            mixinAnnotated = true;
                            continue;
                        }
                        if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Overwrite;")
                                || annotation.desc.equals("Lorg/spongepowered/asm/mixin/Intrinsic;")) {
                            // With named methods, an overwrite of some other method is ignored.
                            // With null, every overwrite counts.
                            if (methods != null && !methods.contains(method.name)
                                    && !lambdaOf(method.name, methods)) {
                                mixinAnnotated = true;
                                continue;
                            }
                            return "overwrites " + method.name;
                        }
                        // Any annotation from Mixin's injection package other than the helpers,
                        // and any MixinExtras injector, counts when its selectors can reach the
                        // named methods. In the reason,
                        // "Lorg/spongepowered/asm/mixin/injection/Inject;" becomes "@Inject",
                        // followed by the method member, e.g. "@Inject [buildSurface]".
                        if (annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                                && !INJECTOR_HELPERS.contains(annotation.desc)
                                || annotation.desc.startsWith("Lcom/llamalad7/mixinextras/injector/")) {
                            if (methods == null || selectsAny(mixin, annotation, methods)) {
                                return "@" + annotation.desc.substring(
                                        annotation.desc.lastIndexOf('/') + 1, annotation.desc.length() - 1)
                                        + " " + annotationValue(annotation, "method");
                            }
                            // A selector outside the named methods still marks the method as
                            // annotated, so it is not read as a plain replacement.
                            mixinAnnotated = true;
                        } else if (annotationValue(annotation, "method") != null
                                || annotationValue(annotation, "target") != null) {
                            // Any other annotation naming a method or target is judged like an injector.
                            if (methods == null || selectsAny(mixin, annotation, methods)) {
                                return "@" + annotation.desc.substring(
                                        annotation.desc.lastIndexOf('/') + 1, annotation.desc.length() - 1)
                                        + " " + annotationValue(annotation, "method");
                            }
                            mixinAnnotated = true;
                        }
                    }
                }
                // An abstract method has no body and replaces nothing.
                if (!mixinAnnotated && (method.access & Opcodes.ACC_ABSTRACT) == 0) {
                    // A plain method replaces the target's method of the same name.
                    if (methods != null) {
                        if (methods.contains(method.name) || lambdaOf(method.name, methods)) {
                            return "replaces " + method.name;
                        }
                        continue;
                    }
                    // Without named methods, only one matching a method the target declares counts.
                    if (targetMethods == null) {
                        targetMethods = originalMethods(target);
                    }
                    // Matched by name and descriptor, so a new helper method of the mixin does not
                    // count, nor does a method of the same name with another descriptor.
                    if (targetMethods.contains(method.name + method.desc)) {
                        return "replaces " + method.name;
                    }
                }
            }
        } catch (Throwable failure) {
            return "unreadable (" + failure + ")";
        }
        return null;
    }

    /** The value of an annotation member, or null when it is absent. */
    private static Object annotationValue(AnnotationNode annotation, String name) {
        if (annotation.values == null) {
            return null;
        }
        // values alternates member name and value: [name0, value0, name1, value1, ...]. The bound
        // i + 1 < size stops before a trailing name that has no value.
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    /** Whether an injector's method selectors can name any of the given methods, read both as
     * written and as remapped by the config's reference mapper. */
    private static boolean selectsAny(IMixinInfo mixin, AnnotationNode annotation,
                                      Set<String> methods) throws ReflectiveOperationException {
        // A method member that is not a list is treated as absent and counts.
        List<?> selectors = annotationValue(annotation, "method") instanceof List<?> list ? list : null;
        if (selectors == null || selectors.isEmpty()) {
            // Without a selector the target cannot be told, so it counts.
            return true;
        }
        // Looked up on the config's runtime class. If the method is missing, the exception reaches
        // changeReason and the mixin counts as changing.
        Method getter = mixin.getConfig().getClass().getMethod("getReferenceMapper");
        getter.setAccessible(true);
        IReferenceMapper refMapper = (IReferenceMapper) getter.invoke(mixin.getConfig());
        String mixinName = mixin.getClassName().replace('.', '/');
        for (Object selector : selectors) {
            if (selector instanceof String text) {
                // The selector counts if either the written form or the form remapped through the
                // config's reference map names one of the methods.
                String mapped = refMapper == null ? null : refMapper.remap(mixinName, text);
                if (selectorNames(text, methods) || mapped != null && selectorNames(mapped, methods)) {
                    return true;
                }
            } else {
                // A selector that is not a plain string cannot be read, so it counts.
                return true;
            }
        }
        return false;
    }

    /** Whether a selector can name one of the given methods or a lambda inside one. */
    static boolean selectorNames(String selector, Set<String> methods) {
        if (selector.contains("*") || selector.startsWith("/") || selector.contains("=/")) {
            // Wildcards and patterns may match anything.
            return true;
        }
        // Example: "Lnet/minecraft/Sys;buildSurface(Lx;)V" loses the descriptor at '(' and the
        // owner at ';', leaving "buildSurface"; "buildSurface+" also drops the trailing '+'. The
        // colon cut removes a ':' suffix.
        String name = selector;
        int paren = name.indexOf('(');
        if (paren >= 0) {
            name = name.substring(0, paren);
        }
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(0, colon);
        }
        // The later of the last ';' and the last '.' ends the owner. With neither present, -1 + 1
        // keeps the whole name.
        name = name.substring(
                Math.max(name.lastIndexOf(';'), name.lastIndexOf('.')) + 1);
        if (name.contains("/")) {
            // A name that could not be isolated counts.
            return true;
        }
        int brace = name.indexOf('{');
        if (brace >= 0) {
            name = name.substring(0, brace);
        }
        if (name.endsWith("+")) {
            name = name.substring(0, name.length() - 1);
        }
        return methods.contains(name) || lambdaOf(name, methods);
    }

    /** Whether a name is a lambda body compiled from one of the given methods. */
    static boolean lambdaOf(String name, Set<String> methods) {
        for (String method : methods) {
            // javac names a lambda body lambda$<enclosing method>$<n>, e.g. lambda$buildSurface$0,
            // so a change to that lambda counts for its method.
            if (name.startsWith("lambda$" + method + "$")) {
                return true;
            }
        }
        return false;
    }

    /** Name and descriptor of the methods the target and its superclasses declare, leaving out
     * methods injected into the target itself. */
    private static Set<String> originalMethods(Class<?> target) {
        Set<String> methods = new HashSet<>();
        // Injected methods are dropped only from the target itself. All superclass methods are
        // kept, injected ones included.
        boolean own = true;
        for (ClassInfo info = classInfo(target); info != null; info = info.getSuperClass()) {
            for (ClassInfo.Method method : info.getMethods()) {
                if (!own || !method.isInjected()) {
                    methods.add(method.getName() + method.getDesc());
                }
            }
            own = false;
        }
        return methods;
    }

    private static boolean hasAnnotation(List<AnnotationNode> visible,
                                         List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> annotations : Arrays.asList(visible, invisible)) {
            if (annotations == null) {
                continue;
            }
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Configs with any mixin into the target, our own included. */
    static List<String> allMixinConfigs(Class<?> target) throws ReflectiveOperationException {
        // Unlike the checks above, nothing is exempt, and a registry failure is thrown to the
        // caller instead of becoming a placeholder entry.
        List<String> configs = new ArrayList<>();
        for (IMixinInfo mixin : mixinsTargeting(target)) {
            String config = mixin.getConfig().getName();
            if (!configs.contains(config)) {
                configs.add(config);
            }
        }
        return configs;
    }

    /** The name of the mod replacing the chunk system, {@code ""} for none; computed once from
     * the mixins into {@link ChunkMap}. */
    private static volatile String chunkSystemReplacement;

    public static String chunkSystemReplacement() {
        String known = chunkSystemReplacement;
        if (known == null) {
            // The empty string caches a finished scan that found nothing, so null can keep meaning
            // not yet computed. Callers get null for no replacement.
            known = "";
            try {
                for (IMixinInfo mixin : mixinsTargeting(ChunkMap.class)) {
                    // Recognised by the config name prefix alone, and the first match ends the
                    // scan.
                    if (mixin.getConfig().getName().startsWith("moonrise")) {
                        known = "Moonrise";
                        break;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // A failed read is only logged, and it caches "no replacement" for the rest of the
                // run.
                PreGenMod.LOGGER.debug("[PreGen] Could not read the chunk system's mixins", failure);
            }
            chunkSystemReplacement = known;
        }
        return known.isEmpty() ? null : known;
    }

    private static ClassInfo classInfo(Class<?> target) {
        return ClassInfo.forName(target.getName().replace('.', '/'));
    }

    /** All mixins registered into the target, read from Mixin's private registry. */
    static List<IMixinInfo> mixinsTargeting(Class<?> target)
            throws ReflectiveOperationException {
        List<IMixinInfo> mixins = new ArrayList<>();
        // Field.get on this instance field throws NullPointerException when classInfo finds no
        // class. Most callers turn that into a placeholder entry that keeps their shortcut off;
        // chunkSystemReplacement turns it into no replacement.
        for (Object mixin : (Set<?>) registeredMixins().get(classInfo(target))) {
            mixins.add((IMixinInfo) mixin);
        }
        return mixins;
    }

    /**
     * Looked up again on every call. Without this private field in Mixin's ClassInfo, the checks
     * that catch the failure report a placeholder entry and keep their shortcut off.
     */
    private static Field registeredMixins() throws NoSuchFieldException {
        Field field = ClassInfo.class.getDeclaredField("mixins");
        field.setAccessible(true);
        return field;
    }
}
