/*
 * Parses the little-endian tile header: entry count at byte 4, a 16-byte key hash at 8, version at
 * 24, then 8-byte offset/length entries from byte 30. With 2 entries they sit at 30 and 38, and
 * image data starts at 46.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TileHeader {
	public int version, dataOffset, entryCount;
	public String keyHash;
	public List entries;
	public byte[] keyBytes;

	public TileHeader(byte[] data)
	{
		// 4 bytes magic
		// entry count
		this.entryCount = MapUtils.readShortLE(data, 4);
		
		// 16 bytes key hash
		this.keyBytes = new byte[16];
		System.arraycopy(data, 8, this.keyBytes, 0, 16);
		this.keyHash = ByteHex.encode(this.keyBytes);
		
		this.version = MapUtils.readShortLE(data, 24);
		
		this.entries = new ArrayList(this.entryCount);
		
		for (int j = 0; j < this.entryCount; ++j) {
			TileIndexEntry tie = new TileIndexEntry();
			tie.offset = MapUtils.readIntLE(data, 30 + (j << 3));
			tie.length = MapUtils.readIntLE(data, 34 + (j << 3));
			entries.add(tie);
		}
		
		dataOffset = 30 + (this.entryCount<<3);
	}
}
