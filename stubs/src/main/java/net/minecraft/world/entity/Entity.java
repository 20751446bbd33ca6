// Stand-in for Minecraft 1.21.10's net.minecraft.world.entity.Entity: a position, rotation, UUID and
// passengers, saved as Minecraft's entity NBT (id, Pos, Rotation, UUID, Passengers).
package net.minecraft.world.entity;

import java.util.*;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public abstract class Entity {
  private final EntityType<?> type;
  private Level level;
  private double x;
  private double y;
  private double z;
  private float yRot;
  private float xRot;
  protected UUID uuid = UUID.randomUUID();
  private final List<Entity> passengers = new ArrayList<>();

  protected Entity(EntityType<?> type, Level level) {
    this.type = type;
    this.level = level;
  }

  public EntityType<?> getType() {
    return type;
  }

  public Level level() {
    return level;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public BlockPos blockPosition() {
    return BlockPos.containing(x, y, z);
  }

  public void setPos(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public void snapTo(double x, double y, double z, float yRot, float xRot) {
    setPos(x, y, z);
    this.yRot = yRot % 360.0F;
    this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F;
  }

  public List<Entity> getPassengers() {
    return passengers;
  }

  public Stream<Entity> getSelfAndPassengers() {
    return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
  }

  public boolean save(CompoundTag tag) {
    tag.putString("id", type.id());
    saveWithoutId(tag);
    return true;
  }

  public CompoundTag saveWithoutId(CompoundTag tag) {
    ListTag pos = new ListTag();
    pos.add(DoubleTag.valueOf(x));
    pos.add(DoubleTag.valueOf(y));
    pos.add(DoubleTag.valueOf(z));
    tag.put("Pos", pos);
    ListTag rotation = new ListTag();
    rotation.add(FloatTag.valueOf(yRot));
    rotation.add(FloatTag.valueOf(xRot));
    tag.put("Rotation", rotation);
    long most = uuid.getMostSignificantBits();
    long least = uuid.getLeastSignificantBits();
    tag.putIntArray("UUID", new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    if (!passengers.isEmpty()) {
      ListTag list = new ListTag();
      for (Entity passenger : passengers) {
        CompoundTag passengerTag = new CompoundTag();
        if (passenger.save(passengerTag)) list.add(passengerTag);
      }
      tag.put("Passengers", list);
    }
    return tag;
  }

  public void load(ValueInput input) {
    double[] pos = input.read("Pos", EntityType.DOUBLES).orElse(new double[3]);
    double[] rotation = input.read("Rotation", EntityType.DOUBLES).orElse(new double[2]);
    snapTo(pos[0], pos[1], pos[2], (float) rotation[0], (float) rotation[1]);
    input.getIntArray("UUID").filter(ints -> ints.length == 4).ifPresent(ints -> uuid = new UUID(
        (long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL));
  }
}
