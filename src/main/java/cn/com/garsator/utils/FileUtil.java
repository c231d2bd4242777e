/*
 * Static helpers for the client's file-system work. initFile builds the program home, config file
 * and working folders. The del* methods walk folders depth-first and either throw or only log when
 * a delete fails. The copy, read and write helpers wrap java.nio calls, logging each IOException
 * and rethrowing it as a ClientException. getAbsolutePath is the root that other code (the log
 * file, config.ini) builds paths on, so it always ends with a forward slash. No state is kept
 * between calls.
 */
package cn.com.garsator.utils;

import cn.com.garsator.constant.BidConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件操作工具
 */
public class FileUtil {

	/**
	 * 初始化程序目录：工作目录、日志目录、图片目录和配置文件
	 */
	public static void initFile() throws ClientException {
		// 配置文件先于BidConstant创建，BidConstant初始化时读取配置
		creatMkdir(getAbsolutePath());
		ResourceFileUtil.createConfig();
		// This is the first use of BidConstant in this method, so its fields are read after
		// createConfig has run. Each folder is made with its parents, and existing folders are
		// left alone.
		String[] dirs = { BidConstant.TENDEREE_FILE_PATH, BidConstant.QUALIFICATIONS_FILE_PATH,
				BidConstant.TEMP_FILE_Path, BidConstant.TEMP_ZIP_FILE_Path, BidConstant.TEMP_ETND_Path,
				BidConstant.PDF_SIGN_Path, BidConstant.TEMP_DECRYPT_FILE_PATH, BidConstant.TEST_UNZIP_FILE_PATH,
				BidConstant.TEMP_MAIN_FILE_PATH, BidConstant.LOG_FILE_PATH, BidConstant.IMAGE_PATH };
		for (String dir : dirs) {
			creatMkdir(dir);
		}
	}

	/**
	 * 程序目录（系统属性bid.home，默认为当前目录），以"/"结尾
	 */
	public static String getAbsolutePath() {
		// bid.home wins when set, otherwise the JVM's working directory is used; C:\bid becomes
		// C:/bid/ and /opt/bid/ stays as it is.
		String home = System.getProperty("bid.home", System.getProperty("user.dir"));
		home = home.replace("\\", "/");
		return home.endsWith("/") ? home : home + "/";
	}

	/**
	 * 检查文件是否存在、可读写，fileType不为空时检查扩展名
	 */
	public static void checkFileOperable(String filePath, String fileType) throws ClientException {
		// Null, empty or all-blank paths fail first, before the file system is touched.
		if (filePath == null || filePath.trim().isEmpty()) {
			throw new ClientException("请选择文件");
		}
		File file = new File(filePath);
		if (!file.exists()) {
			throw new ClientException("文件不存在：" + filePath);
		}
		// Write access is required as well, so a read-only file is rejected with the same message
		// as a file in use.
		if (!file.canRead() || !file.canWrite()) {
			throw new ClientException("文件被占用或没有读写权限：" + filePath);
		}
		// The type test is case-insensitive and needs a regular file: for "pdf", a.PDF passes
		// while a.pdf.bak or a folder named x.pdf fails. A null or empty fileType skips the test.
		if (fileType != null && !fileType.isEmpty() && !(file.isFile() && filePath.toLowerCase().endsWith("." + fileType.toLowerCase()))) {
			throw new ClientException("请选择." + fileType + "格式的文件");
		}
	}

	/**
	 * 删除目录下所有文件，deleteSelf为true时连目录一起删除
	 */
	public static void delAllFile(String path, boolean deleteSelf) throws ClientException {
		// Always uses throwing mode, so the first failed delete stops the walk.
		delAllFileExc(path, deleteSelf, true);
	}

