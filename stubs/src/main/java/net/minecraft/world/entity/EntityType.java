// Stand-in for Minecraft 1.21.10's EntityType.
package net.minecraft.world.entity;
import com.mojang.serialization.*;
import java.util.*;
import java.util.stream.*;
import net.minecraft.world.entity.animal.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.storage.*;
public final class EntityType<T extends Entity> {
  public static final EntityType<Pig> PIG = new EntityType<>("minecraft:pig", Pig::new);
  /**
   * Only the pig is known in this stub, so every other id finds nothing, unlike Minecraft's full
   * entity registry.
   */
  private static final List<EntityType<?>> TYPES = List.of(PIG);
  static final Codec<double[]> DOUBLES = new Codec<>() {
    public <O> DataResult<O> encodeStart(DynamicOps<O> ops, double[] values) {
      return DataResult.success(ops.createList(java.util.Arrays.stream(values).mapToObj(ops::createDouble)));
    }
    public <O> DataResult<double[]> parse(DynamicOps<O> ops, O input) {
      return ops.getStream(input).map(s -> s.mapToDouble(v -> ops.getNumberValue(v).result().orElse(0).doubleValue()).toArray());
    }
  };
  private final String id;
  private final EntityFactory<T> factory;
  private EntityType(String id, EntityFactory<T> factory) { this.id = id; this.factory = factory; }
  public String id() { return id; }
  public T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }
  public static Optional<EntityType<?>> byString(String id) {
    return TYPES.stream().filter(type -> type.id.equals(id) || type.id.equals("minecraft:" + id)).findFirst();
  }
  public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
    // Unknown ids are skipped silently in this stub; Minecraft's method logs a warning for each.
    return input.getString("id").flatMap(EntityType::byString).map(type -> {
      Entity entity = type.create(level, reason);
      entity.load(input);
      return entity;
    });
  }
  public static Stream<Entity> loadEntitiesRecursive(ValueInput.ValueInputList inputs, Level level, EntitySpawnReason reason) {
    return inputs.stream().flatMap(input -> loadEntityRecursive(input, level, reason).stream()).flatMap(Entity::getSelfAndPassengers);
  }
  public static Optional<Entity> loadEntityRecursive(ValueInput input, Level level, EntitySpawnReason reason) {
    Optional<Entity> entity = create(input, level, reason);
    entity.ifPresent(vehicle -> input.childrenListOrEmpty("Passengers").forEach(child ->
        loadEntityRecursive(child, level, reason).ifPresent(vehicle.getPassengers()::add)));
    return entity;
  }
  public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }
}
