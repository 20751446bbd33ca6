// Stand-in for Minecraft 1.21.10's NameAndId.
package net.minecraft.server.players;
import java.util.*;
public record NameAndId(UUID id, String name) {
}
