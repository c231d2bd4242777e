/*
 * Exposes certificate and electronic-seal operations from two native libraries, plus pure-Java
 * file encryption and hashing. Methods declared native are bound through JNI and return JSON
 * strings, which getJNIResponse turns into a JNIResponse carrying code, errMsg and data. The PDF
 * seal calls go through a JNA interface: each wrapper sets the JVM-wide jna.encoding property to
 * GBK, calls the native function, copies the returned C string, frees it, and restores the saved
 * encoding. javaEncryptFile and javaDecryptFile stream a file through a JCE Cipher, and DigestFile
 * streams one through MD5. main runs the native calls in order: list users, pick the first, verify
 * its PIN, then sign, encrypt, decrypt, parse and fetch the seal.
 */
package cn.com.zaldatec.jni;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 函数说明：提供电子签章基本功能接口
 */
public class EZCABase {


	// 静态加载本地类库依赖的库
	static {
		// Runs once when the class is initialized. If the library is not on java.library.path,
		// System.loadLibrary throws UnsatisfiedLinkError and class initialization fails, so no
		// member can be used, not even the pure-Java ones.
		System.loadLibrary("EZCABaseJNI");
	}

	// 获取版本信息
	public native String getVersion();

	// 获取证书列表
	public native String getUserList();

	// 验证介质密码
	/**
	 * @param uid
	 *            用户证书ID（subjectID）
	 * @param pwd
	 *            校验介质密码
	 */
	public native String verifyPIN(String uid, String pwd);

	// 获取指定用户证书
	/**
	 * @param uid
	 *            用户证书ID（subjectID）
	 * @param certType
	 *            1：加密证书，0：签名证书
	 */
	public native String getUserCert(String uid, int certType);

	// 证书 - 签名
	/**
	 * @param uid
	 *            用户证书ID（subjectID）
	 * @param indata
	 *            待签名数据
	 */
	public native String signData(String uid, String indata);

	// 证书 - 签名
	/**
	 * @param uid
	 *            用户证书ID（subjectID）
	 * @param indata
	 *            待签名数据
	 * @param alg
	 *            算法，RSA 0， SM2 1
	 */
	public native String signDataByP7(String uid, String indata, int alg);

	// 证书 - 加密
	/**
	 * @param CertB64
	 *            加密证书
	 * @param inData
	 *            待加密数据
	 */
	public native String encryptData(String CertB64, String inData);

	// 证书 - 解密
	/**
	 * @param uid
	 *            用户证书ID（subjectID）
	 * @param inData
	 *            待解密数据
	 */
	public native String decryptData(String uid, String inData);

	// 证书 - 文件分组对称加密
	/**
	 * @param key
	 *            加密密钥
	 * @param filePath
	 *            待加密文件路径
	 * @param outFilePath
	 *            密文路径
	 * @param type
	 *            算法类型
	 */
	public native String encryptFile(String key, String filePath,
			String outFilePath, int type);

	// 证书 - 文件分组对称解密
	/**
	 * @param key
	 *            加密密钥
	 * @param filePath
	 *            待解密文件路径
	 * @param outFilePath
	 *            解密结果路径
	 * @param type
	 *            算法类型
	 */
	public native String decryptFile(String key, String filePath,
			String outFilePath, int type);

	// 解析证书
	public native String parsingCert(String cert, int type);

	// 注销介质实例
	public native String logOut(String uid);

	// 下面方法都本地实现

