package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads from an in-memory copy of the whole resource, so no file stays open between reads.
 */
public final class ResourceReader {
  /// The stream used to read entries from
  private DataInputStream stream = null;
///////////////////////////////////////////////////////////////////////////////
  /**
   * Creates a new resource reader using the specified global resource index.
   */
  public ResourceReader(int index) {
    // Load the whole resource into memory
    byte[] data = Resources.loadData(index);

    // Now construct the input stream using it
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

    // Now we can create our actual data stream
    stream = new DataInputStream(byteStream);
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Shortcut for loading an image using this resource.
   */
  public static Image loadImage(int imageIndex) {
    return Resources.loadImage(imageIndex);
  }
///////////////////////////////////////////////////////////////////////////////
  public static String loadString(int stringIndex) {
    return Resources.loadString(stringIndex);
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Fill the specified array with bytes from this reader.
   */
  public final int read(byte[] destination) throws IOException {
    // May fill fewer bytes than the array holds; returns the count read, or -1 at the end of data.
    return this.stream.read(destination);
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Read a single byte of data from this resource.
   */
  public final byte readByte() throws IOException {
    // Reading past the end throws EOFException, as DataInputStream does.
    return this.stream.readByte();
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Read an unsigned byte of data from this resource.
   */
  public final int readUnsignedByte() throws IOException {
    return this.stream.readUnsignedByte();
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Read a signed short from this resource.
   */
  public final short readShort() throws IOException {
    // Big-endian, as DataInputStream always reads.
    return this.stream.readShort();
  }
}
