/*
 * Encrypts a file into a container that records its name, and restores it under that original
 * name. encrypt writes a random IV, then streams a length-prefixed UTF-8 file name and the file
 * contents through one AES-CBC cipher. decrypt works in two passes: it first decrypts everything
 * into a temporary "<name>.dec" file in the target directory, then reads the name header from that
 * file and copies the remaining bytes to a file of that name. The finally block deletes the
 * temporary file on every path that reaches the second pass. Both methods derive the key from the
 * password string with getKey.
 */
package cn.com.garsator.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件AES加解密（用于文件备份、恢复）。
 * 密文文件：16字节随机IV + AES/CBC/PKCS5Padding 密文；明文为 原文件名(UTF-8，前置2字节长度) + 文件内容，
 * 解密时按原文件名还原到目标目录
 */
public class AesFileUtils {

	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * 加密文件
	 * @param srcPath 原文件
	 * @param destPath 加密后的文件
	 * @param key 密钥
	 */
	public static void encrypt(String srcPath, String destPath, String key) throws ClientException {
		File src = new File(srcPath);
		File dest = new File(destPath);
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		try (InputStream in = new BufferedInputStream(new FileInputStream(src));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV for each file means encrypting the same file twice with the same key
			// gives different output.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
			out.write(iv);

			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(header);
			byte[] name = src.getName().getBytes(StandardCharsets.UTF_8);
			// Writes a two-byte big-endian length, which decrypt reads back with
			// readUnsignedShort, followed by the name bytes. The header is encrypted together with
			// the content, so the name does not appear in clear in the output.
			dos.writeShort(name.length);
			dos.write(name);
			dos.flush();
			out.write(cipher.update(header.toByteArray()));

			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				byte[] enc = cipher.update(buffer, 0, len);
				if (enc != null) {
					out.write(enc);
				}
			}
			// doFinal adds PKCS5 padding, so the data after the IV is the header plus content
			// rounded up to the next multiple of 16; for example, 10 header bytes plus 20 content
			// bytes give 32.
			out.write(cipher.doFinal());
		} catch (IOException | GeneralSecurityException e) {
			LogUtil.error("文件加密失败：" + srcPath, e);
			throw new ClientException("文件加密失败：" + src.getName(), e);
		}
	}

	/**
	 * 解密文件，按加密时的原文件名还原到目标目录
	 * @param srcPath 加密文件
	 * @param destDir 还原到的目录
	 * @param key 密钥
	 * @return 密钥不对或文件不是加密文件时为false
	 */
	public static Boolean decrypt(String srcPath, String destDir, String key) throws ClientException {
		File src = new File(srcPath);
		if (!src.isFile()) {
			throw new ClientException("文件不存在：" + srcPath);
		}
		File dir = new File(destDir);
		dir.mkdirs();
		File tempFile = new File(dir, src.getName() + ".dec");
		String name;
		try (InputStream in = new BufferedInputStream(new FileInputStream(src));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
			byte[] iv = new byte[IV_LENGTH];
			// A file shorter than 16 bytes cannot hold an IV and is reported as not encrypted.
			if (in.readNBytes(iv, 0, IV_LENGTH) != IV_LENGTH) {
				return false;
			}
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(iv));

			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				byte[] dec = cipher.update(buffer, 0, len);
				if (dec != null) {
					out.write(dec);
				}
			}
			out.write(cipher.doFinal());
		} catch (BadPaddingException e) {
			LogUtil.error("文件解密失败（密钥不正确或文件已损坏）：" + srcPath, e);
			tempFile.delete();
			return false;
		} catch (GeneralSecurityException e) {
			LogUtil.error("文件解密失败：" + srcPath, e);
			tempFile.delete();
			return false;
		} catch (IOException e) {
			LogUtil.error("文件解密失败：" + srcPath, e);
			tempFile.delete();
			throw new ClientException("文件解密失败：" + src.getName(), e);
		}

		// 取出原文件名，其余内容写成原文件
		File restored = null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)))) {
			int nameLength = in.readUnsignedShort();
			byte[] nameBytes = new byte[nameLength];
			in.readFully(nameBytes);
			// Only the last path element of the stored name is kept, so the restored file is
			// created directly inside dir. An empty name means the data is not a valid container.
			name = new File(new String(nameBytes, StandardCharsets.UTF_8)).getName();
			if (name.isEmpty()) {
				tempFile.delete();
				return false;
			}
			restored = new File(dir, name);
			// An existing file with the same name in dir is replaced.
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(restored))) {
				in.transferTo(out);
			}
		} catch (IOException e) {
			LogUtil.error("文件解密失败：" + srcPath, e);
			if (restored != null) {
				restored.delete();
			}
			return false;
		} finally {
			tempFile.delete();
		}
		return true;
	}

	/** 由密钥字符串得到256位AES密钥 */
	private static SecretKeySpec getKey(String key) throws GeneralSecurityException {
		// SHA-256 of the UTF-8 key always gives 32 bytes, so a password of any length yields an
		// AES-256 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
