// Stand-in for Minecraft 1.21.10's PlayerList: the players online (none join this console server).
package net.minecraft.server.players;
import java.util.*;
import net.minecraft.server.level.*;
public class PlayerList {
  private final List<ServerPlayer> players = new ArrayList<>();
  public List<ServerPlayer> getPlayers() { return players; }
}
