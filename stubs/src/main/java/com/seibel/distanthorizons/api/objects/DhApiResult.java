// Stand-in for Distant Horizons' DhApiResult.
package com.seibel.distanthorizons.api.objects;
public class DhApiResult<T> {
  public final boolean success;
  public final String message;
  private DhApiResult(boolean success, String message) { this.success = success; this.message = message; }
  public static <T> DhApiResult<T> createSuccess() { return new DhApiResult<>(true, ""); }
  public static <T> DhApiResult<T> createFail(String message) { return new DhApiResult<>(false, message); }
}
