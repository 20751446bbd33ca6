// Stand-in for Distant Horizons' API entry point com.seibel.distanthorizons.api.DhApi: only what is called.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;

public class DhApi {
  public static class Delayed {
    public static IDhApiTerrainDataRepo terrainRepo = null;
    public static IDhApiWorldProxy worldProxy = null;
  }
}
