/*
 * Drives a desktop bid-file workflow: it imports a zipped data package, checks its TenderData.xml,
 * builds a per-package folder tree and stamps host identifiers into the XML copies. It also writes
 * an OutInformation.ini summary and lists, archives, deletes, encrypts and decrypts those
 * packages. On the creation path, submitCreateBidFile calls preInitCreateBid to unpack into
 * BidConstant.TEMP_FILE_Path, then checkTenderDataXml to validate the root element, then one
 * create*BidFiles method to lay out folders and move the temp files, then opens a MainApp window,
 * and finally calls createIniFile. The temp directory is shared state between these steps, so they
 * must run in that order, and a second import started midway would clear it. getIniProperties
 * reads back the ini files from both storage roots to list packages newest first. Most failures
 * are logged and shown through AlertUtil rather than passed to the caller.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.ca.service.ICAService;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.model.GlobalQrModel;
import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.ComparisonAppVersionUtils;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.OSUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import cn.com.garsator.utils.SystemUtils;
import cn.com.garsator.utils.ThreadUtil;
import cn.com.garsator.utils.ZipFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.stage.Stage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Has no fields; every method works on the file system, the static MainApp.stage and BidConstant
 * paths, so one instance can serve every call.
 */
public class MainController {

	/** 打开标段文件 */
	public void openBidFile(String packageId, String fileSuffix, String tenderDataType, String isDb) {
		// Picks the BidController from the suffix and tenderDataType, then loads bid.html into the
		// main stage. An "ebid" suffix with a type other than 3, 4 or 5 does nothing, while any
		// other suffix/type pair throws below.
		try {
			// 当文件格式为电子招标文件时
			if ("ebid".equals(fileSuffix)) {
				// Each "ebid" branch forwards isDb unchanged with an empty last argument;
				// submitCreateBidFile uses the four-argument constructor for the same types.
				if ("4".equals(tenderDataType)) {
					new MainApp("/html/bid.html", new BidController(packageId, "ZB", "4", isDb, ""), MainApp.stage);
				} else if ("3".equals(tenderDataType)) {
					new MainApp("/html/bid.html", new BidController(packageId, "SW", "3", isDb, ""), MainApp.stage);
				} else if ("5".equals(tenderDataType)) {
					new MainApp("/html/bid.html", new BidController(packageId, "ONE", "5", isDb, ""), MainApp.stage);
				}
			} else if ("qual".equals(fileSuffix) && "2".equals(tenderDataType)) {
				// 打开资格预审文件
				new MainApp("/html/bid.html", new BidController(packageId, "ZGYS", "2", "20"), MainApp.stage);
			} else {
				// Caught just below, so the user sees this text in an alert.
				throw new ClientException("不支持当前数据包中的文件类型");
			}
		} catch (Exception e) {
			// Every failure, including errors from building the controller or window, is logged
			// and its message shown; nothing reaches the caller.
			LogUtil.error(e);
			AlertUtil.alert(e.getMessage());
		}
	}

	/** 选择数据包文件 */
	public String choiceBidFile(String fileType) {
		// Uses the shared main stage as the owner window of the chooser, filtered by fileType.
		return AlertUtil.fileChooser(MainApp.stage, fileType);
	}

	/** 创建标段文件时初始化 */
	public void preInitCreateBid(String filePath, String fileType, boolean isCoverOrg) throws ClientException {
		// Validation runs before the temp directory is cleared, so a rejected file leaves the
		// previous temp contents untouched.
		FileUtil.checkFileOperable(filePath, fileType);

		// 删除解压缩文件临时目录下所有文件
		FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);

		// 解压选择的文件
		ZipFileUtil.unZipFile(filePath, BidConstant.TEMP_FILE_Path);

		// 获取解压后XML文件名称
		String xmlNameOld = new File(BidConstant.TEMP_FILE_Path).list()[0];

