// Stand-in for Minecraft 1.21.10's net.minecraft.server.level.ServerBossEvent: a boss bar and the players shown it.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import java.util.UUID;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
  private final Set<ServerPlayer> players = new LinkedHashSet<>();
 
  public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
    super(UUID.randomUUID(), name, color, overlay);
  }

  public void addPlayer(ServerPlayer player) {
    players.add(player);
  }

  public void removePlayer(ServerPlayer player) {
    players.remove(player);
  }

  public void removeAllPlayers() {
    players.clear();
  }

}
