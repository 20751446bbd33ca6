// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo: only what is called.
package com.seibel.distanthorizons.api.interfaces.data;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiTerrainDataRepo {
  // chunkObjectArray for Minecraft 1.21: the ChunkAccess and its Level.
  DhApiResult<Void> overwriteChunkDataAsync(IDhApiLevelWrapper levelWrapper, Object[] chunkObjectArray) throws ClassCastException;
}
