// Stand-in for Minecraft 1.21.10's Entity.
package net.minecraft.world.entity;
import java.util.*;
import java.util.stream.*;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.storage.*;
public abstract class Entity {
  private final EntityType<?> type;
  private double x, y, z;
  private float yRot, xRot;
  protected UUID uuid = UUID.randomUUID();
  private final List<Entity> passengers = new ArrayList<>();
  /**
   * The level is dropped in this stub; Minecraft's entity keeps it as its world.
   */
  protected Entity(EntityType<?> type, Level level) { this.type = type; }
  public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
  public void snapTo(double x, double y, double z, float yRot, float xRot) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.yRot = yRot % 360.0F;
    this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F;
  }
  public List<Entity> getPassengers() { return passengers; }
  public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers)); }
  /**
   * This stub always saves and returns true; Minecraft's save returns false for removed entities
   * and for ones riding another.
   */
  public boolean save(CompoundTag tag) { tag.putString("id", type.id()); saveWithoutId(tag); return true; }
  /**
   * Only position, rotation, UUID and passengers are written in this stub; Minecraft's entity
   * stores many more fields.
   */
  public CompoundTag saveWithoutId(CompoundTag tag) {
    ListTag pos = new ListTag(), rotation = new ListTag(), list = new ListTag();
    pos.addAll(List.of(DoubleTag.valueOf(x), DoubleTag.valueOf(y), DoubleTag.valueOf(z)));
    rotation.addAll(List.of(FloatTag.valueOf(yRot), FloatTag.valueOf(xRot)));
    tag.put("Pos", pos);
    tag.put("Rotation", rotation);
    long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
    tag.putIntArray("UUID", new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    for (Entity passenger : passengers) {
      CompoundTag passengerTag = new CompoundTag();
      if (passenger.save(passengerTag)) list.add(passengerTag);
    }
    if (!list.isEmpty()) tag.put("Passengers", list);
    return tag;
  }
  public void load(ValueInput input) {
    double[] pos = input.read("Pos", EntityType.DOUBLES).orElse(new double[3]), rotation = input.read("Rotation", EntityType.DOUBLES).orElse(new double[2]);
    snapTo(pos[0], pos[1], pos[2], (float) rotation[0], (float) rotation[1]);
    input.getIntArray("UUID").filter(ints -> ints.length == 4).ifPresent(ints -> uuid = new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL));
  }
}
