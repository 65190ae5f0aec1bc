/*
 * Loads one data resource by id into memory and hands its bytes out in order through the read
 * methods, each call continuing where the last stopped, so callers must read fields in the order
 * the data was written; the static methods only pass image and string ids through to
 * ResourceLoader.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Assets {

	private DataInputStream stream = null;

	// Load data as bytes
	public Assets(final int dataId) {
		byte[] bytes = ResourceLoader.readData(dataId);
		
		// Prepare to read bytes
		ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
		stream = new DataInputStream(bin);
	}

	// Load image into memory
	public static final Image loadImage(final int imageId) {
		return ResourceLoader.readImage(imageId);
	}

	// Load string resource
	public static final String loadString(final int stringId) {
		return ResourceLoader.readString(stringId);
	}

	// Read bytes from memory
	public final int read(byte[] buffer) throws IOException {
		return stream.read(buffer);
	}

	public final byte readByte() throws IOException {
		return stream.readByte();
	}

	public final int readUnsignedByte() throws IOException {
		return stream.readUnsignedByte();
	}

	/**
	 * Two bytes, high byte first, as DataInputStream reads them: 0x01 0x02 gives 258.
	 */
	public final short readShort() throws IOException {
		return stream.readShort();
	}

}
