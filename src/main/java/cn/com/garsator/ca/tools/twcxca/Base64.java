/*
 * Base64 codec with a selectable 64-character alphabet. of() returns the shared standard instance.
 * of(key) derives a permutation of the standard alphabet deterministically from the key, so the
 * same key always rebuilds the same alphabet and decode reverses encode. Each instance keeps the
 * alphabet for encoding and a reverse lookup table for decoding, and neither changes after
 * construction.
 */
package cn.com.garsator.ca.tools.twcxca;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base64编码，of()为标准字母表；of(key)的字母表由key打乱（印章数据用印章序列号作key）
 */
public class Base64 {

	private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final char PAD = '=';
	private static final Base64 STANDARD_INSTANCE = new Base64(STANDARD.toCharArray());

	private final char[] alphabet;
	/**
	 * Maps an ASCII char to its 6-bit value, or to -1 when the char is not in the alphabet. Every
	 * alphabet here is a permutation of ASCII chars, so 128 entries are enough.
	 */
	private final int[] index = new int[128];

	private Base64(char[] alphabet) {
		this.alphabet = alphabet;
		for (int i = 0; i < index.length; i++) {
			index[i] = -1;
		}
		for (int i = 0; i < alphabet.length; i++) {
			index[alphabet[i]] = i;
		}
	}

	/**
	 * 标准Base64
	 */
	public static Base64 of() {
		return STANDARD_INSTANCE;
	}

	/**
	 * 带密钥的Base64：标准字母表按key的SHA-256摘要流打乱，key为空时即标准Base64
	 */
	public static Base64 of(String key) {
		if (key == null || key.isEmpty()) {
			return STANDARD_INSTANCE;
		}
		char[] chars = STANDARD.toCharArray();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] seed = key.getBytes(StandardCharsets.UTF_8);
			byte[] block = new byte[0];
			int pos = 0;
			int counter = 0;
			// Fisher–Yates shuffle: for i from 63 down to 1, chars[i] is swapped with chars[j],
			// where j = r mod (i+1). Each SHA-256 digest of the seed plus a 4-byte big-endian
			// counter gives 32 bytes, or 16 two-byte values, so the 63 swaps use the digests for
			// counters 0 to 3.
			for (int i = chars.length - 1; i > 0; i--) {
				if (pos + 2 > block.length) {
					md.reset();
					md.update(seed);
					md.update(new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
					block = md.digest();
					counter++;
					pos = 0;
				}
				// r is an unsigned 16-bit value from 0 to 65535.
				int r = ((block[pos] & 0xff) << 8) | (block[pos + 1] & 0xff);
				pos += 2;
				int j = r % (i + 1);
				char t = chars[i];
				chars[i] = chars[j];
				chars[j] = t;
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return new Base64(chars);
	}

	/**
	 * 编码
	 */
	public String encode(byte[] data) {
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		int i = 0;
		// Each full group of 3 bytes becomes 4 characters of 6 bits each, taken from the high bits
		// down.
		for (; i + 3 <= data.length; i += 3) {
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
			sb.append(alphabet[(n >>> 18) & 63]).append(alphabet[(n >>> 12) & 63])
					.append(alphabet[(n >>> 6) & 63]).append(alphabet[n & 63]);
		}
		int rest = data.length - i;
		// One leftover byte gives two chars plus "=="; two leftover bytes give three chars plus
		// "=". With the standard alphabet, byte 0x4D gives n = 0x4D0000 and indexes 19 and 16, so
		// the result is "TQ==".
		if (rest == 1) {
			int n = (data[i] & 0xff) << 16;
			sb.append(alphabet[(n >>> 18) & 63]).append(alphabet[(n >>> 12) & 63]).append(PAD).append(PAD);
		} else if (rest == 2) {
			int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
			sb.append(alphabet[(n >>> 18) & 63]).append(alphabet[(n >>> 12) & 63])
					.append(alphabet[(n >>> 6) & 63]).append(PAD);
		}
		return sb.toString();
	}

	/**
	 * 解码，忽略空白字符，遇到填充符结束
	 */
	public byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == PAD) {
				break;
			}
			if (Character.isWhitespace(c)) {
				continue;
			}
			int v = c < 128 ? index[c] : -1;
			if (v < 0) {
				throw new IllegalArgumentException("非法的Base64字符: " + c);
			}
			// Only the low bits + 8 bits are read back, so bits shifted out of the int do not
			// matter, and bits stays below 8 after each write. Fewer than 8 leftover bits at the
			// end are dropped, so input without padding decodes the same way.
			buffer = (buffer << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >>> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
