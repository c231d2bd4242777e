/*
 * Zips a file, or a folder's contents, into one archive, and unpacks archives into a folder, with
 * UTF-8 entry names both ways. toZip opens the output stream and walks the top level, handing each
 * child to the recursive compress. compress either mirrors the folder tree or flattens all files
 * to the zip root. I/O failures are logged and rethrown as ClientException, carrying only the file
 * name.
 */
package cn.com.garsator.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩、解压工具
 */
public class ZipFileUtil {

	/**
	 * 把zip解压到目录
	 */
	public static void unZipFile(String zipPath, String destDir) throws ClientException {
		// Names are decoded as UTF-8, matching what toZip writes; each entry is placed under
		// destDir, and existing files are overwritten.
		try (ZipFile zip = new ZipFile(zipPath, StandardCharsets.UTF_8)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parents are made for every file, since an archive need not list folder entries
				// before their files.
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			LogUtil.error("解压文件失败：" + zipPath, e);
			throw new ClientException("解压文件失败：" + new File(zipPath).getName(), e);
		}
	}

	/**
	 * 压缩文件或目录（目录下的内容放在zip根下）
	 * @param keepStructure 为true时保留子目录结构，否则所有文件放在根下
	 */
	public static void toZip(String srcPath, String zipPath, boolean keepStructure) throws ClientException {
		File src = new File(srcPath);
		File zipFile = new File(zipPath);
		if (zipFile.getParentFile() != null) {
			zipFile.getParentFile().mkdirs();
		}
		try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)),
				StandardCharsets.UTF_8)) {
			// For a folder only its children go in, so the folder's own name never appears. An
			// empty or unlistable folder gives an empty zip.
			if (src.isDirectory()) {
				File[] files = src.listFiles();
				for (File f : files == null ? new File[0] : files) {
					compress(f, zos, f.getName(), keepStructure);
				}
			} else {
				compress(src, zos, src.getName(), keepStructure);
			}
		} catch (IOException e) {
			LogUtil.error("压缩文件失败：" + srcPath, e);
			throw new ClientException("压缩文件失败：" + src.getName(), e);
		}
	}

	/**
	 * name is the entry path built so far. With keepStructure, a folder adds a name/ entry (so
	 * empty folders survive) and children become name/child. Without it, each file keeps only its
	 * own name, so a/x.txt and b/x.txt both become x.txt, and the second raises a ZipException for
	 * a duplicate entry.
	 */
	private static void compress(File f, ZipOutputStream zos, String name, boolean keepStructure) throws IOException {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (keepStructure) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
			}
			for (File c : files == null ? new File[0] : files) {
				compress(c, zos, keepStructure ? name + "/" + c.getName() : c.getName(), keepStructure);
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(f)) {
			// Streams the file into the open entry without loading it whole; closeEntry must
			// follow before the next putNextEntry.
			in.transferTo(zos);
		}
		zos.closeEntry();
	}
}
