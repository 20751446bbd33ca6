// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper: only what is
// called (getWrappedMcObject comes from its super-interface IDhApiUnsafeWrapper).
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
  Object getWrappedMcObject();
}