	/**
	 * 删除目录下所有文件，throwError为false时删不掉的文件只记日志
	 */
	public static void delAllFileExc(String path, boolean deleteSelf, boolean throwError) throws ClientException {
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}
		// A plain file as path lists nothing, so only deleteSelf decides whether it goes.
		// listFiles returns null on an I/O error, which is treated as an empty folder.
		File[] files = dir.isDirectory() ? dir.listFiles() : new File[0];
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				// Subfolders are always removed whole; deleteSelf only governs the top folder.
				delAllFileExc(f.getPath(), true, throwError);
			} else if (!f.delete()) {
				failDelete(f, throwError);
			}
		}
		// The folder comes last because File.delete fails on a non-empty folder. In non-throwing
		// mode, anything left below makes this delete fail too, and that failure is only logged.
		if (deleteSelf && !dir.delete()) {
			failDelete(dir, throwError);
		}
	}

	/**
	 * Logs the full path, then in throwing mode shows only the file name to the user.
	 * ClientException must be unchecked, since this method declares no throws clause.
	 */
	private static void failDelete(File f, boolean throwError) {
		LogUtil.error("文件删除失败：" + f.getPath());
		if (throwError) {
			throw new ClientException("文件删除失败，请关闭正在使用的文件：" + f.getName());
		}
	}

	/**
	 * 删除目录下的子文件，deleteDir为true时子目录也删除
	 */
	public static void delAllSonFile(String path, boolean deleteDir) {
		// Handles direct children only: a failed file delete is ignored, and subfolder failures
		// are only logged. A missing path gives null and nothing happens.
		File[] files = new File(path).listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				if (deleteDir) {
					delAllFileExc(f.getPath(), true, false);
				}
			} else {
				f.delete();
			}
		}
	}

	/** 删除文件或目录 */
	public static void deleteFileAll(File file) {
		if (file != null && file.exists()) {
			// With deleteSelf true this already removes a plain file directly, or a folder after
			// its contents, logging rather than throwing on failure.
			delAllFileExc(file.getPath(), true, false);
			file.delete();
		}
	}

	/** 创建目录 */
	public static void creatMkdir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdirs also creates missing parents; its result is not checked, so a folder that
			// cannot be made shows up only when it is later used.
			dir.mkdirs();
		}
	}

	/**
	 * 复制文件，目标所在目录不存在时创建；cover为false且目标已存在时不复制
	 */
	public static void copyFile(String srcPath, String destPath, boolean cover) throws ClientException {
		File dest = new File(destPath);
		// With cover false an existing target wins, and the method returns before the source is
		// even looked at.
		if (dest.exists() && !cover) {
			return;
		}
		try {
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			// REPLACE_EXISTING is what makes cover work, since Files.copy otherwise fails on an
			// existing target.
			Files.copy(new File(srcPath).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LogUtil.error("复制文件失败：" + srcPath + " -> " + destPath, e);
			throw new ClientException("复制文件失败：" + new File(srcPath).getName(), e);
		}
	}

	/** 复制目录下所有文件（含子目录）到目标目录 */
	public static void copyDirAllFiles(String srcDir, String destDir) throws ClientException {
		File[] files = new File(srcDir).listFiles();
		// The target is created even when the source is missing, in which case listFiles gives
		// null and nothing is copied.
		creatMkdir(destDir);
		for (File f : files == null ? new File[0] : files) {
			// Files are copied with cover true, so same-named targets are overwritten, while
			// target files with no source counterpart stay.
			String dest = destDir + File.separator + f.getName();
			if (f.isDirectory()) {
				copyDirAllFiles(f.getPath(), dest);
			} else {
				copyFile(f.getPath(), dest, true);
			}
		}
	}

	/** 写文本文件（UTF-8），append为true时追加 */
	public static void createNewFile(String filePath, String content, boolean append) throws ClientException {
		try {
			File file = new File(filePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// CREATE with TRUNCATE_EXISTING replaces the old text; CREATE with APPEND adds to the
			// end. Null content creates the file and writes nothing to it.
			Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE);
		} catch (IOException e) {
			LogUtil.error("写文件失败：" + filePath, e);
			throw new ClientException("写文件失败：" + filePath, e);
		}
	}

	/** 读文本文件（UTF-8） */
	public static String fileToStr(String filePath) throws ClientException {
		return new String(filetoByteArray(filePath), StandardCharsets.UTF_8);
	}

	/** 读文件字节 */
	public static byte[] filetoByteArray(String filePath) throws ClientException {
		try {
			// The whole file is loaded into memory at once.
			return Files.readAllBytes(new File(filePath).toPath());
		} catch (IOException e) {
			LogUtil.error("读文件失败：" + filePath, e);
			throw new ClientException("读文件失败：" + filePath, e);
		}
	}

	/** 不含扩展名的文件名 */
	public static String getFileName(String filePath) {
		String name = new File(filePath).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name whole: a.tar.gz gives a.tar, .bashrc stays .bashrc, and
		// a name without a dot comes back unchanged.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** 不含扩展名的文件名 */
	public static String getBaseName(String filePath) {
		return getFileName(filePath);
	}

	/** 文件所在目录，以分隔符结尾 */
	public static String getFileParent(String filePath) {
		// The path is made absolute first, so a bare a.txt gets the working directory as its
		// parent instead of null.
		String parent = new File(filePath).getAbsoluteFile().getParent();
		return parent.endsWith(File.separator) ? parent : parent + File.separator;
	}

	/** 当前时间，可用于文件名 */
	public static String getCurTime() {
		// Has second resolution, so two calls within the same second give the same string; a new
		// formatter per call avoids sharing a SimpleDateFormat across threads.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** 目录下的文件名 */
	public static List<String> getFileNames(String dirPath) {
		List<String> names = new ArrayList<>();
		File[] files = new File(dirPath).listFiles();
		for (File f : files == null ? new File[0] : files) {
			// Only regular files are listed, in listFiles order with no sorting; folders are
			// skipped.
			if (f.isFile()) {
				names.add(f.getName());
			}
		}
		return names;
	}

	/** 按文件头判断文件类型，PDF返回"pdf" */
	public static String getFileType(String filePath) {
		byte[] head = new byte[5];
		try (InputStream in = new FileInputStream(filePath)) {
			int n = in.read(head);
			// Only the first five bytes are read. A file starting with "%PDF-" gives "pdf";
			// anything else, a shorter file, or a logged read error gives an empty string.
			if (n == 5 && "%PDF-".equals(new String(head, StandardCharsets.US_ASCII))) {
				return "pdf";
			}
		} catch (IOException e) {
			LogUtil.error("读取文件类型失败：" + filePath, e);
		}
		return "";
	}

	/**
	 * 去掉文件名中不允许的字符，isPath为true时保留路径分隔符
	 */
	public static String getPathFilter(String name, boolean isPath) {
		if (name == null) {
			return "";
		}
		// With isPath false, slash, backslash and colon are stripped too, so "a/b:c?.txt" becomes
		// "abc.txt"; with isPath true it becomes "a/b:c.txt". Afterwards the ends are trimmed.
		String regex = isPath ? "[*?\"<>|\\t\\r\\n]" : "[\\\\/:*?\"<>|\\t\\r\\n]";
		return name.replaceAll(regex, "").trim();
	}
}