	/**
	 * @param key
	 *            密钥明文
	 * @param filePath
	 *            原文件路径
	 * @param desFile
	 *            密文路径
	 * @param type
	 *            加密算法，DESede/ECB->0, AES/ECB->1, DESede/CBC->2, AES/CBC->3
	 * @throws Exception
	 */
	public boolean javaEncryptFile(String key, String filePath,	String desFile, int type) throws Exception {
		// Because every exception is rethrown, the method either throws or returns true; rev
		// becomes true only after the final block is written.
		boolean rev = false;
		byte[] pkey = null;
		FileInputStream fin = null;
		BufferedInputStream bin = null;
		FileOutputStream fout = null;

		// These defaults are overwritten by every valid branch below. The 8-byte IV matches the
		// DESede block size, and type 3 replaces it with a 16-byte one for the AES block size; CBC
		// init rejects an IV whose length differs from the block size.
		String keyalg = "DESede";
		String skeyAlg = "DESede/ECB";
		byte[] iv = "ezca0803".getBytes("utf-8");
		if (type == 0) {
			keyalg = "DESede";
			skeyAlg = "DESede/ECB";
		} else if (type == 1) {
			keyalg = "AES";
			skeyAlg = "AES/ECB";
		} else if (type == 2) {
			keyalg = "DESede";
			skeyAlg = "DESede/CBC";
		} else if (type == 3) {
			keyalg = "AES";
			skeyAlg = "AES/CBC";
			iv = "ezca0803ezca0803".getBytes("utf-8");
		} else {
			// Any type outside 0..3 is rejected here, before the key is used or any file is opened
			// or truncated.
			throw new Exception("Invalid algorithm type");
		}
		// The spec is built for every type but passed to the cipher only for the CBC types 2 and
		// 3.
		IvParameterSpec ips2 = new IvParameterSpec(iv);
		try {
			// The key is the raw UTF-8 bytes of the string, and SecretKeySpec does not check its
			// length. cipher.init does: DESede needs 24 bytes, and AES needs 16, 24 or 32. For
			// example, a 24-character ASCII key gives 24 bytes, which is valid for DESede and for
			// AES-192, while a wrong length throws InvalidKeyException.
			pkey = key.getBytes("utf-8");
			SecretKeySpec securekey = new SecretKeySpec(pkey, keyalg);
			// For example, type 3 gives the transformation "AES/CBC/PKCS5Padding".
			Cipher cipher = Cipher.getInstance(skeyAlg + "/PKCS5Padding");
			if (type != 2 && type != 3)
				cipher.init(Cipher.ENCRYPT_MODE, securekey);
			else {
				// CBC模式需要初始化向量
				SecureRandom sr = new SecureRandom();
				// The IV is fixed, so the SecureRandom does not change the output. The same key,
				// type and file always give the same ciphertext, and javaDecryptFile builds the
				// identical IV to reverse it.
				cipher.init(Cipher.ENCRYPT_MODE, securekey, ips2, sr);
			}
			// Files are opened only after cipher init succeeds, so a bad key leaves desFile
			// untouched. FileOutputStream truncates an existing desFile.
			fin = new FileInputStream(filePath);
			fout = new FileOutputStream(desFile);

			final int BUFFER_SIZE = 65536;
			bin = new BufferedInputStream(fin, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			byte[] outdata = null;
			// update emits only whole blocks and keeps the remainder. For example, a 100-byte file
			// under AES yields 96 bytes here, and doFinal adds 16 (4 leftover bytes plus 12 of
			// padding), for 112 in total.
			while ((len = bin.read(buffer)) > 0) {
				outdata = cipher.update(buffer, 0, len);
				fout.write(outdata);
			}
			// doFinal pads and flushes the last block. For an empty input file the loop never
			// runs, and this writes one full padding block: 16 bytes for AES or 8 for DESede.
			outdata = cipher.doFinal();
			fout.write(outdata);
			rev = true;
		} catch (Exception e) {
			throw e;
		} finally {
			if (fout != null)
				fout.close();
			if (fin != null)
				fin.close();
			if (bin != null)
				bin.close();
		}

		return rev;
	}

	/**
	 * @param key
	 *            密钥明文
	 * @param filePath
	 *            密文文件路径
	 * @param desFile
	 *            原文文件路径
	 * @param type
	 *            加密算法，DESede/ECB->0, AES/ECB->1, DESede/CBC->2, AES/CBC->3
	 * @throws Exception
	 */
	public boolean javaDecryptFile(String key, String filePath, String desFile,
			int type) throws Exception {
		// Uses the same type mapping, IV and key rules as javaEncryptFile, so a file must be
		// decrypted with the key and type it was encrypted with.
		boolean rev = false;
		byte[] pkey = null;
		FileInputStream fin = null;
		BufferedInputStream bin = null;
		FileOutputStream fout = null;

		String keyalg = "DESede";
		String skeyAlg = "DESede/ECB";
		byte[] iv = "ezca0803".getBytes("utf-8");
		if (type == 0) {
			keyalg = "DESede";
			skeyAlg = "DESede/ECB";
		} else if (type == 1) {
			keyalg = "AES";
			skeyAlg = "AES/ECB";
		} else if (type == 2) {
			keyalg = "DESede";
			skeyAlg = "DESede/CBC";
		} else if (type == 3) {
			keyalg = "AES";
			skeyAlg = "AES/CBC";
			iv = "ezca0803ezca0803".getBytes("utf-8");
		} else {
			throw new Exception("Invalid algorithm type");
		}
		IvParameterSpec ips2 = new IvParameterSpec(iv);
		try {
			pkey = key.getBytes("utf-8");
			SecretKeySpec securekey = new SecretKeySpec(pkey, keyalg);
			Cipher cipher = Cipher.getInstance(skeyAlg + "/PKCS5Padding");
			if (type != 2 && type != 3)
				cipher.init(Cipher.DECRYPT_MODE, securekey);
			else {
				// CBC模式需要初始化向量
				SecureRandom sr = new SecureRandom();
				cipher.init(Cipher.DECRYPT_MODE, securekey, ips2, sr);
			}
			fin = new FileInputStream(filePath);
			fout = new FileOutputStream(desFile);

			final int BUFFER_SIZE = 65536;
			bin = new BufferedInputStream(fin, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			byte[] outdata = null;
			// In decrypt mode with padding, the cipher holds back the last block. For example, for
			// 112 bytes of AES ciphertext, update returns 96 bytes and doFinal returns the last 4
			// once the padding is stripped.
			while ((len = bin.read(buffer)) > 0) {
				outdata = cipher.update(buffer, 0, len);
				fout.write(outdata);
			}
			// A wrong key or type usually shows up here as BadPaddingException. By then desFile
			// may already hold the bytes written by update.
			outdata = cipher.doFinal();
			fout.write(outdata);
			rev = true;
		} catch (Exception e) {
			throw e;
		} finally {
			if (fout != null)
				fout.close();
			if (fin != null)
				fin.close();
			if (bin != null)
				bin.close();
		}
		return rev;
	}

	// 返回包json格式解析
	public class JNIResponse {
		// 错误代码
		@SerializedName("code")
		private int code;

		// 错误的信息
		@SerializedName("errMsg")
		private String errMsg;

		// 返回数据，若有多个返回值用"&&&"连接
		@SerializedName("data")
		private String data;

		/**
		 * main treats a code of 0 as success. The data field may hold several values joined by
		 * "&&&".
		 */
		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getErrMsg() {
			return errMsg;
		}

		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

	}

	// ======================本地实现=======================

	// 解析返回结果
	public JNIResponse getJNIResponse(String jonStr) {
		JNIResponse jniResponse = null;
		try {
			Gson gson = new Gson();
			// Gson fills code, errMsg and data by their JSON names, and a malformed string throws
			// JsonSyntaxException, which is rethrown. For a null or empty input Gson returns null,
			// so callers that call getCode on the result fail with NullPointerException.
			jniResponse = gson.fromJson(jonStr, JNIResponse.class);
		} catch (Exception e) {
			throw e;
		}
		return jniResponse;
	}

	public static String byte2HexStr(byte[] b) {

		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF turns a signed byte into 0..255, and one-digit results get a
			// leading zero. For example, -1 becomes "ff", then "FF", and 10 becomes "a", then
			// "0A". The output is always twice as long as the input, and a null array throws
			// NullPointerException.
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return sb.toString().toUpperCase().trim();
	}

	/**
	 * 对文件做MD5摘要
	 * 
	 * @param FilePath
	 *            文件路径
	 * @return 大写十六进制摘要
	 * @throws Exception
	 */
	public static String DigestFile(String FilePath) throws Exception {
		// MD5 yields 16 bytes, so the returned string is 32 uppercase hex characters.
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		String temp = "";

		FileInputStream fin = null;
		BufferedInputStream bin = null;
		try {
			fin = new FileInputStream(FilePath);
			// Each call allocates this 10 MiB array, plus the same amount inside
			// BufferedInputStream, so about 20 MiB per call.
			final int BUFFER_SIZE = 10 * 1024 * 1024;
			bin = new BufferedInputStream(fin, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			while ((len = bin.read(buffer)) > 0) {
				messageDigest.update(buffer, 0, len);
			}
			byte[] resultByteArray = messageDigest.digest();
			temp = EZCABase.byte2HexStr(resultByteArray);
		} catch (Exception e) {
			throw e;
		} finally {
			// Failures while closing are swallowed. Read and digest failures above have already
			// been rethrown.
			try {
				if (fin != null)
					fin.close();
				if (bin != null)
					bin.close();
			} catch (Exception e2) {
			}
		}

		return temp;

	}

	// --------------EZCASealLibClr pdf控件------------
	public static CEZCAPdf clib = null;
	public static String oldJnaEncoding = "";
	static {
		// Saves the caller's encoding, or "UTF-8" if it is unset, so that the wrappers can restore
		// it after each call.
		oldJnaEncoding = (System.getProperty("jna.encoding") == null ? "UTF-8"
				: System.getProperty("jna.encoding"));
		System.setProperty("jna.encoding", "GBK");
		// Reading INSTANCE loads the JNA library. If it is missing, Native.loadLibrary throws
		// UnsatisfiedLinkError, and class initialization fails just as it does for the JNI
		// library.
		clib = CEZCAPdf.INSTANCE;
	}

	/**
	 * Each function returns a pointer to a native C string, which the wrappers below read and then
	 * release.
	 */
	interface CEZCAPdf extends Library {
		CEZCAPdf INSTANCE = Native.loadLibrary("EZCASealLibClr",
				CEZCAPdf.class);

		/**
		 * 函数说明：返回用户的电子签章
		 * 
		 * @param subjectID
		 *            证书subjectID
		 * @param pwd
		 *            电子签章保护密码
		 */
		public Pointer getSealPic(String subjectID, String pwd);

		/**
		 * 函数说明：对文件盖章
		 * 
		 * @param subjectID
		 *            证书subjectID
		 * @param pwd
		 *            介质密码
		 * @param fileFullPath
		 *            文件路径
		 * @param pageNum
		 *            盖章页码
		 * @param left
		 * @param top
		 *            X,Y坐标
		 * @param doTsStp
		 *            时间戳控制
		 * @param timeStampUrl
		 *            时间戳地址
		 */
		public Pointer sealPdf(String subjectID, String pwd,
				String fileFullPath, int pageNum, float left, float top,
				int doTsStp, String timeStampUrl);

		/**
		 * 函数说明：获取PDF签章控件版本信息
		 * 
		 * @return 版本信息
		 */
		public Pointer getVersion();

		/**
		 * 函数说明：对文件盖章
		 * 
		 * @param userCN
		 *            证书subjectID
		 * @param pwd
		 *            介质保护密码
		 * @param fileFullPath
		 *            文件路径
		 * @param pageNum
		 *            第几页
		 * @param left
		 *            水平坐标
		 * @param top
		 *            垂直坐标
		 * @param doTsStp
		 *            时间戳控制
		 * @param timeStampUrl
		 *            时间戳地址
		 * @param asFilepath
		 *            附件路径
		 */
		public Pointer sealPdfAs(String userCN, String pwd,	String fileFullPath, int pageNum, float left, float top,
		int doTsStp, String timeStampUrl, String asFilepath);
	}

	/**
	 * 函数说明：返回用户的电子签章
	 * 
	 * @param userCN
	 *            证书subjectID
	 * @param pwd
	 *            电子签章保护密码
	 */
	public String getSealPic(String userCN, String pwd) {
		String rev = "";
		System.setProperty("jna.encoding", "GBK");
		// Calling with a null return makes pt.getString throw NullPointerException. jna.encoding
		// is JVM-wide, so other threads also see GBK until it is restored.
		Pointer pt = EZCABase.clib.getSealPic(userCN, pwd);
		rev = pt.getString(0);
		// The string must be copied before this line, because Native.free calls the C free on the
		// native buffer and the pointer is invalid afterwards.
		Native.free(Pointer.nativeValue(pt));
		System.setProperty("jna.encoding", oldJnaEncoding);
		return rev;
	}

	/**
	 * 函数说明：对文件盖章
	 * 
	 * @param userCN
	 *            证书subjectID
	 * @param pwd
	 *            介质密码
	 * @param filePath
	 *            文件路径
	 * @param pageNum
	 *            盖章页码
	 * @param x
	 * @param y
	 *            X,Y坐标
	 * @param endOpt
	 *            时间戳控制
	 * @param timeStampUrl
	 *            时间戳地址
	 */
	public String sealPdf(String userCN, String pwd, String filePath,
			int pageNum, float x, float y, int endOpt,
			String timeStampUrl) {
		
		String rev = "";
		// Uses the same set, call, copy, free, restore sequence as getSealPic. The float
		// coordinates and page number pass straight through to the native function.
		System.setProperty("jna.encoding", "GBK");
		Pointer pt = EZCABase.clib.sealPdf(userCN, pwd, filePath, pageNum,
				x, y, endOpt, timeStampUrl);
		rev = pt.getString(0);
		Native.free(Pointer.nativeValue(pt));
		System.setProperty("jna.encoding", oldJnaEncoding);
		return rev;
	}
	
	/**
	 * 函数说明：对文件盖章
	 * 
	 * @param userCN
	 *            证书subjectID
	 * @param pwd
	 *            介质保护密码
	 * @param filePath
	 *            文件路径
	 * @param pageNum
	 *            第几页
	 * @param x
	 *            水平坐标
	 * @param y
	 *            垂直坐标
	 * @param endOpt
	 *            时间戳控制
	 * @param timeStampUrl
	 *            时间戳地址
	 * @param asFilepath
	 *            附件路径
	 */
	public String sealPdfAs(String userCN, String pwd, String filePath,
			int pageNum, float x, float y, int endOpt,
			String timeStampUrl, String asFilepath) {
		
		String rev = "";
		// Like sealPdf, but also passes asFilepath as the last native argument.
		System.setProperty("jna.encoding", "GBK");
		Pointer pt = EZCABase.clib.sealPdfAs(userCN, pwd, filePath,
				pageNum, x, y, endOpt, timeStampUrl, asFilepath);
		rev = pt.getString(0);
		Native.free(Pointer.nativeValue(pt));
		System.setProperty("jna.encoding", oldJnaEncoding);
		return rev;
	}

	/**
	 * 函数说明：获取PDF签章控件版本信息
	 * 
	 * @return 版本信息
	 */
	public String getPDFVersion() {
		String rev = "";
		System.setProperty("jna.encoding", "GBK");
		// This calls the JNA library's version function, not the JNI getVersion method.
		Pointer pt = EZCABase.clib.getVersion();
		rev = pt.getString(0);
		Native.free(Pointer.nativeValue(pt));
		System.setProperty("jna.encoding", oldJnaEncoding);
		return rev;
	}
	
	

	public static void main(String[] args) throws Exception {

		EZCABase eb = null;
		eb = new EZCABase();
		JNIResponse rev = null;

		// Defined for the file encryption methods, which this run does not call.
		String key = "123456781234567812345678";
		int ktype = 0;

		String indata = "测试中国人test";
		String uid = "测试用户";
		uid = "示例机构";
		
		// Cleared here and set from the user list returned by the native layer below.
		uid = "";

		for (int i = 1; i <= 1; i++) {

			rev = eb.getJNIResponse(eb.getPDFVersion()); 
			System.out.println("获取控件版本***  错误码：" + rev.getCode() + "  版本：" + rev.getData());
			rev = eb.getJNIResponse(eb.getVersion());
			System.out.println("获取PDF控件版本***  错误码：" + rev.getCode() + "  版本：" + rev.getData());

			System.out.println("");
			System.out.println("-------------开始获取介质中的用户并验证介质密码----------------");
			rev = eb.getJNIResponse(eb.getUserList());
			System.out.println("获取用户列表***  错误码：" + rev.getCode() + "  用户列表：" + rev.getData());
			// Stops the run if listing fails, because every later call needs a user id.
			if (rev.getCode() != 0)
				return;

			// Empty data splits into one empty string, for example "" gives [""]. That empty id is
			// then caught by the check below.
			String[] uidlist = rev.getData().split("&&&");
			if (uidlist.length > 1) {
				System.out.println("存在多个用户，默认使用第一个");
			}
			uid = uidlist[0];
			if ("".equals(uid)) {
				System.out.println("未读取到用户！");
				return;
			}
			// The verification result is only printed, and the run continues even if the PIN is
			// rejected.
			rev = eb.getJNIResponse(eb.verifyPIN(uid, "111111"));
			System.out.println("验证介质密码***  错误码：" + rev.getCode() + "  验证密码："
					+ rev.getErrMsg());

			System.out.println("");
			System.out.println("-------------开始从介质中获取证书base64----------------");
			// -------------------获取证书--------------------------
			rev = eb.getJNIResponse(eb.getUserCert(uid, 0));
			System.out.println("获取证书*** 错误码：" + rev.getCode() + "  获取签名证书："
					+ rev.getData());
			rev = eb.getJNIResponse(eb.getUserCert(uid, 1));
			System.out.println("获取证书*** 错误码：" + rev.getCode() + "  获取加密证书："
					+ rev.getData());

			System.out.println("");
			System.out.println("-------------开始证书签名----------------");
			rev = eb.getJNIResponse(eb.signData(uid, indata));
			System.out.println("证书签名*** 错误码：" + rev.getCode() + "  pcsk1："	+ rev.getData());

			rev = eb.getJNIResponse(eb.signDataByP7(uid, indata, 0));
			System.out.println("证书签名 ***错误码：" + rev.getCode() + "  pkcs7："+ rev.getData());

			System.out.println("");
			System.out.println("-------------开始对证书对短数据进行加解密----------------");
			// -------------证书加解密------------------
			String cert = eb.getJNIResponse(eb.getUserCert(uid, 1)).getData();
			System.out.println("证书*** 加密证书：" + cert);
			rev = eb.getJNIResponse(eb.encryptData(cert, indata));
			System.out.println("证书加解密*** 错误码：" + rev.getCode() + "  加密后的数据："	+ rev.getData());
			rev = eb.getJNIResponse(eb.decryptData(uid, rev.getData()));
			System.out.println("证书加解密*** 错误码：" + rev.getCode() + "  解密后的数据："	+ rev.getData());
			// The round trip passes only if decryptData returns exactly the original text.
			if (!indata.equals(rev.getData())) {
				System.out.println("证书加解密出错了！" + i);
				return;
			}

			System.out.println("");
			System.out.println("-------------开始解析证书----------------");
			// -----------解析证书
			rev = eb.getJNIResponse(eb.parsingCert(cert, 0));
			System.out.println("解析证书*** 错误码：" + rev.getCode() + "  证书主题：" + rev.getData());
			rev = eb.getJNIResponse(eb.parsingCert(cert, 1));
			System.out.println("解析证书*** 错误码：" + rev.getCode() + "  证书序列号：" + rev.getData());
			rev = eb.getJNIResponse(eb.parsingCert(cert, 2));
			System.out.println("解析证书*** 错误码：" + rev.getCode() + "  证书生效时间：" + rev.getData());
			rev = eb.getJNIResponse(eb.parsingCert(cert, 3));
			System.out.println("解析证书*** 错误码：" + rev.getCode() + "  证书失效时间：" + rev.getData());
			rev = eb.getJNIResponse(eb.parsingCert(cert, 4));
			System.out.println("解析证书*** 错误码：" + rev.getCode() + "  颁发者主题：" + rev.getData());

			System.out.println("");
			System.out.println("-------------开始电子签章----------------");
			// --------------------电子签章----------------------------
			rev = eb.getJNIResponse(eb	.getSealPic(uid, ""));
			System.out.println("获取介质中的电子签章*** 错误码：" + rev.getCode() + "  电子签章：" + rev.getData());

			System.out.println("---------------------执行次数--------------：" + i);
		}

		System.out.println("完成！-------------------------");

	}
}
