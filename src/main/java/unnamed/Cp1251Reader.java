/*
 * Reader that turns a byte stream into chars, one char per byte, using a Windows-1251 mapping;
 * each read fills a reusable byte buffer through MapUtils.readAtMost and then converts it into the
 * caller's array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Cp1251Reader extends Reader {

	private final InputStream stream;
	private byte[] buffer;
	
	public Cp1251Reader(InputStream is) {
		super();
		stream = is;
		buffer = new byte[8192];
	}
	
	@Override
	public void close() throws IOException {
		stream.close();

	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Grows the buffer so that a large request can still be met in one call.
		if (len>buffer.length) buffer=new byte[len+1];
		int br, n;
		// End of stream returns -1, and a zero-length request returns 0, before cbuf is touched.
		if ((br=MapUtils.readAtMost(stream, buffer, 0, Math.min(len, buffer.length)))<=0) return br;
		// convert cp1251 -> unicode 
        for (n=0; n < br; n++) {
        	int c=buffer[n]&0xFF;
        	// Bytes 0xC0–0xFF map onto U+0410–U+044F (0xC0 → U+0410); bytes 0x81–0xBF change only
        	// for the listed cases, and bytes up to 0x80 pass through unchanged.
        	if (c>0x80) {
        		if (c<=191)
        			switch (c) {
        			case 0xA8:
        				c = 0x401;
        				break;
        			case 0xB8:
        	            c = 0x451;
        	            break;
        			case 0xAA:
        				c = 0x404;
        				break;
        			case 0xBA:
        				c = 0x454;
        				break;
        			case 0xAF:
        				c = 0x407;
        				break;
        			case 0xBF:
        				c = 0x457;
        				break;
        			case 0xB2:
        				c = 0x406;
        				break;
        			case 0xB3:
        				c = 0x456;
        				break;
        			case 0xB4:
        				c = 0x491;
        				break;
        			case 0xB9:
        				c = 0x2116;
        				break;
        			}        		
        		else
        			c+=0x410-0xC0;	
        	}
        	 
        	cbuf[off++]=(char) c;
                        
        }
        return br;
	}
}
