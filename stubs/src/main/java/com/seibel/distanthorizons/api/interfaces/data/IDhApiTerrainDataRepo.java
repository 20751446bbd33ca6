// Stand-in for Distant Horizons' IDhApiTerrainDataRepo.
package com.seibel.distanthorizons.api.interfaces.data;
import com.seibel.distanthorizons.api.interfaces.world.*;
import com.seibel.distanthorizons.api.objects.*;
public interface IDhApiTerrainDataRepo {
  // chunkObjectArray for Minecraft 1.21: the ChunkAccess and its Level.
  DhApiResult<Void> overwriteChunkDataAsync(IDhApiLevelWrapper levelWrapper, Object[] chunkObjectArray) throws ClassCastException;
}
