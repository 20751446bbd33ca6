// Stand-in for Minecraft 1.21.10's RegionFileVersion: a chunk's compression (1 gzip, 2 deflate, 3 none).
package net.minecraft.world.level.chunk.storage;
import java.io.*;
import java.util.zip.*;
public final class RegionFileVersion {
  public static final RegionFileVersion VERSION_GZIP = new RegionFileVersion(1, GZIPInputStream::new, GZIPOutputStream::new),
      VERSION_DEFLATE = new RegionFileVersion(2, InflaterInputStream::new, DeflaterOutputStream::new),
      VERSION_NONE = new RegionFileVersion(3, in -> in, out -> out);
  private final int id;
  private final Wrapper<InputStream> inputWrapper;
  private final Wrapper<OutputStream> outputWrapper;
  private RegionFileVersion(int id, Wrapper<InputStream> inputWrapper, Wrapper<OutputStream> outputWrapper) {
    this.id = id;
    this.inputWrapper = inputWrapper;
    this.outputWrapper = outputWrapper;
  }
  /**
   * Ids other than 1 to 3 give null, so chunks Minecraft saved with LZ4 (id 4) read as unknown
   * here.
   */
  public static RegionFileVersion fromId(int id) { return id == 1 ? VERSION_GZIP : id == 2 ? VERSION_DEFLATE : id == 3 ? VERSION_NONE : null; }
  public int getId() { return id; }
  public OutputStream wrap(OutputStream out) throws IOException { return outputWrapper.wrap(out); }
  public InputStream wrap(InputStream in) throws IOException { return inputWrapper.wrap(in); }
  private interface Wrapper<O> { O wrap(O stream) throws IOException; }
}
