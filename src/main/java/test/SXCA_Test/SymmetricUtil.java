/*
 * Triple-DES in CBC mode with PKCS5 padding, plus whole-file read and overwrite helpers. Both
 * directions build the key the same way from the caller's bytes and use the same fixed IV. Output
 * of des3EncodeCBC therefore decrypts with des3DecodeCBC under the same key.
 */
package test.SXCA_Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES(CBC)对称加解密及文件读写
 */
public class SymmetricUtil {

	/**
	 * DESede works in 8-byte blocks, so CBC needs an IV of exactly this length; both directions
	 * share it.
	 */
	private static final byte[] KEY_IV = {0x7C, 0x2F, 0x16, 0x1B, (byte) 0x99, (byte) 0x82, (byte) 0xF1, (byte) 0xF2};

	/**
	 * 3DES CBC加密
	 *
	 * @param key  密钥，至少24字节
	 * @param data 明文
	 */
	public static byte[] des3EncodeCBC(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(KEY_IV));
		// Padding always adds 1 to 8 bytes: 16 bytes of plaintext give 24 of ciphertext, and empty
		// input gives 8.
		return cipher.doFinal(data);
	}

	/**
	 * 3DES CBC解密
	 *
	 * @param key  密钥，至少24字节
	 * @param data 密文
	 */
	public static byte[] des3DecodeCBC(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(KEY_IV));
		// Input must be a multiple of 8 bytes; a wrong key or damaged data usually fails here on
		// the padding.
		return cipher.doFinal(data);
	}

	private static SecretKey secretKey(byte[] key) throws Exception {
		// DESedeKeySpec uses the first 24 bytes and throws InvalidKeyException when fewer are
		// given.
		return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
	}

	/**
	 * 读取文件全部内容
	 */
	public static byte[] getByteByFileName(String fileName) throws IOException {
		return Files.readAllBytes(new File(fileName).toPath());
	}

	/**
	 * 将内容写入文件（覆盖）
	 */
	public static void writeToFileFromByte(byte[] bytes, String fileName) throws IOException {
		// Creates or truncates the file, but not its parent folders.
		try (FileOutputStream out = new FileOutputStream(new File(fileName))) {
			out.write(bytes);
		}
	}
}
