// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy: only what is called.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiWorldProxy {
  boolean worldLoaded();
  Iterable<IDhApiLevelWrapper> getAllLoadedLevelWrappers() throws IllegalStateException;
}
