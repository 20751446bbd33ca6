// Stand-in for Minecraft 1.21.10's net.minecraft.server.players.PlayerList: the players online (none can
// join this console server, so the list stays empty).
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
   private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

  public PlayerList(MinecraftServer server) {
    }

  public List<ServerPlayer> getPlayers() {
    return players;
  }

}
