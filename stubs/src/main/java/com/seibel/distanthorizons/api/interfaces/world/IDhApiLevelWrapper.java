// Stand-in for Distant Horizons' IDhApiLevelWrapper (getWrappedMcObject is from IDhApiUnsafeWrapper).
package com.seibel.distanthorizons.api.interfaces.world;
public interface IDhApiLevelWrapper {
  Object getWrappedMcObject();
}