		// 文件名称后缀为"En"时重命名为TenderData.xml
		if (xmlNameOld.split(".xml")[0].endsWith("En")) {
			// The name comes from the first entry of the unzipped directory, so the archive is
			// expected to hold a single top-level XML. Only a name ending in "En" before ".xml" is
			// renamed, e.g. "PackEn.xml" becomes "TenderData.xml"; submitCreateBidFile reads that
			// fixed name.
			new File(BidConstant.TEMP_FILE_Path + xmlNameOld)
					.renameTo(new File(BidConstant.TEMP_FILE_Path + "TenderData.xml"));
		}
	}

	/** 判断xml文件版本号及系统标识码 */
	public String checkTenderDataXml(Element root) throws ClientException {
		// Returns "" when the package passes, otherwise a user-facing message. The checks run in
		// order: missing version, client too old, missing SYS_CODE, SYS_CODE not supported.
		String message = "";

		// 判断招标数据包中需求版本号与客户端版本号大小,如果客户端版本号不低于数据包版本号创建正常，如果低于数据包版本号提示需要更新
		String version = root.attributeValue("LOWEST_CLIENT_VERSION");
		// StringUtils.isEmpty treats both null and "" as missing.
		if (StringUtils.isEmpty(version)) {
			message = "数据包缺失版本号,请联系管理员";
			return message;
		} else {
			String clientVersion = ResourceFileUtil.getPropertyValue("versionNum");
			// A true result is read as "the package needs a newer client than versionNum", per the
			// message built here.
			if (ComparisonAppVersionUtils.comparisonAppVersionName(version, clientVersion)) {
				message = "该文件要求的投标文件客户端最低版本为[" + version + "],请更新后再创建";
				return message;
			}
		}

		// 判断xml中的标识码是否是当前支持的
		String sysCodeIni = ResourceFileUtil.getPropertyValue("sysCode");
		String sysCode = root.attributeValue("SYS_CODE");
		if (sysCode == null || "".equals(sysCode)) {
			message = "数据包缺少系统标识码，请联系管理员";
			return message;
		}
		// contains is a substring test on the configured sysCode string, so that value can hold
		// several codes and any SYS_CODE found anywhere inside it passes.
		if (!sysCodeIni.contains(sysCode)) {
			message = "数据包与客户端中的系统标识码不一致，请使用正确的数据包或客户端";
			return message;
		}

		return "";
	}

	/** 创建商务、技术、报价分册的标段文件 */
	public void createSJJBidFiles(File packageFile, String isDb) throws ClientException {
		// 创建商务、技术、报价文件夹，每个文件夹下再创建附件、主文件目录
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "BusinessFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "TechnologyFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "PriceFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "BusinessFiles" + "/" + "AttachFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "BusinessFiles" + "/" + "MainPdfFile");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "TechnologyFiles" + "/" + "AttachFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "TechnologyFiles" + "/" + "MainPdfFile");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "PriceFiles" + "/" + "AttachFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "PriceFiles" + "/" + "MainPdfFile");

		// 有目标文件时创建目标文件目录
		if ("1".equals(isDb)) {
			// TargetFiles and its two subfolders are made only when IS_DB is exactly "1"; null or
			// any other value skips them.
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles");
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles" + "/" + "AttachFiles");
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles" + "/" + "MainPdfFile");
		}

		// 获取临时文件夹下所有文件复制到创建好的文件夹下(商务、技术、报价、目标文件夹下)
		File[] curTenderFiles = new File(BidConstant.TEMP_FILE_Path).listFiles();
		// listFiles yields null if the temp path is not a directory, so this loop relies on
		// preInitCreateBid having filled it.
		for (File file : curTenderFiles) {
			// Stamping before copying means all three (or four) copies carry the host attributes.
			addFileIp(file);
			// Hidden entries and subdirectories are neither copied nor deleted.
			if (file.isFile() && !file.isHidden()) {
				FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
						packageFile.getPath() + "/" + "BusinessFiles" + "/" + file.getName(), false);
				FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
						packageFile.getPath() + "/" + "TechnologyFiles" + "/" + file.getName(), false);
				FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
						packageFile.getPath() + "/" + "PriceFiles" + "/" + file.getName(), false);
				// 有目标文件时复制到目标文件目录
				if ("1".equals(isDb)) {
					FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
							packageFile.getPath() + "/" + "TargetFiles" + "/" + file.getName(), false);
				}
				// Deleting after the copies empties the temp directory file by file; if a copy
				// throws, the source stays until the next import clears the directory.
				file.delete();
			}
		}
	}

	/** 创建资格预审文件 */
	public void createZGYSBidFiles(File packageFile) throws ClientException {
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "QualificationsFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "QualificationsFiles" + "/" + "AttachFiles");
		FileUtil.creatMkdir(packageFile.getPath() + "/" + "QualificationsFiles" + "/" + "MainPdfFile");
		File[] curTenderFiles = new File(BidConstant.TEMP_FILE_Path).listFiles();
		for (File file : curTenderFiles) {
			if (file.isFile() && !file.isHidden()) {
				// Here only visible regular files are stamped, then copied into
				// QualificationsFiles.
				addFileIp(file);
				FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
						packageFile.getPath() + "/" + "QualificationsFiles" + "/" + file.getName(), false);
				file.delete();
			}
		}
	}

	/** 创建信封文件 */
	public void createSXFBidFiles(File packageFile, Document doc, String isDb) throws ClientException {
		// 创建第一封、第二封文件夹
		File rootFirstMailFile = new File(packageFile.getAbsoluteFile() + "/" + "FirstMailFiles");
		File rootSecondMailFile = new File(packageFile.getAbsoluteFile() + "/" + "SecondMailFiles");
		FileUtil.creatMkdir(rootFirstMailFile.getAbsolutePath());
		FileUtil.creatMkdir(rootSecondMailFile.getAbsolutePath());
		// 每封下新增附件、主文件二级目录
		FileUtil.creatMkdir(rootFirstMailFile.getAbsolutePath() + "/" + "AttachFiles");
		FileUtil.creatMkdir(rootFirstMailFile.getAbsolutePath() + "/" + "MainPdfFile");
		FileUtil.creatMkdir(rootSecondMailFile.getAbsolutePath() + "/" + "AttachFiles");
		FileUtil.creatMkdir(rootSecondMailFile.getAbsolutePath() + "/" + "MainPdfFile");

		// 需要创建目标文件目录
		if ("1".equals(isDb)) {
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles");
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles" + "/" + "AttachFiles");
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles" + "/" + "MainPdfFile");
		}

		// At least one chapter DIR node is required. On failure the method returns after the
		// alert, leaving the new folders and the temp files in place, and submitCreateBidFile
		// still opens the window and writes the ini.
		List<Element> dirList = doc.selectNodes("//TENDER_CHAPTERS/TENDER_CHAPTER/DIR");
		if (dirList == null || dirList.size() == 0) {
			AlertUtil.alert("数据包内容有误,缺少章节目录节点");
			return;
		}

		// 获取临时文件夹下所有文件复制到标段文件夹下的各个文件夹中
		File[] curTenderFiles = new File(BidConstant.TEMP_FILE_Path).listFiles();
		for (File file : curTenderFiles) {
			addFileIp(file);
			if (file.isFile() && !file.isHidden()) {
				// 遍历标段文件夹下所有文件夹生成文件
				for (File fileTmp : packageFile.listFiles()) {
					// Copies into every top-level entry of packageFile, which at this point are
					// FirstMailFiles, SecondMailFiles and, when isDb is "1", TargetFiles.
					FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
							fileTmp.getPath() + "/" + file.getName(), false);
				}
				// Removes the temp file once all copies exist.
				FileUtil.delAllFile(file.getPath(), true);
			}
		}
	}

	/** 创建招标文件 */
	public void createZBBidFiles(File packageFile, Document doc, String isDb) throws ClientException {
		// Chapter folders of this layout all sit under WholeFiles.
		File rootFile = new File(packageFile.getAbsoluteFile() + "/" + "WholeFiles");
		FileUtil.creatMkdir(rootFile.getAbsolutePath());

		List<Element> dirList = doc.selectNodes("//TENDER_CHAPTERS/TENDER_CHAPTER/DIR");
		if (dirList == null || dirList.size() == 0) {
			AlertUtil.alert("数据包内容有误,缺少章节目录节点");
			return;
		}

		// A DIR with child elements gets one nested folder per qualifying child; a DIR without
		// children gets a single folder named by its own SEQ.
		dirList.forEach(de -> {
			List<Element> secList = de.elements();
			if (secList.size() > 0) {
				// 循环子目录
				secList.forEach(element -> {
					String seq = element.attributeValue("SEQ");
					if (seq == null || "".equals(seq)) {
						AlertUtil.alert("数据包内容有误,缺少SEQ属性");
						// return inside the lambda skips only this child; the loop carries on with
						// the next one.
						return;
					}
					// 仅为NODE_TYPE为D、B、A的子目录创建文件夹
					String nodeType = element.attributeValue("NODE_TYPE");
					// Children with any other NODE_TYPE get no folder.
					if ("D".equals(nodeType) || "B".equals(nodeType) || "A".equals(nodeType)) {
						// 按SEQ逐级拼接目录路径
						String tmpSeq = seq + "";
						int lastIndex = tmpSeq.lastIndexOf(".");
						String tmpPath = "/" + tmpSeq;
						// Builds nested parents from a dotted SEQ, each level named by its full
						// prefix: "1.2.3" gives "/1.2.3", then "/1.2/1.2.3", then "/1/1.2/1.2.3".
						while (lastIndex != -1) {
							tmpSeq = tmpSeq.substring(0, tmpSeq.lastIndexOf("."));
							tmpPath = "/" + tmpSeq + tmpPath;
							lastIndex = tmpSeq.lastIndexOf(".");
						}
						tmpPath = rootFile.getPath() + tmpPath;
						File tmp = new File(tmpPath);
						if (!tmp.exists()) {
							// mkdirs creates all missing parent levels in one call.
							tmp.mkdirs();
						}
					}
				});
			} else {
				// 无子目录时直接按SEQ创建目录
				new File(rootFile.getPath() + "/" + de.attributeValue("SEQ")).mkdir();
			}
		});
		
		// 需要创建目标文件目录
		if ("1".equals(isDb)) {
			// TargetFiles is created after the chapter walk, so it is among the folders that the
			// copy loop below fills.
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles");
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles" + "/" + "AttachFiles");
			FileUtil.creatMkdir(packageFile.getPath() + "/" + "TargetFiles" + "/" + "MainPdfFile");
		}
		
		// 获取临时文件夹下所有文件复制到标段文件夹下的各个文件夹中
		File[] curTenderFiles = new File(BidConstant.TEMP_FILE_Path).listFiles();
		for (File file : curTenderFiles) {
			addFileIp(file);
			if (file.isFile() && !file.isHidden()) {
				// 遍历标段文件夹下所有文件夹生成文件
				for (File fileTmp : packageFile.listFiles()) {
					// Copies each temp file into every top-level folder of packageFile.
					FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
							fileTmp.getPath() + "/" + file.getName(), false);
				}
				// 有目标文件时复制到目标文件目录
				if ("1".equals(isDb)) {
					FileUtil.copyFile(BidConstant.TEMP_FILE_Path + file.getName(),
							packageFile.getPath() + "/" + "TargetFiles" + "/" + file.getName(), false);
				}
				FileUtil.delAllFile(file.getPath(), true);
			}
		}
	}

	/**
	 * 标段文件初始化 创建投标文件
	 */
	public String submitCreateBidFile(String filePath, String fileType, boolean isCoverOrg) {
		// Returns null on success and on failures already alerted. It returns a message string
		// when checkTenderDataXml rejects the package or when the folder exists without overwrite
		// permission; only a call with isCoverOrg true gets past that existence check.
		try {
			preInitCreateBid(filePath, fileType, isCoverOrg);

			// 标段投标文件存储根目录
			String fileOutPath = "ebid".equals(fileType) ? BidConstant.TENDEREE_FILE_PATH
					: BidConstant.QUALIFICATIONS_FILE_PATH;

			// External entities and external DTD loading are off for the package XML.
			SAXReader reader = createSafeReader();
			Document doc = null;
			Element root = null;

			try {
				// The fixed name depends on the rename done in preInitCreateBid.
				doc = reader.read(new File(BidConstant.TEMP_FILE_Path + "TenderData.xml"));
				root = doc.getRootElement();
			} catch (DocumentException e) {
				LogUtil.error(e);
				AlertUtil.alert("创建文件失败,数据包已损坏");
				// The alert has already told the user, so null is returned as on other handled
				// failures.
				return null;
			}

			// 判断数据包中的版本号及标识码
			String message = checkTenderDataXml(root);
			if (message != null && !"".equals(message)) {
				return message;
			}

			String packageId = root.attributeValue("PACKAGE_ID");
			String tenderDataType = root.attributeValue("TENDER_DATA_TYPE");
			String isDb = root.attributeValue("IS_DB");

			File packageFile = new File(fileOutPath + packageId);
			// Canonical-path checking rejects an empty PACKAGE_ID and values such as "../x" or
			// absolute paths that do not resolve strictly below fileOutPath. The name comes from
			// the package XML, so this check also bounds the deletion done under isCoverOrg.
			if (StringUtils.isEmpty(packageId) || !isInsideFolder(new File(fileOutPath), packageFile)) {
				throw new ClientException("数据包内容有误,标段编号不正确");
			}

			// 检查投标文件是否已存在
			if (packageFile.exists() && !isCoverOrg) {
				return "是否覆盖原文件";
			}

			if (isCoverOrg) {
				// Removes the previous package tree; the existence test after it turns a partial
				// deletion, such as one blocked by a file held open, into a ClientException.
				FileUtil.deleteFileAll(new File(fileOutPath + packageId));
				if (new File(fileOutPath + packageId).exists()) {
					throw new ClientException("原文件覆盖失败，请勿打开客户端工作目录下的文件");
				}
			}

			// 创建标段文件文件夹
			if (!packageFile.mkdirs() && !packageFile.exists()) {
				// mkdirs returns false when the folder already exists, so only the case where both
				// tests fail is logged, and creation carries on.
				LogUtil.error("标段文件文件夹创建失败." + packageFile.getAbsolutePath());
			}

			// Only types 3, 4 and 5 under "ebid" and type 2 under "qual" build folders and open a
			// window; any other combination falls straight through to createIniFile.
			if ("ebid".equals(fileType)) {
				if ("3".equals(tenderDataType)) {
					createSJJBidFiles(packageFile, isDb);
					// 根据创建完成的标段文件打开文件
					new MainApp("/html/bid.html", new BidController(packageId, "SW", "3", "10"), MainApp.stage);
				}
				if ("4".equals(tenderDataType)) {
					createZBBidFiles(packageFile, doc, isDb);
					new MainApp("/html/bid.html", new BidController(packageId, "ZB", "4", "10"), MainApp.stage);
				}
				if ("5".equals(tenderDataType)) {
					createSXFBidFiles(packageFile, doc, isDb);
					new MainApp("/html/bid.html", new BidController(packageId, "ONE", "5", "10"), MainApp.stage);
				}
			}
			if ("qual".equals(fileType) && "2".equals(tenderDataType)) {
				createZGYSBidFiles(packageFile);
				new MainApp("/html/bid.html", new BidController(packageId, "ZGYS", "2", "20"), MainApp.stage);
			}

			// A new package is recorded with isPlaceOnFile "0"; archiving later rewrites the same
			// ini with a caller-given value.
			createIniFile(packageId, fileType, "0");
		} catch (Exception e) {
			LogUtil.error(e);
			AlertUtil.alert(e.getMessage());
		}
		return null;
	}

	/** 判断目标路径是否位于指定目录之下 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		// Canonical paths resolve ".", ".." and symbolic links before comparison.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Adding the separator stops a sibling such as "bids2/x" from matching base "bids"; the
		// length test rejects a target equal to the base itself.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
	}

	/** 创建禁用外部实体的XML读取器 */
	private static SAXReader createSafeReader() {
		// Turns off external general entities, external parameter entities and external DTD
		// loading. If the parser rejects a feature, the error is logged and the reader is returned
		// with whatever features were already set.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			LogUtil.error(e);
		}
		return reader;
	}

	/**
	 * 对xml添加五个字段：IP地址、MAC地址、硬盘编号、CPU编号、子网掩码
	 */
	private void addFileIp(File file) throws ClientException {
		String path = file.getPath();

		// Only paths ending in ".xml" are rewritten; other files pass through unchanged.
		if (path.endsWith(".xml")) {
			SAXReader reader = createSafeReader();
			Document document;
			XMLWriter xmlWriter;
			try {
				document = reader.read(new File(path));
				// dom4j addAttribute replaces an attribute of the same name, so stamping an XML
				// twice overwrites rather than duplicates. The values come from OSUtil, not from
				// this class's MAC helpers.
				document.getRootElement().addAttribute("IP_CODE", OSUtil.getIpCode());
				document.getRootElement().addAttribute("MAC_ADDRESS", OSUtil.getMacAddr());
				document.getRootElement().addAttribute("HARD_DISK_NO", OSUtil.getHardDiskNoForWindows());
				document.getRootElement().addAttribute("CPU_ID", OSUtil.getCpuCode());
				document.getRootElement().addAttribute("SUBNET_MASK", OSUtil.getMaskStr());
				// The writer stays null until it is opened, so the finally block closes only a
				// writer that exists.
				xmlWriter = null;
			} catch (DocumentException e) {
				LogUtil.error(e);
				throw new ClientException(e.getMessage());
			}
			try {
				OutputFormat outputFormat = OutputFormat.createPrettyPrint();
				outputFormat.setEncoding("UTF-8");
				outputFormat.setIndent(true);
				outputFormat.setIndent("  ");
				outputFormat.setNewlines(true);
				// FileOutputStream truncates the file first, so a write that fails midway leaves a
				// partial XML.
				xmlWriter = new XMLWriter(new FileOutputStream(new File(path)), outputFormat);
				xmlWriter.write(document);
			} catch (IOException e) {
				LogUtil.error(e);
				throw new ClientException(e.getMessage());
			} finally {
				// Closing the writer flushes its buffered output; a close failure is rethrown as a
				// ClientException.
				if (xmlWriter != null)
					try {
						xmlWriter.close();
					} catch (IOException e) {
						LogUtil.error(e);
						throw new ClientException(e.getMessage());
					}
			}
		}
	}

	/** 获取MAC地址 */
	public String getMacAddr() {
		// Tries getMacAddress, then getMacAddress2, then getMacAddress3, returning the first
		// non-blank result; the third result is returned even when blank. Only getMacAddress
		// throws, e.g. when the local host lookup fails, and that sends control to the OSHI
		// fallback.
		String address = "";
		try {
			address = getMacAddress();
			if (!"".equals(address.trim())) {
				return address;
			}
			address = getMacAddress2();
			if (!"".equals(address.trim())) {
				return address;
			}
			address = getMacAddress3();
			if ("".equals(address.trim())) {
				return address;
			}
			return address;
		} catch (Exception e) {
			LogUtil.error(e);
			try {
				SystemInfo si = new SystemInfo();
				HardwareAbstractionLayer hal = si.getHardware();
				// Takes OSHI's first listed interface. An empty array throws, and the inner catch
				// returns "", since address was never assigned.
				address = hal.getNetworkIFs()[0].getMacaddr();
				return address;
			} catch (Exception e2) {
				LogUtil.error(e2);
				return address;
			}
		}
	}

	public String getIpAddress() throws ClientException {
		InetAddress address = null;
		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LogUtil.error(e);
			throw new ClientException(e.getMessage());
		}
		// Gives the address that the local host name resolves to.
		return address.getHostAddress();
	}

	/** 获取MAC地址 */
	public String getMacAddress() throws ClientException {
		// getByInetAddress returns null when no interface carries the local host address; the
		// resulting unchecked exception is not caught here, and getMacAddr catches it.
		try {
			InetAddress ia = InetAddress.getLocalHost();
			// 获取网卡，获取地址
			byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();

			StringBuffer sb = new StringBuffer("");
			if (mac != null && mac.length > 0) {
				for (int i = 0; i < mac.length; i++) {
					if (i != 0) {
						sb.append("-");
					}
					// 字节转换为整数
					int temp = mac[i] & 0xff;
					String str = Integer.toHexString(temp);
					// Pads one-digit values so each byte gives two digits, e.g. 0x0A gives "a",
					// which becomes "0a"; a full result looks like "00-1A-2B-3C-4D-5E".
					if (str.length() == 1) {
						sb.append("0" + str);
					} else {
						sb.append(str);
					}
				}
			}

			// An interface with no hardware address yields "".
			return sb.toString().toUpperCase();
		} catch (UnknownHostException e) {
			LogUtil.error(e);
			throw new ClientException(e.getMessage());
		} catch (SocketException e) {
			LogUtil.error(e);
			throw new ClientException(e.getMessage());
		}
	}

	/**
	 * Splits ipconfig-style text on the physical-address label, in Chinese or English. In the
	 * first chunk that also mentions a mask label, it takes 17 characters starting two past the
	 * first colon, the length of "XX-XX-XX-XX-XX-XX". A chunk too short for that substring throws;
	 * the exception is logged and "" is returned.
	 */
	private String getMacStr(String outStr) {
		String address = "";
		String splitStr = outStr.contains("物理地址") ? "物理地址" : "Physical Address";
		try {
			String[] arr = outStr.split(splitStr);
			for (int j = 0; j < arr.length; j++) {
				if (arr[j].contains("子网掩码") || arr[j].contains("Mask Address")) {
					int index = arr[j].indexOf(":");
					index += 2;
					address = arr[j].substring(index, index + 17);
					return address;
				}
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
		return address;
	}

	/**
	 * Walks the interfaces until one has a non-loopback dotted IPv4 address, then formats that
	 * interface's MAC.
	 */
	public String getMacAddress2() {
		String macId = "";
		InetAddress ip = null;
		NetworkInterface ni = null;
		try {
			boolean bFindIP = false;
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				if (bFindIP) {
					break;
				}
				ni = netInterfaces.nextElement();

				// 遍历所有ip
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				while (ips.hasMoreElements()) {
					ip = ips.nextElement();
					// 非回环地址
					if (!ip.isLoopbackAddress()) {
						// The pattern only requires four dot-separated groups of 1–3 digits, so
						// IPv6 addresses are skipped and octets are not range-checked.
						if (ip.getHostAddress().matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
							bFindIP = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
		// ip is also non-null when no match was found; ip and ni then hold the last address and
		// interface visited, and that interface's MAC is returned.
		if (null != ip) {
			try {
				macId = getMacFromBytes(ni.getHardwareAddress());
			} catch (SocketException e) {
				LogUtil.error(e);
			}
		}
		return macId;
	}

	public String getMacAddress3() {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String address = "";
		try {
			// Runs Windows ipconfig through cmd and decodes its output as GBK.
			Process ps = Runtime.getRuntime().exec("cmd /c ipconfig /all");
			br = new BufferedReader(new InputStreamReader(ps.getInputStream(), Charset.forName("GBK")));
			String line = "";
			while (null != (line = br.readLine())) {
				sb.append(line);
				// Lines are joined without separators, so getMacStr sees one long string.
				sb.append(new String(line.trim().getBytes(), "UTF-8"));
			}
			address = getMacStr(sb.toString());
		} catch (IOException e) {
			LogUtil.error(e);
			return address;
		} finally {
			// closeQuietly ignores a null reader and any close error.
			IOUtils.closeQuietly(br);
		}
		return address;

	}

	// 参数的byte数组是每位数值，方法的作用是将byte类型转换为16进制
	private static String getMacFromBytes(byte[] bytes) {
		// Each byte becomes two hex digits, one from its high nibble and one from its low nibble.
		// Masking with 240 before shifting avoids sign extension for bytes from 0x80 up, e.g. 0xAB
		// gives high 10 ("a") and low 11 ("b").
		StringBuffer mac = new StringBuffer();
		byte currentByte = 0;
		boolean first = false;
		// 遍历字节数组
		for (byte b : bytes) {
			// 说明不是第一次循环，因为第一次不用添加-
			if (first) {
				mac.append("-");
			}
			// 提取高四位
			currentByte = (byte) ((b & 240) >> 4);
			// 转换为16进制后，调用append追加到mac
			mac.append(Integer.toHexString(currentByte));
			// 接着获取低四位
			currentByte = (byte) (b & 15);
			mac.append(Integer.toHexString(currentByte));
			first = true;
		}

		// 返回大写
		return mac.toString().toUpperCase();
	}

	/**
	 * 生成.ini文件参数
	 */
	public StringBuilder getBidInfoStr(StringBuilder sb, String packageId, String fileType, String isPlaceOnFile) {
		// Reads the XML copy stored under the package folder: the QualificationsFiles copy for
		// "qual", otherwise the path from BidConstant.getDefaultXmlPath.
		String filePase;
		if ("qual".equals(fileType)) {
			filePase = BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/QualificationsFiles" + "/"
					+ "TenderData.xml";
		} else {
			filePase = BidConstant.getDefaultXmlPath(packageId, fileType);
		}
		try {
			SAXReader reader = createSafeReader();
			Document doc = reader.read(new File(filePase));

			String xmlPackageId = doc.getRootElement().attributeValue("PACKAGE_ID");
			String packageSeq = doc.getRootElement().attributeValue("PACKAGE_SEQ");
			String packageCode = doc.getRootElement().attributeValue("PACKAGE_CODE");
			String packageName = doc.getRootElement().attributeValue("PACKAGE_NAME");
			String tenderDataType = doc.getRootElement().attributeValue("TENDER_DATA_TYPE");
			String bidCode = doc.getRootElement().attributeValue("PROJECT_CODE");
			String bidName = doc.getRootElement().attributeValue("PROJECT_NAME");
			String openTime = doc.getRootElement().attributeValue("OPEN_TIME");
			String isDb = doc.getRootElement().attributeValue("IS_DB");
			Date LastUpdateTime = new Date();
			// The same pattern formats lastUpdateTime and normalises OPEN_TIME. parse only needs a
			// matching prefix, so a value with trailing seconds is accepted and the seconds are
			// dropped.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			// A HashMap gives no key order, so line order in the ini is unspecified; Properties
			// loading does not depend on order.
			Map<String, Object> map = new HashMap<>();
			map.put("packageId", xmlPackageId);
			map.put("packageSeq", packageSeq);
			map.put("packageCode", packageCode);
			map.put("packageName", packageName);
			map.put("tenderDataType", tenderDataType);
			map.put("bidCode", bidCode);
			map.put("bidName", bidName);
			map.put("isDb", isDb);

			if ("ebid".equals(fileType)) {
				if (openTime == null || "".equals(openTime)) {
					map.put("openTime", "");
				} else {
					map.put("openTime", df.format(df.parse(openTime)));
				}
				map.put("type", "ebid");
			} else {
				map.put("type", "qual");
			}

			map.put("lastUpdateTime", df.format(LastUpdateTime));
			map.put("isPlaceOnFile", isPlaceOnFile);

			// Writes one "key=value" line per entry; a missing XML attribute is appended as the
			// text "null", which is why the list comparator checks for "null".
			for (String key : map.keySet()) {
				sb.append(key).append("=").append(map.get(key)).append("\n");
			}
		} catch (Exception e) {
			// Any failure leaves sb as it was passed in, so createIniFile sees it empty and
			// reports false.
			LogUtil.error(e);
			AlertUtil.alert(e.getMessage());
		}
		return sb;
	}

	/**
	 * 创建.ini文件
	 */
	public Boolean createIniFile(String packageId, String fileType, String isPlaceOnFile) {
		/*
		 * 1、拼接参数；2、生成ini文件
		 */
		StringBuilder sb = new StringBuilder("");
		// The ini sits in the package folder under the root chosen by fileType, the same root
		// submitCreateBidFile uses.
		String filePase = "ebid".equals(fileType)
				? BidConstant.TENDEREE_FILE_PATH + packageId + "/OutInformation.ini"
				: BidConstant.QUALIFICATIONS_FILE_PATH + packageId + "/OutInformation.ini";
		try {
			getBidInfoStr(sb, packageId, fileType, isPlaceOnFile);
			// An empty builder means getBidInfoStr failed and has already shown its alert.
			if (sb.length() == 0) {
				return false;
			}

			File file = new File(filePase);
			if (!file.exists()) {
				file.createNewFile();
			}
			try (OutputStream os = new FileOutputStream(file);) {
				// getBytes uses the platform default charset, the same one FileReader uses when
				// loadIniInfo reads the file back.
				os.write(sb.toString().getBytes());
			}
		} catch (Exception e) {
			LogUtil.error(e);
			return false;
		}
		return true;
	}

	/**
	 * 文件归档
	 */
	public void archiving(String packageId, String fileType, String isPlaceOnFile) {
		try {
			// Rewrites the ini with the given isPlaceOnFile and a fresh lastUpdateTime, which also
			// moves the package to the top of getIniProperties.
			Boolean isSuc = createIniFile(packageId, fileType, isPlaceOnFile);
			if (isSuc) {
				AlertUtil.alert("归档成功");
			} else {
				AlertUtil.alert("归档失败");
			}
		} catch (Exception e) {
			LogUtil.error(e);
			AlertUtil.alert(e.getMessage());
		}
	}

	/** 加密文件、生成ETND */
	public void encryptOtherFile(String filePath, String caPassword, String mailerPassWord) {
		ICAService icaService = null;
		try {
			// Opening and releasing a CA session checks the CA password first; a failure stops
			// here, before any save dialog.
			icaService = CAUtil.initCAService(true, caPassword);
			// 释放对象
			icaService.releaseSession();
		} catch (Exception e) {
			LogUtil.error(e);
			AlertUtil.alert("加密失败," + e.getMessage());
			return;
		}

		try {
			FileUtil.checkFileOperable(filePath, null);
			// Nothing runs when fileSave yields null.
			String outPath = AlertUtil.fileSave(MainApp.stage, FileUtil.getFileName(filePath), true, "*.etnd");
			if (outPath != null) {
				// Encryption runs as a ThreadUtil background task so the caller returns at once;
				// the digest map is filled by CAUtil.encrypt and dropped afterwards.
				ThreadUtil thread = new ThreadUtil(true) {
					@Override
					protected Void call() throws Exception {
						Map<String, String> srcZipFileDigestMap = new HashMap<>();
						CAUtil.encrypt(filePath, outPath, "9", new HashMap<>(), caPassword, mailerPassWord, srcZipFileDigestMap);
						AlertUtil.alert("加密成功");
						return null;
					}
				};
				thread.start();
			}

		} catch (Exception e) {
			LogUtil.error(e);
			AlertUtil.alert("加密失败," + e.getMessage());
		}
	}

	/** 生成解密密码 */
	public void generatePassword(String filePath, String caPassword) {
		// Runs CAUtil.getDecryptStr as a background task and returns at once.
		ThreadUtil thread = new ThreadUtil(true) {
			@Override
			protected Void call() throws Exception {
				CAUtil.getDecryptStr(filePath, caPassword);
				return null;
			}
		};
		thread.start();
	}

	/** 打开PDF签章窗口 */
	public void PDFSeal() {
		// A separate Stage keeps the seal window from replacing the main stage's page.
		Stage stage = new Stage();
		new MainApp("/html/pdfSeal.html", new PDFController(stage), stage);
	}

	/** 解密文件 */
	public void decryptFile(String filePath, String decryptType, String password) {
		// Only an exact empty string is refused here; any other value, null included, goes to the
		// background task.
		if ("".equals(password)) {
			AlertUtil.alert("请输入生成的密钥");
		} else {
			ThreadUtil thread = new ThreadUtil(true) {
				@Override
				protected Void call() throws Exception {
					try {
						// Errors inside the task are caught here, since they happen after the
						// caller has already returned.
						FileUtil.checkFileOperable(filePath, "etnd");
						CAUtil.decrypt(filePath, decryptType, password, null);
					} catch (Exception e) {
						LogUtil.error(e);
						AlertUtil.alert("解密失败," + e.getMessage());
					}
					return null;
				}
			};
			thread.start();
		}
	}

	/** 读取各文件夹下ini文件中的数据 */
	public void loadIniInfo(List<Map<String, Object>> listMap, Map<String, Object> map, List<String> folders,
			String filePath) throws IOException {
		// A null folder list adds nothing.
		if (null == folders) {
			return;
		}
		for (String folder : folders) {
			// Folders without an ini file, e.g. half-created packages, are skipped.
			if (!new File(filePath + folder + "/OutInformation.ini").exists()) {
				continue;
			}
			Properties ps = new Properties();
			BufferedReader br = new BufferedReader(new FileReader(filePath + folder + "/OutInformation.ini"));
			ps.load(br);
			br.close();
			// A new map is made for each folder, so every list entry is a separate object.
			map = new HashMap<>();
			map.put("packageId", String.valueOf(ps.get("packageId")));
			// String.valueOf turns a missing key into "null", e.g. a missing packageSeq shows as
			// "标段null".
			map.put("packageName", "标段" + String.valueOf(ps.get("packageSeq")) + " " + String.valueOf(ps.get("packageName")));
			map.put("tenderDataType", String.valueOf(ps.get("tenderDataType")));
			// The displayed code joins bidCode and bidName with a space.
			map.put("packageCode", String.valueOf(ps.get("bidCode")) + " " + String.valueOf(ps.get("bidName")));
			map.put("lastUpdateTime", String.valueOf(ps.get("lastUpdateTime")));
			map.put("type", String.valueOf(ps.get("type")));
			map.put("isPlaceOnFile", String.valueOf(ps.get("isPlaceOnFile")));
			map.put("isDb", String.valueOf(ps.get("isDb")));

			listMap.add(map);
		}
	}

	/**
	 * 为前台传送ini文件中的数据
	 */
	public List<Map<String, Object>> getIniProperties() {

		List<Map<String, Object>> listMap = new ArrayList<>();
		Map<String, Object> map = null;
		// Collects entries from both storage roots into one list.
		List<String> queryBidFolders = queryFolders(new File(BidConstant.TENDEREE_FILE_PATH));
		List<String> queryQualiFolders = queryFolders(new File(BidConstant.QUALIFICATIONS_FILE_PATH));

		try {
			loadIniInfo(listMap, map, queryBidFolders, BidConstant.TENDEREE_FILE_PATH);
			loadIniInfo(listMap, map, queryQualiFolders, BidConstant.QUALIFICATIONS_FILE_PATH);
		} catch (Exception e) {
			LogUtil.error(e);
			AlertUtil.alert(e.getMessage());
		}

		try {
			// Orders entries newest first, pushing missing, empty or "null" times to the end. A
			// "yyyy-MM-dd HH:mm" value loses its dashes, spaces and colons to become a 12-digit
			// "yyyyMMddHHmm" number, which is compared as a Long.
			Collections.sort(listMap, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					if (o1.get("lastUpdateTime") == null || "".equals(o1.get("lastUpdateTime"))
							|| "null".equals(o1.get("lastUpdateTime"))) {
						return 1;
					}
					if (o2.get("lastUpdateTime") == null || "".equals(o2.get("lastUpdateTime"))
							|| "null".equals(o2.get("lastUpdateTime"))) {
						return -1;
					}
					int i = 0;
					String time1 = o1.get("lastUpdateTime").toString().replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
					String time2 = o2.get("lastUpdateTime").toString().replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
					// A non-numeric time throws NumberFormatException; the catch below logs it,
					// and the list is returned in whatever order the sort reached.
					if (new Long(time1) - new Long(time2) > 0) {
						i = -1;
					} else if (new Long(time1) - new Long(time2) < 0) {
						i = 1;
					}
					return i;
				}
			});
		} catch (Exception e) {
			LogUtil.error(e);
		}
		LogUtil.printJVMMemory();
		return listMap;
	}

	/**
	 * 获取当前文件夹中的所有文件名称
	 */
	public List<String> queryFolders(File file) {
		// Collects the names of all non-hidden entries, files and folders alike, except
		// ".explain".
		List<String> folders = new ArrayList<>();
		try {
			if (file.isFile()) {
				AlertUtil.alert("您给定的是一个文件");
			} else {
				// listFiles is null for a missing directory, and the loop guard then yields an
				// empty list.
				File[] fileLists = file.listFiles();

				for (int i = 0; null != fileLists && i < fileLists.length; i++) {
					File curFile = fileLists[i];
					if (!curFile.isHidden() && !curFile.getName().equals(".explain")) {
						folders.add(curFile.getName());
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(e);
			AlertUtil.alert(e.getMessage());
		}
		return folders;
	}

	/**
	 * 下载日志文件
	 */
	public void downloadLog() {
		try {
			// The archive is first built inside the temp directory and then copied to the chosen
			// place.
			File temp = new File(BidConstant.TEMP_FILE_Path + "/" + "logs.zip");

			// list() returns null when the log path is not a readable directory.
			if (!new File(BidConstant.LOG_FILE_PATH).exists() || null == new File(BidConstant.LOG_FILE_PATH).list()) {
				AlertUtil.alert("暂无日志文件");
				return;
			}

			ZipFileUtil.toZip(BidConstant.LOG_FILE_PATH, temp.getAbsolutePath(), true);
			String outPath = AlertUtil.fileSave(MainApp.stage, "logs_" + FileUtil.getCurTime() + ".zip", false, "*.zip");

			// Copies the staged zip to the path chosen in the save dialog.
			FileUtil.copyFile(temp.getAbsolutePath(), outPath, true);
			AlertUtil.alert("下载成功");
		} catch (Exception e) {
			LogUtil.error(e);
			LogUtil.error(e);
		}
	}

	/**
	 * 根据数据包id删除数据包文件夹
	 */
	public boolean deleteBidFile(String packageId, String fileType) throws ClientException {
		// The root is chosen as in createIniFile: "ebid" versus any other fileType.
		try {
			if ("ebid".equals(fileType)) {
				FileUtil.deleteFileAll(new File(BidConstant.TENDEREE_FILE_PATH + packageId));
			} else {
				FileUtil.deleteFileAll(new File(BidConstant.QUALIFICATIONS_FILE_PATH + packageId));
			}
			AlertUtil.alert("删除成功");
			return true;
		} catch (Exception e) {
			// Any failure is shown and false is returned.
			AlertUtil.alert(e.getMessage());
		}
		return false;
	}

	/** 检查系统物理内存及操作系统信息 */
	public Map checkSystemInformation() {
		// The result is "error" only when physical memory is below minMemory and the OS name, with
		// spaces removed and uppercased, equals "WINDOWSXP"; e.g. "Windows XP" becomes
		// "WINDOWSXP".
		Map<String, String> resultMap = new HashMap<>(16);
		long minMemory = 0;
		long sizeOfPhysicalMemory = OSUtil.getSizeOfPhysicalMemory();
		String osName = OSUtil.getOSName().replaceAll(" ", "").toUpperCase();
		if (sizeOfPhysicalMemory < minMemory && "WINDOWSXP".equals(osName)) {
			resultMap.put("result", "error");
		} else {
			resultMap.put("result", "success");
		}
		return resultMap;
	}

	/** 在线更新 */
	public void updateOnline() throws ClientException {
		// The completion alert appears only if the update call returns without throwing.
		SystemUtils.clientUpdate2();
		AlertUtil.alert("更新完成，请重启客户端.");
	}
	
	/** 扫码登录-点击登录触发 */
	public void qrlogin(String jsonStr) throws ClientException {
		// Passes the JSON text unchanged to GlobalQrModel.
		GlobalQrModel.qrlogin(jsonStr);
	}

	/**
	 * 获取国际化语言
	 */
	public String getlanguage() {
		// "zh_CN" is kept only when the property lookup throws.
		String language = "zh_CN";
		try {
			language = ResourceFileUtil.getPropertyValue("LANGUAGE_CODE");
		} catch (Exception e) {
			LogUtil.error("无法获取LANGUAGE_CODE.");
		}
		return language;
	}

	public static void main(String[] args) {
	}

}
