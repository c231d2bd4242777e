/*
 * Packs one file into a single-entry zip stream that is encrypted with Triple DES (DESede) as it
 * is written. The reverse decrypts a file and unpacks its first entry. Both directions first force
 * the key to exactly 24 characters, cutting longer keys and padding shorter ones with '0' through
 * addZeroForNum. Errors are logged and returned as false, and success also requires the output
 * file to exist afterwards. getRandomStr builds random strings of digits and uppercase letters.
 */
package cn.com.garsator.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesUtil {
	private static final Logger logger = LoggerFactory.getLogger(DesUtil.class);

	/**
	 * 加密
	 * 
	 * @param key
	 *            加密密钥
	 * @param encryptOutPath
	 *            加密文件输出路劲
	 * @param srcInPath
	 *            被加密的文件路劲
	 * @return 是否加密成功
	 * @throws Exception
	 */
	public static boolean encryptZip(String key, String encryptOutPath, String srcInPath) throws Exception {
		// "abc", for example, becomes "abc" plus 21 zeros. That gives the 24 bytes DESede needs
		// when each character encodes to one byte.
		if (key.length() >= 24) {
			key = key.substring(0, 24);
		} else {
			key = addZeroForNum(key, 24);
		}
		ZipOutputStream zipOutputStream = null;
		BufferedInputStream bufferRead = null;
		BufferedOutputStream bufferWriter = null;
		try {
			SecretKey secretKeySpec = new SecretKeySpec(key.getBytes(), "DESede");
			Cipher instance = Cipher.getInstance("DESede");
			instance.init(Cipher.ENCRYPT_MODE, secretKeySpec); // 设置密钥和加密形式
			// Zip data passes through the cipher before reaching disk, so the output is encrypted
			// zip bytes, not a zip of encrypted bytes.
			zipOutputStream = new ZipOutputStream(
					new CipherOutputStream(new FileOutputStream(new File(encryptOutPath)), instance));
			// The entry is named with srcInPath exactly as passed, full path included.
			zipOutputStream.putNextEntry(new ZipEntry(srcInPath));

			bufferRead = new BufferedInputStream(new FileInputStream(new File(srcInPath)));
			bufferWriter = new BufferedOutputStream(zipOutputStream);
			byte[] bytes = new byte[1024];
			int len = 0;
			while ((len = bufferRead.read(bytes)) != -1) {
				bufferWriter.write(bytes, 0, len);
			}
			bufferWriter.flush();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			IOUtils.closeQuietly(bufferRead);
			// Closing bufferWriter also closes the zip and cipher streams beneath it. That
			// completes the zip and writes the last padded cipher block; without the close the
			// file would be truncated.
			IOUtils.closeQuietly(bufferWriter);
			IOUtils.closeQuietly(zipOutputStream);
		}

		return new File(encryptOutPath).exists();
	}

	/**
	 * 解密
	 * 
	 * @param key
	 *            解密密钥
	 * @param encryptInPath
	 *            解密文件路劲
	 * @param decryptOutPath
	 *            解密后的文件路劲
	 * @return 是否解密成功
	 * @throws Exception
	 */
	public static boolean decryptZip(String key, String encryptInPath, String decryptOutPath) throws Exception {
		if (key.length() >= 24) {
			key = key.substring(0, 24);
		} else {
			key = addZeroForNum(key, 24);
		}

		BufferedInputStream bufferRead = null;
		BufferedOutputStream bufferWriter = null;
		ZipInputStream decryptZipInputStream = null;

		try {
			SecretKey secretKeySpec = new SecretKeySpec(key.getBytes(), "DESede");
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

			decryptZipInputStream = new ZipInputStream(
					new CipherInputStream(new FileInputStream(new File(encryptInPath)), cipher));

			// Only the first entry is unpacked. With no entry at all, the method returns false
			// before decryptOutPath is created.
			if (decryptZipInputStream.getNextEntry() == null) {
				return false;
			}

			bufferRead = new BufferedInputStream(decryptZipInputStream);
			bufferWriter = new BufferedOutputStream(new FileOutputStream(new File(decryptOutPath)));

			byte[] bytes = new byte[1024];
			int len = 0;
			while ((len = bufferRead.read(bytes)) != -1) {
				bufferWriter.write(bytes, 0, len);
			}
			bufferWriter.flush();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			IOUtils.closeQuietly(bufferWriter);
			IOUtils.closeQuietly(bufferRead);
			IOUtils.closeQuietly(decryptZipInputStream);
		}

		return new File(decryptOutPath).exists();
	}

	public static String getRandomStr(int length) {
		String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SecureRandom random = null;
		try {
			random = new SecureRandom();
		} catch (Exception e) {
			LogUtil.error(e);
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is drawn independently from the 36-symbol alphabet. A length of zero
			// or less gives an empty string.
			int number = random.nextInt(str.length());
			builder.append(str.charAt(number));
		}

		return builder.toString();
	}

	public static String addZeroForNum(String str, int strLength) {
		int strLen = str.length();
		if (strLen < strLength) {
			StringBuilder strBuilder = new StringBuilder(str);
			// Pads on the right only, so ("ab", 4) gives "ab00". A str already at or over
			// strLength comes back unchanged.
			while (strLen < strLength) {
				strBuilder.append("0");
				strLen = strBuilder.length();
			}
			str = strBuilder.toString();
		}
		return str;
	}

	/**
	 * Runs an encrypt-then-decrypt round trip on local sample files and prints both results.
	 */
	public static void main(String[] args) throws Exception {
		String key = "YOUR_ENCRYPTION_KEY";
		String srcPath = "D:\\java\\fastdfs\\00\\12\\T20100110056(01)_20210311211838_商务.zip";
		String outPath = "D:\\java\\fastdfs\\00\\12\\T20100110056(01)_20210311211838_商务2.bid";
		boolean b = encryptZip(key, outPath, srcPath);
		System.out.println(b);
		String decPath = "D:\\java\\fastdfs\\00\\12\\T20100110056(01)_20210311211838_商务decrypt.zip";
		boolean a = decryptZip(key, outPath, decPath);
		System.out.println("end:" + a);
	}
}
