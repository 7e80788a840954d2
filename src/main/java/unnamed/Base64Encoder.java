/*
 * Encodes bytes as Base64 text with '=' padding, packing each group of up to three bytes into an
 * int and writing its four 6-bit characters from last to first.
 */
package unnamed;

public final class Base64Encoder{
	public static String encodeBase64(byte[] src)
	{
		String base64_chars="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		char [] output=new char[((src.length+2)/3)<<2];
		int inp_counter=0, out_counter=0;
		while (inp_counter<src.length) {
			// b1/b2 tell whether the 2nd/3rd byte of this group exists
			boolean b1=false, b2=false;
			int c=(src[inp_counter]&0xFF)<<8;
			if (inp_counter+1<src.length) { c|=(src[inp_counter+1]&0xFF); b1=true; }
			c<<=8;
			if (inp_counter+2<src.length) { c|=(src[inp_counter+2]&0xFF); b2=true; }
			// Index 64 of the alphabet is '='; a missing byte leaves zero bits in c, so two input
			// bytes give three data characters followed by one '='.
			output[out_counter+3]=base64_chars.charAt((b2)?(c&0x3F):64);
			c>>=6;
			output[out_counter+2]=base64_chars.charAt((b1)?(c&0x3F):64);
			c>>=6;
			output[out_counter+1]=base64_chars.charAt(c&0x3F);
			c>>=6;
			output[out_counter]=base64_chars.charAt(c&0x3F);
			out_counter+=4;
			inp_counter+=3;
		}
		return new String(output);
 	}
}
