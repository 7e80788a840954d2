/*
 * Static helpers shared by the map code: rectangle and tile-range tests, little-endian packing,
 * InputStream reading loops, coordinate text conversion, CRC-32, URL encoding and device queries.
 * Device values (SDK level, screen density, manufacturer) are read through reflection so older
 * platforms without those fields still work, and they are cached in static fields. urlEncode runs
 * toCp1251Bytes and then urlEncodeBytes, which consults the safeChars table. parseGeoPoint splits
 * its input at the comma and passes each half to parseDecimal or Float.parseFloat. Cp1251Reader
 * fills its buffer through readAtMost.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class MapUtils {

	
	/**
	 * Every comparison is strict, so rectangles that only share an edge don't count: x1=0, w1=10
	 * against x2=10 fails on 10 > 10.
	 */
	public static boolean rectsIntersect(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		if (x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2)
			return true;

		return false;
	}

	/**
	 * A point lying exactly on the border counts as outside.
	 */
	public static boolean rectIntersectsPoint(int x1, int y1, int w1, int h1,
			int px, int py) {
		if (x1 < px && x1 + w1 > px && y1 < py && y1 + h1 > py)
			return true;

		return false;
	}

	/**
	 * Example: tx=-10, tw=20 gives br_x=10, which is above 0, and tx is below 128, so the x axis
	 * passes.
	 */
	public static boolean isTileBoundsValid(int tx, int ty, int tw, int th) {
		// bounds must start before 128 and end past 0; an overflowed end also passes
		int br_x = tx + tw, br_y = ty + th;
		if (128 > tx && 128 > ty && (br_x < tx || br_x > 0)
				&& (br_y < ty || br_y > 0))
			return true;
		return false;
	}
	
	/**
	 * The per-axis limit is 2<<zoom, so at zoom 0 indices 0 and 1 pass; zoom must be between 0 and
	 * 22.
	 */
	public static boolean isValidTileIndex(int tx, int ty, int zoom) {
		if (tx < 0 || ty < 0 || zoom < 0 || zoom >= 23 || tx >= (2 << zoom) || ty >= (2 << zoom))
			return false;
		else
			return true;
	}
	
	/**
	 * Checks the gzip magic bytes 0x1F 0x8B; null and arrays of two bytes or fewer return false.
	 */
	public static boolean isGzipped(byte[] ba) {
		if (ba != null && ba.length>2 && (ba[0] & 0xFF) == 0x1F && (ba[1] & 0xFF) == 0x8B)
			return true;
		return false;
	}
	
	
	/**
	 * The lowest address goes into the lowest bits: bytes 01 02 00 00 give 0x201 = 513. Positions
	 * past the array end are skipped and count as zero.
	 */
	public static int readIntLE(byte[] ba, int off) {
    	int i, res=0;
    	for (i=0; i<4 && off+i < ba.length; i++) 
    		res |= (ba[off + i] & 0xFF) << (i << 3);
    	return res;
	}

	/**
	 * The result is not sign-extended, so bytes FF FF give 65535, not -1.
	 */
	public static int readShortLE(byte[] ba, int off) {
    	int i, res=0;
    	for (i=0; i<2 && off+i < ba.length; i++) 
    		res |= (ba[off + i] & 0xFF) << (i << 3);
    	return res;
	}

	/**
	 * Writes the low byte first; positions past the array end are dropped without error.
	 */
	public static void writeIntLE(int val, byte[] ba, int off) {
		for (int i=0; i<4 && off+i < ba.length; i++) {
			ba[off + i] = (byte) val;
			val >>= 8;
		}
	} 
	
	public static void writeShortLE(int val, byte[] ba, int off) {
		for (int i=0; i<2 && off+i < ba.length; i++) {
			ba[off + i] = (byte) val;
			val >>= 8;
		}
	} 
	
    /**
     * Loops because a single InputStream.read may return fewer bytes than asked. Returns false for
     * a null stream or when the stream ends early, leaving the bytes already read in data. A len
     * of zero or less returns true without reading.
     */
    public static boolean readFully(InputStream s, byte[] data, int off, int len) throws IOException  {
    	if (s==null) return false;
    	if (len>0) {
	    	int n=s.read(data, off, len);
	    	if (n == -1)
	    		return false;
	    	while (n<len) {
	    		int count = s.read(data, off+n, len-n);
	    	    if (count == -1)
	    	        return false;
	    	    n+=count;
	    	}
    	}
    	return true;
    }
    
    /**
     * Like readFully but accepts an early end: asking for 8 bytes with 5 left returns 5. Returns
     * -1 only when nothing could be read or the stream is null, and returns len itself when len is
     * zero or less.
     */
    public static int readAtMost(InputStream s, byte[] data, int off, int len) throws IOException  {
    	if (s==null) return -1;
    	if (len>0) {
	    	int n=s.read(data, off, len);
	    	if (n == -1) 
	    		return -1;
	    	
	    	while (n<len) {
	    		int count=s.read(data, off+n, len-n);
	    	    if (count == -1) {
	    	    	if (n>0)
	    	    		break;
	    	        else
	    	        	return -1;
	    	    }
	    	    n+=count;
	    	}
	    	return n;
    	}
    	return len;
    }
    
    /**
     * Drains the stream to its end in 1024-byte chunks and returns null for a null stream; s
     * itself is not closed.
     */
    public static byte[] readStreamBytes(InputStream s) throws IOException  {
    	if (s==null) return null;
    	byte[] buf=new byte[1024], result;
    	int n;
    	ByteArrayOutputStream bos=new ByteArrayOutputStream();
    	try {
	    	while((n=s.read(buf))!=-1) {
	    		if (n>0) 
	    			bos.write(buf, 0, n);
	    	}
	    	bos.close();
    		result=bos.toByteArray();
    		// Clearing bos after the normal close keeps the finally block from closing it again;
    		// on an exception the finally block closes it.
    		bos=null;
    		return result;
    	} finally {
    		if (bos!=null) bos.close();
    	}
    }	
	
	/**
	 * Writes the sign, the integer part and exactly six decimals, cutting off rather than
	 * rounding: -0.5 gives "-0.500000", since (int)-0.5 is 0 and the sign comes from coord.
	 */
	public static String formatCoordinate(double coord) {
		StringBuilder sb=new StringBuilder(10);
		int c_int=absInt((int) coord);
		if (coord < 0) sb.append('-');
		sb.append(c_int);
		sb.append('.');
		// after decimal point
		double decimals=Math.abs(coord)-c_int;
		for (int i=0; i<6; i++) {
			decimals*=10;
			// The 1e-9 nudge keeps a product such as 2.9999999999 from being cut down to digit 2.
			int c=absInt((int)(decimals+1.e-9));
			sb.append(c);
			decimals-=c;
			decimals+=1.e-9;
		}
		return sb.toString();
	}	
    
	private static int[] crcTable = null;
	// CRC-32 with the reflected polynomial 0xEDB88320, table built on first use
	public static long crc32(byte[] data) {
	   if (crcTable==null) {
		   crcTable = new int[256];		    
		   int c,i,j;
		   for (i=0; i<=255; i++) {
		    c = i;
		    for (j=8; j>0; j--) {
		      if ((c & 1)==1)
		    	  c = (c >>> 1) ^ 0xEDB88320;
		      else
		    	  c = c >>> 1;
		    }
		    crcTable[i] = c;
		  }
	  }
	  // The register starts at all ones and is inverted at the end; the mask keeps the 32-bit
	  // result non-negative inside a long.
	  int crcReg=0xFFFFFFFF,i=0;
	  for (int len=data.length; len!=0; len--)
	    crcReg=(crcReg >>> 8) ^ crcTable[(crcReg ^ data[i++]) & 0xFF];
	  return ~crcReg & 0x00000000FFFFFFFFL;
	}
    
	/**
	 * Weights for digits before the point, so the integer part may have at most five digits; a
	 * sixth indexes past the table and throws.
	 */
	private final static float[] pow10Table = { 1, 10, 100, 1000, 10000 };
	
	/**
	 * Parses token[offset, end) with no exponent, weighting digits leftward from the point by
	 * pow10Table and rightward by fractionTable: "-12.5" gives 2*1 + 1*10 + 5*0.1 = 12.5, then
	 * negated.
	 */
	public static float parseDecimal(char[] token, int offset, int end) {
    	int i = offset;
    	float sum = 0;    // accumulated value
    	int n = 0;    // index into the power tables

		// find decimal point position
		int pos=end;
		for (i=offset; i<end; i++) {
			if (token[i]=='.') {
				pos=i;
				break;
			}
		}
    	
    	// check sign
    	boolean negative=false;
    	if (token[offset] == '-') {
    		negative = true;
    		offset++;
    	} else if (token[offset] == '+')
    		offset++;
    
    	// calculate number before decimal point
    	i = pos - 1;
    	n = 0;
    	while (i>=offset)
    		sum += (token[i--] - 48) * pow10Table[n++];
    	
    	// calculate number after decimal point
    	i = pos + 1;
    	n = 0;
    	while (i<end)
    		sum += (token[i++] - 48) * fractionTable[n++];

    	if (negative) sum=-sum;
    	return sum;
    }	
	
	 /**
	  * Weights for digits after the point, so at most eight decimals are accepted.
	  */
	 private final static float[] fractionTable = {  0.1f, 0.01f, 0.001f,
	1e-4f, 1e-5f, 1e-6f, 1e-7f, 1e-8f };

	// parses "lat,lon" either with Float.parseFloat or with parseDecimal
	public static GeoPoint parseGeoPoint(String str, boolean useFloatParser) {
		int commaPos;
		// Null input, or a comma that is missing or in first place, returns null: "55.75,37.62"
		// splits at index 5 into lat 55.75 and lon 37.62.
		if (str == null || (commaPos = str.indexOf(',')) <= 0)
			return null;
		char[] chars = str.toCharArray();
		float lat, lon;
		if (useFloatParser) {
			// Float.parseFloat throws NumberFormatException on malformed text.
			lat = Float.parseFloat(new String(chars, 0, commaPos));
			lon = Float.parseFloat(new String(chars, commaPos + 1, chars.length - commaPos - 1));
		} else {
			lat = parseDecimal(chars, 0, commaPos);
			lon = parseDecimal(chars, commaPos + 1, chars.length);
		}
		return new GeoPoint(lat, lon);
	}

	public native static void InvertBitmapNative(short[] dst, int dstofs);
	public native static void InvertBitmapNative(int[] dst, int dstofs);

	/**
	 * Rounds half away from zero: the cast cuts toward zero and the remaining fraction decides the
	 * step, so 2.5 → 3, -2.5 → -3, 2.4 → 2.
	 */
	public static int roundToInt(float val) {
		int result = (int) val;
		if (val > 0) {
			if (val - result >= 0.5)
				result++;
		} else if (val < 0) {
			if (val - result <= -0.5)
				result--;
		}
		return result;
	}    
	
    /**
     * Integer.MIN_VALUE overflows on negation and comes back unchanged.
     */
    public static int absInt(int val) {
    	return val>=0 ? val : -val;
    }

    public static float minFloat(float a, float b) {
		return a > b ? b : a;
	}

	public static float maxFloat(float a, float b) {
		return a > b ? a : b;
	}
	
	/**
	 * Zero means the density has not been read yet, so a zero result is looked up again on the
	 * next call.
	 */
	private static int densityDpi = 0;
	public static int  sdkVersion = 3;
	
	static {
		try {
			// API level 3 is recognised by the string field SDK; on other devices the SDK_INT
			// field is read by reflection, and any failure keeps the default of 3.
			if (Build.VERSION.SDK.equals("3"))
				sdkVersion=3;
			else {
				Field field=Build.VERSION.class.getField("SDK_INT");
				if (field!=null)
					sdkVersion=field.getInt(null);				
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * When the densityDpi field can't be read, the value is derived from the scale factor: density
	 * 1.5 gives round(160*1.5) = 240. Returns 0 if the display metrics are null.
	 */
	public static int getDensityDpi(Context context) {
		if (densityDpi == 0) { // read resources
			final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			if (metrics != null) {
				try {
					Field field = DisplayMetrics.class.getField("densityDpi");
					densityDpi = field.getInt(metrics);
				} catch (Throwable e) {
					densityDpi = Math.round(160 * metrics.density); 
				}
			}
		}
		return densityDpi;
	}	
	
	public static boolean longRectsIntersect(long x1, long y1, long w1, long h1,
			long x2, long y2, long w2, long h2) {
		if (x2<x1 && x1+w1<x2+w2 && y1>y2 && y1+h1<y2+h2)
			return true;
	
		return false;
	}
	
	/**
	 * Null becomes an empty string. Characters first go through toCp1251Bytes, so Cyrillic text is
	 * encoded as single bytes: 'А' (U+0410) → 0xC0 → "%C0".
	 */
	public static String urlEncode(String  strInput) {
		if(strInput == null) return "";

		byte[] source = toCp1251Bytes(strInput);
		return new String(urlEncodeBytes(source));
	}
	
	/**
	 * Safe bytes are copied, with space written as '+'. Every other byte becomes % followed by two
	 * uppercase hex digits, so '/' (0x2F) becomes "%2F".
	 */
	public static byte[] urlEncodeBytes(byte[] bytes) {
		if(bytes == null)
			return null;
		boolean[] safeCharFlags = safeChars; 
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		for(int i = 0; i < bytes.length; i++) {
			int b = bytes[i];
			// Java bytes are signed; adding 256 turns -64 into 192 so that it can index the
			// 256-entry table.
			if(b<0)
				b+=256;

			if(safeCharFlags[b]) {
				if(b == ' ')
					b = '+';
				sb.write(b);
			} else {
				sb.write('%');
				char ch    = (char) ((b >> 4) & 0x0F);
				sb.write(Character.toUpperCase(digitChar(ch, 16)));
				ch         = (char)  (b        & 0x0F);
				sb.write(Character.toUpperCase(digitChar(ch, 16)));
			}
		}

		return sb.toByteArray();
	}
	
	/**
	 * Returns the lowercase digit for d in the given radix, or char 0 when d or the radix is out
	 * of range; urlEncodeBytes uppercases the result.
	 */
	private static char digitChar(int d, int radix) {
		if(d >= radix || d < 0) return 0;
		if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) return 0;
		if (d < 10)
			return (char)(d + '0');
		return (char)(d + 'a' - 10);
	}

	/**
	 * Marks the bytes urlEncodeBytes copies unchanged: ASCII letters, digits, '-', '_', '.', '*'
	 * and space.
	 */
	static protected final boolean[] safeChars = new boolean[256];

	static {
		for(int i = 'a'; i <= 'z'; i++) {
			safeChars[i] = true;
		}
		for(int i = 'A'; i <= 'Z'; i++) {
			safeChars[i] = true;
		}
		for(int i = '0'; i <= '9'; i++) {
			safeChars[i] = true;
		}
		safeChars['-'] = true;
		safeChars['_'] = true;
		safeChars['.'] = true;
		safeChars['*'] = true;
		safeChars[' '] = true;
	}
	
	/**
	 * Maps each char to one byte: Ё/ё to 0xA8/0xB8, code points above 0x0409 shifted so that А..я
	 * land on 0xC0..0xFF, and everything cut to its low byte by the cast.
	 */
	public static byte[] toCp1251Bytes(String s) {
		if (s == null)
			return null;
		else {
			byte[] result = new byte[s.length()];
			for (int i = 0; i < s.length(); ++i) {

				int ch = s.charAt(i);
				if (ch == 0x0401) ch = 0xa8; // handle cyryllic 'yo' and 'Yo'
				// This must run before the range shift: ё (U+0451) lies above 0x0409 and would
				// otherwise become 0x101, stored as byte 0x01.
				if (ch == 0x0451) ch = 0xb8;
				if (ch > 0x0409) ch = ch - 0x0410 + 0xC0;

				result[i] = (byte) ch;				
			}
			return result;
		}
	}

	private static String manufacturerName = null;
	
	/**
	 * Reads Build.MANUFACTURER once by reflection and caches it; a failure caches "Unknown"
	 * instead.
	 */
	public static String getManufacturer() {
		if (manufacturerName != null)
			return manufacturerName;
		else 
		
			try {
				Build b = new Build();
				Field m = Build.class.getField("MANUFACTURER");
				manufacturerName =  (String) m.get(b);
			} catch (Throwable e) {
				manufacturerName = "Unknown"; 
			}
		return manufacturerName;
	}
	
	/**
	 * Lists file names with the suffix removed. When external storage is mounted, they come from
	 * its root directory plus incPath; otherwise, when ifUseInternalFS is set and a context is
	 * given, they come from the app's private files. If neither applies, the result is an empty
	 * array, and it is null when listFiles returns null.
	 */
	public static String[] listFileNames(String incPath, String incSuffix, boolean ifUseInternalFS, Context context) {
		String extension = "."+incSuffix;
		File[] files = new File[0];
		boolean ifSDcardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		String sRootDir = null;
		if (ifSDcardMounted) 
			sRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		else 
			sRootDir = Environment.getDataDirectory().getAbsolutePath();
				
		StringBuffer bufstr = new StringBuffer(sRootDir);
		if ((incPath != null) && (incPath.length() > 0) && !incPath.startsWith("/"))
			bufstr.append('/');
		bufstr.append(incPath);
		
		try {
			if (ifSDcardMounted) {
				Log.d("bufstr=",bufstr.toString());
				
				File tempFileDir = new File(bufstr.toString());
				files = tempFileDir.listFiles(new SuffixFilter(extension));
				
			} else if (ifUseInternalFS && (context != null)) {
				
				String[] fileNames = context.fileList();
				ArrayList names = new ArrayList();
				for (int i = 0, len = fileNames.length; i < len; i++) {
					String fname = fileNames[i];
				
					// Only names with the suffix are listed, as the suffix filter does above.
					if (fname.endsWith(extension))
						names.add(fname.substring(0,fname.length()-extension.length()));
				}
				return (String[]) names.toArray(new String[names.size()]);
			}
		} catch (Exception e) {
			Log.e("***","sdcard access error");
		}
		
		String[] result;
		if (files == null) 
			result = null;
		else {
			result = new String[files.length];
			for (int i = 0, len = files.length; i < len; i++) {
				String fname = files[i].getName();
				// Cuts the extension from the end of the name: "tiles.cache" with suffix "cache"
				// becomes "tiles".
				result[i] =  fname.substring(0,fname.length()-extension.length());
			}
		}

		return result;
	}	
	
}
