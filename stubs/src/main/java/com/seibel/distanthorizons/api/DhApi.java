// Stand-in for Distant Horizons' API entry point DhApi.
package com.seibel.distanthorizons.api;
import com.seibel.distanthorizons.api.interfaces.data.*;
import com.seibel.distanthorizons.api.interfaces.world.*;
public class DhApi {
  public static class Delayed {
    public static IDhApiTerrainDataRepo terrainRepo = null;
    public static IDhApiWorldProxy worldProxy = null;
  }
}
