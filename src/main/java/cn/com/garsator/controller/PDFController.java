/*
 * Backs a JavaFX WebView page that opens a PDF, turns pages into base64 JPEG images on ThreadUtil
 * workers, and runs CA seal, unseal and save steps. Results go back to the page as script strings
 * passed to setCallJsMethod or executed on the main stage's WebView. openPdfAndCache always calls
 * closePdfGc first, so every reopen replaces pdfDoc and pdfRenderer and empties cachedPages.
 * Sealing works on a copy: createSealTempFile repoints pdfPath into TEMP_MAIN_FILE_PATH, a CAUtil
 * call seals that copy, and saveContent later copies it back into pdfPathDir. pdfWidht and
 * pdfHeight are static, so every instance shares them.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.ca.service.impl.caServiceImpl.SHCAService;
import cn.com.garsator.ca.service.impl.caServiceImpl.SXCAService;
import cn.com.garsator.ca.service.impl.pdfServiceImpl.PDFService;
import cn.com.garsator.ca.tools.CAUtil;
import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.model.GlobalQrModel;
import cn.com.garsator.model.ResultModel;
import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.BidXMLUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import cn.com.garsator.utils.ThreadUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Holds one open document at a time, together with the cache and seal state that the page-facing
 * methods below share.
 */
public class PDFController {

	private Stage stage;
	/**
	 * Points at the original file until createSealTempFile repoints it at the temporary copy;
	 * saveContent moves it back to pdfPathDir.
	 */
	private String pdfPath;
	private String packageId;
	private String bidType;
	private String fileType;
	private String pdfUuid;
	/**
	 * Closed and set to null only under pdfDocLock in closePdfGc; render workers check it for null
	 * under the same lock before rendering.
	 */
	private volatile PDDocument pdfDoc;
	private PDFRenderer pdfRenderer;
	/**
	 * Measured in PDF points. openPdf sets these from the first page's media box, and loadPdf
	 * resets them from each rendered current page.
	 */
	private static float pdfHeight;
	private static float pdfWidht;
	/**
	 * Directory part of the path given to the constructor, including the trailing separator;
	 * saveContent writes the sealed file back here.
	 */
	private String pdfPathDir;
	/**
	 * 0 until a seal succeeds and 1 after it; saveContent uses it to choose messages and to decide
	 * on the page-count check.
	 */
	private int signFlag = 0;

	/**
	 * Converts pixel sizes rendered at 144 DPI back into points.
	 */
	private final int pixelsPerPoint = 2;

	/**
	 * Filled by checkImgCount when a CA offers a choice of images; selectSealImg reads the chosen
	 * entry and caPassword from here.
	 */
	private JSONArray sealImgList = null;
	private String caPassword = null;

	/**
	 * One-based page numbers already rendered or being rendered. loadPdf adds a page before
	 * rendering so a second request for it is skipped, and it trims the oldest entry once there
	 * are more than five.
	 */
	private List<Integer> cachedPages = new ArrayList<>();
	/**
	 * Set by refreshCurrPage; loadPdf updates the page size only while rendering this page.
	 */
	private AtomicInteger currPageNum = new AtomicInteger();
	/**
	 * Makes closing the document and rendering from it mutually exclusive.
	 */
	private Object pdfDocLock = new Object();

	private List<Map<String, String>> imgDataList = null;

	public PDFController(Stage stage) {
		super();
		this.stage = stage;
	}

	/**
	 * Example: with "/a/b/c.pdf" and "/" as separator, pdfPathDir becomes "/a/b/". A path without
	 * a separator gives lastIndexOf -1, so substring(0, 0) makes pdfPathDir empty.
	 */
	public PDFController(Stage stage, String pdfPath, String packageId, String bidType, String fileType, int signFlag,
			String pdfUuid) {
		super();
		this.stage = stage;
		this.pdfPath = pdfPath;
		this.packageId = packageId;
		this.bidType = bidType;
		this.fileType = fileType;
		this.signFlag = signFlag;
		this.pdfUuid = pdfUuid;
		pdfPathDir = pdfPath.substring(0, pdfPath.lastIndexOf(File.separator) + 1);
	}

	/**
	 * 打开PDF
	 * 
	 * @throws ClientException
	 */
	public void choicePdfFile() throws ClientException {
		String pdfPath = AlertUtil.fileChooser(stage, "*.pdf");
		if (pdfPath != null) {
			File file = new File(pdfPath);
			// The limit is in megabytes. A limit of 10 allows up to 10 × 1048576 = 10485760 bytes.
			// A missing or non-numeric property makes parseInt throw.
			int pdfMaxLimit = Integer.parseInt(ResourceFileUtil.getPropertyValue("pdfMaxLimit"));
			if (file.length() > 1048576 * pdfMaxLimit) {
				AlertUtil.alert("请选择小于" + pdfMaxLimit + "M的PDF");
			} else {
				this.pdfPath = pdfPath;
				// A newly chosen file always opens at page 1.
				openPdf("1", null);
			}
		}
	}

	/**
	 * 另存PDF
	 * 
	 * @throws ClientException
	 * 
	 */
	public void pdfFileSave() throws ClientException {
		if (pdfPath != null && pdfPath.length() > 0) {
			// Offers the current file name as the default save name and copies the file byte for
			// byte; the open document is not rewritten.
			String savePath = AlertUtil.fileSave(stage, new File(pdfPath).getName(), false, "*.pdf");
			if (savePath != null) {
				FileUtil.copyFile(pdfPath, savePath, false);
			}
		} else {
			AlertUtil.alert("请先打开Pdf");
		}
	}

	/**
	 * 根据第一页文本判断是否为扫描件
	 */
	public Boolean ifScan() throws IOException {
		// 未加密时提取第一页文本，加密文件视为扫描件
		if (!pdfDoc.isEncrypted()) {
			// Reads text from page 1 only, sorted by position. An encrypted document skips
			// extraction and counts as a scan.
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setSortByPosition(true);
			stripper.setStartPage(1);
			stripper.setEndPage(1);
			String pdfFileInText = stripper.getText(pdfDoc);
			String lines[] = pdfFileInText.split("\\r?\\n");
			if (lines.length > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 打开一个pdf文件
	 */
	public void openPdf(String pageIndex, String pdfUUid) {
		// Does nothing when no path is set. All loading runs on the worker, so this method returns
		// before the page receives initPdf.
		if (pdfPath != null && pdfPath.length() > 0) {
			try {
				ThreadUtil thread = new ThreadUtil(true) {
					@Override
					protected Void call() throws Exception {
						try {
							// Clearing both temporary directories first drops the page images and
							// the seal copy left by a previous document. A failure on the image
							// directory raises an alert; a failure on the seal directory is only
							// logged.
							FileUtil.delAllFile(BidConstant.TEMP_FILE_Path, false);
						} catch (ClientException e) {
							e.printStackTrace();
							AlertUtil.alert(e.getMessage());
						}

						try {
							FileUtil.delAllFile(BidConstant.TEMP_MAIN_FILE_PATH, false);
						} catch (Exception e) {
							LogUtil.error(e.toString());
						}
						openPdfAndCache(pdfPath);
						// Page size is taken from the first page only and passed to initPdf
						// together with the page count and the requested start page.
						pdfWidht = pdfDoc.getPage(0).getMediaBox().getWidth();
						pdfHeight = pdfDoc.getPage(0).getMediaBox().getHeight();

						setCallJsMethod("initPdf(" + pdfDoc.getNumberOfPages() + "," + pdfWidht + ", " + pdfHeight
								+ ", " + pageIndex + ")");
						return null;
					}
				};
				thread.start();
			} catch (Exception e) {
				// Exceptions thrown inside call() happen on the worker thread and never reach this
				// catch; it covers only building and starting the worker.
				e.printStackTrace();
				AlertUtil.alert("PDF加载失败");
			}
		}
	}

	/**
	 * 关闭pdf
	 * 
	 * @throws IOException
	 */
	public void closePdf() throws IOException {
		// Runs in this order: close the pool, close the document and clear its cache files, drop
		// the page cache, then rebind MainApp.webEngine.
		ThreadUtil.closeThreadPool();
		closePdfGc();

		// After this, cachedPages is null. The render threads check for null before touching it.
		cachedPages = null;
		// Expects the main scene root to be a FlowPane whose first child is a WebView; any other
		// layout throws a ClassCastException.
		MainApp.webEngine = ((WebView) ((FlowPane) MainApp.stage.getScene().getRoot()).getChildren().get(0)).getEngine();
	}

	/**
	 * 关闭pdf并删除缓存目录中的文件
	 * 
	 * @throws IOException
	 */
	public void closePdfGc() throws IOException {
		// Shares its lock with the render loop in loadPdf. Clearing cachedPages here lets every page
		// be rendered again after a reopen.
		synchronized (pdfDocLock) {
			// The page cache is cleared only when a document was open.
			if (pdfDoc != null) {
				try {
					// If close throws, pdfDoc keeps its old reference, but cachedPages is still
					// cleared.
					pdfDoc.close();
					pdfDoc = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// close的时候清除缓存内容
				cachedPages.clear();
			}
		}
		// 关闭的时候删除缓存目录中的文件
		try {
			// This directory holds PDFBox's scratch files from openPdfAndCache. Failures while
			// deleting it are ignored so that closing always finishes.
			if (new File(BidConstant.PDF_CACHE_Path).exists()) {
				FileUtil.delAllFile(BidConstant.PDF_CACHE_Path, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 翻页逻辑
	 * 
	 * @param pageIndex
	 */
	public void loadPdf(int pageIndex) {
		// 加载的页面小于1
		if (pageIndex < 1) {
			// Page numbers are one-based; 0 or less raises an alert.
			AlertUtil.alert("请填写正确的页码");
			return;
		}
		// 页码超出总页数，return
		if (pageIndex > pdfDoc.getNumberOfPages()) {
			// Pages past the end are ignored without an alert, so callers such as refreshCurrPage
			// can ask for pages beyond the last one.
			return;
		}

		// 如果页面包含在缓存中，则不添加该张页面的缓存
		synchronized (this) {
			// Locking on this makes the check and the add one step, so two workers never render
			// the same page at once.
			if (cachedPages.contains(pageIndex)) {
				return;
			}
			cachedPages.add(pageIndex);
		}

		ThreadUtil thread = new ThreadUtil(false) {
			@Override
			protected Void call() throws Exception {
				BufferedImage image = null;
				int i = 0;
				synchronized (pdfDocLock) {
					// The document may have been closed between the request and this worker
					// getting the lock.
					if (pdfDoc == null) {
						return null;
					}
					// Up to 10 attempts. After a failure the document is reopened from pdfPath;
					// that runs closePdfGc, which takes the reentrant lock again and also empties
					// cachedPages.
					do {
						try {
							// 144 DPI is twice PDF's 72 points per inch, which is why pixelsPerPoint is 2.
							// An A4 page of 595x842 pt renders to about 1190x1684 px.
							image = pdfRenderer.renderImageWithDPI(pageIndex - 1, 144);
						} catch (Exception e) {
							e.printStackTrace();
							openPdfAndCache(pdfPath);
						}
						++i;
					} while (image == null && i < 10); // 读取pdf文件
				}

				String base64Img = null;
				if (image != null) {
					// 如果是加载当前页，更新pdf的高宽
					if (currPageNum.get() == pageIndex) {
						// Dividing by pixelsPerPoint turns the 144 DPI pixel size back into points. For
						// example, 1190 px / 2 = 595 pt.
						pdfHeight = image.getHeight() / pixelsPerPoint;
						// Integer division drops a half point on odd sizes: 1191 px / 2 = 595.
						pdfWidht = image.getWidth() / pixelsPerPoint;
					}
					try {
						// jpg 文件
						try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
							ImageIO.write(image, "JPG", bos);
							base64Img = Base64.getEncoder().encodeToString(bos.toByteArray());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Frees the image's pixel data as soon as the JPEG bytes exist, because up
						// to 10 renders can happen per page.
						image.flush();
						image = null;
					}

					// 缓存的页面超过5个时删除第一个
					Object removedPage = null;
					// Example: with [3,4,5,6,7,8] cached, page 3 is removed and reported as
					// removedPage so the page can drop its image. When no page is removed, the
					// script gets the text null.
					if (cachedPages != null && cachedPages.size() > 5) {
						removedPage = cachedPages.get(0);
						// Passing an Object removes by value, so page number 3 is removed, not the
						// element at index 3.
						cachedPages.remove(removedPage);
					}

					// 执行加载PDF
					File file = new File(pdfPath);
					// Backslashes become forward slashes so the path can sit inside a
					// single-quoted script string.
					String filePath = file.getAbsolutePath().replace("\\", "/");
					setCallJsMethod("reloadPdf(" + pageIndex + ",'" + base64Img + "','" + filePath + "','" + pdfWidht
							+ "','" + pdfHeight + "','" + removedPage + "')");
				} else if (cachedPages != null) {
					// 页面渲染失败,删除页面加载缓存
					cachedPages.remove(Integer.valueOf(pageIndex));
				}
				return null;
			}
		};

		thread.start();
	}

	/**
	 * 将文件转化为base64编码
	 * 
	 * @param filePath
	 * @return
	 */
	private String pdfBase64(String filePath) {
		// Reads the whole file into memory in 1 KB chunks and returns it base64-encoded, or null
		// on any read error.
		FileInputStream fin = null;
		BufferedInputStream bin = null;
		ByteArrayOutputStream baos = null;
		BufferedOutputStream bout = null;
		File file = new File(filePath);

		try {
			fin = new FileInputStream(file);
			bin = new BufferedInputStream(fin);
			baos = new ByteArrayOutputStream();
			bout = new BufferedOutputStream(baos);
			byte[] buffer = new byte[1024];
			int len = bin.read(buffer);
			while (len != -1) {
				bout.write(buffer, 0, len);
				len = bin.read(buffer);
			}
			// 刷新此输出流并强制写出所有缓冲的输出字节
			bout.flush();
			byte[] bytes = baos.toByteArray();
			return Base64.getEncoder().encodeToString(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != fin) {
					fin.close();
				}
				if (null != bin) {
					bin.close();
				}
				if (null != bout) {
					bout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/*
	 * 页面上的签章操作由页面的js来执行，签章后拷贝PDF并重新加载页面
	 */
	public void saveYQQPdfSeal(String sveaPdfPath, String pageIndexStr, String curPage) {
		// Example: "1,3,5" becomes [1,3,5]. A non-numeric entry throws NumberFormatException
		// before the try block, so nothing is copied.
		String signIndexArr[] = pageIndexStr.split(",");
		int pageIndexArr[] = new int[signIndexArr.length];
		for (int i = 0; i < pageIndexArr.length; i++) {
			pageIndexArr[i] = Integer.parseInt(signIndexArr[i]);
		}

		try {
			// Sets pdfPath to the temporary copy first, so the sealed file at sveaPdfPath
			// overwrites only that copy and the original stays unchanged until saveContent.
			createSealTempFile();
			File file = new File(pdfPath);
			// 拷贝签章后的PDF
			FileUtil.copyFile(sveaPdfPath, file.getAbsolutePath(), true);
			// 重新打开PDF
			openPdfAndCache(pdfPath);
			// 更新PDF
			newLoadPdf(pageIndexArr, Integer.valueOf(curPage));
			// Reached only when the copy, reopen and reload all succeed; failures are only logged.
			signFlag = 1;
		} catch (Exception e) {
			LogUtil.error("签章失败！", e);
		}
	}

	/**
	 * 刷新
	 * 
	 * @param pageIndex
	 */
	public void freshenPdf(int pageIndex) {
		// The synchronized modifier locks this anonymous ThreadUtil, which is new for each call,
		// so it does not hold back other freshenPdf calls.
		ThreadUtil thread = new ThreadUtil(true) {
			@Override
			protected synchronized Void call() throws Exception {
				BufferedImage image = null;
				int i = 0;
				do {
					try {
						// Reopens the document on every attempt, so each render reads the current
						// file on disk.
						openPdfAndCache(pdfPath);
						image = pdfRenderer.renderImageWithDPI(pageIndex - 1, 144);
					} catch (Exception e) {
						e.printStackTrace();
					}
					++i;
				} while (image == null && i < 10); // 读取pdf文件
				String base64Img = null;
				if (image != null) {
					if (!cachedPages.contains(pageIndex)) {
						cachedPages.add(pageIndex);
					}
					try {
						// jpg 文件
						try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
							ImageIO.write(image, "JPG", bos);
							base64Img = Base64.getEncoder().encodeToString(bos.toByteArray());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						image.flush();
						image = null;
					}
				}
				// Sends the script even when rendering failed, and only with page and image, not
				// the size and path that loadPdf adds.
				setCallJsMethod("reloadPdf(" + pageIndex + ",'" + base64Img + "')");
				return null;
			}
		};
		thread.start();
	}

	/**
	 * 在页面图片上添加水印图片
	 * 
	 * @param delOrAddFlag
	 * @param pageIndex
	 * @return
	 */
	public boolean addOrDelMark(boolean delOrAddFlag, int pageIndex) {
		synchronized (this) {
			try {
				// Works on the page image stored as "<page>.jpg" in the temporary directory, for
				// example 3.jpg for page 3, and overwrites it.
				File pdfImgFile = new File(BidConstant.TEMP_FILE_Path + pageIndex + ".jpg");
				Image srcImg = ImageIO.read(pdfImgFile);
				int srcImgWidth = srcImg.getWidth(null);
				int srcImgHeight = srcImg.getHeight(null);
				// 加水印
				BufferedImage bufImg = new BufferedImage(srcImgWidth, srcImgHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = bufImg.createGraphics();
				g.drawImage(srcImg, 0, 0, srcImgWidth, srcImgHeight, null);
				Image markImage = new ImageIcon("/html/css/images/Mark.png").getImage();
				// Draws the mark at the top-left corner at its own size, on top of a full-size RGB
				// copy of the page.
				g.drawImage(markImage, 0, 0, markImage.getWidth(null), markImage.getHeight(null), null);
				// 输出图片
				ImageIO.write(bufImg, "jpg", pdfImgFile);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a missing page image, alerts and returns false.
				AlertUtil.alert(e.getMessage());
			}
			return false;
		}
	}

	/**
	 * 关闭签章页面前，若当前PDF位于临时目录则提示签章信息未保存
	 */
	public ResultModel closeSealBtnTips() {
		ResultModel resultModel = new ResultModel();
		File tempDir = new File(BidConstant.TEMP_MAIN_FILE_PATH);
		if (pdfPath != null) {
			// A path inside the temporary seal directory means a sealed copy has not been saved
			// yet. success=true then asks the page to confirm closing; otherwise the document is
			// closed here and success=false.
			if (pdfPath.contains(tempDir.getAbsolutePath())) {
				resultModel.setSuceess(true);
				resultModel.setMessage("是否关闭签章页面？<br>您未点击保存按钮，签章信息不会保存。");
			} else {
				try {
					closePdfGc();
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultModel.setSuceess(false);
			}
		} else {
			resultModel.setSuceess(false);
		}
		return resultModel;
	}

	public void closeSealBtn() {
		try {
			// Closes the document before deleting the temporary copies so the open file is
			// released first.
			closePdfGc();
			FileUtil.delAllFile(BidConstant.TEMP_MAIN_FILE_PATH, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ResultModel saveContent(String pdfUuid) {
		ResultModel resultModel = new ResultModel();

		if (pdfPath == null || pdfPath.length() <= 0) {
			// Returns an empty result after the alert.
			AlertUtil.alert("请先打开Pdf");
			return resultModel;
		}
		if (signFlag != 1) {
			// No seal yet: this success and reminder are what the caller gets when the current
			// file already is the saved location.
			resultModel.setSuceess(true);
			resultModel.setMessage("请签章完成后进行保存操作！");
		}
		File tmpFile = new File(pdfPath);
		File trueFile = null;
		// An empty pdfPathDir leaves only the file name, which resolves against the working
		// directory.
		if (StringUtils.isNotEmpty(pdfPathDir)) {
			trueFile = new File(pdfPathDir + tmpFile.getName());
		} else {
			trueFile = new File(tmpFile.getName());
		}
		// Copies only when the open file is the temporary copy; when both paths match, nothing is
		// written.
		if (!tmpFile.getAbsolutePath().equals(trueFile.getAbsolutePath())) {
			try {
				// 保存前删除或覆盖被保存文件
				trueFile.delete();
				// 关闭pdf
				closePdfGc();
				// 从临时目录拷贝文件到原始目录
				FileUtil.copyFile(tmpFile.getAbsolutePath(), trueFile.getAbsolutePath(), true);
				
				pdfPath = trueFile.getAbsolutePath();
				int pdfPages = new PDFService().getPdfPages(pdfPath);
				// Zero pages is treated as an unreadable file.
				if (pdfPages == 0) {
					resultModel.setSuceess(false);
					resultModel.setMessage("PDF文件异常，请删除pdf文件并重试！");
					return resultModel;
				}
				if (signFlag == 1) {
					// 签章后需要校验页数
					if (StringUtils.isNotEmpty(bidType) && StringUtils.isNotEmpty(packageId)
							&& StringUtils.isNotEmpty(fileType)) {
						// Compares with the page count recorded for the pdfUuid argument. Example:
						// recorded "12" against 11 real pages fails the save.
						String pdfPagesStr =  new BidXMLUtil(bidType, packageId, fileType).getPdfPages(pdfUuid);
						if(pdfPagesStr!=null) {
							if(Integer.parseInt(pdfPagesStr) != pdfPages) {
								resultModel.setSuceess(false);
								resultModel.setMessage("签章后pdf文件异常，请删除pdf文件并重试！");
								return resultModel;
							}
						}
					}
				}
				// 重新打开pdf
				ThreadUtil threadUtil = new ThreadUtil(false) {
					@Override
					protected Object call() throws Exception {
						openPdfAndCache(pdfPath);
						return null;
					}
				};
				threadUtil.start();
				resultModel.setSuceess(true);
				finishPdfSeal();
				resultModel.setMessage("保存成功！");
			} catch (Exception e) {
				e.printStackTrace();
				resultModel.setSuceess(false);
				resultModel.setMessage("保存失败." + e.getMessage());
			}
		}
		return resultModel;
	}

	/**
	 * 
	 * 签章前，拷贝一个pdf文件到临时目录
	 * 
	 */
	public void createSealTempFile() {
		// 从存放原始pdf的路径，复制文件到临时目录，原始pdf不进行修改

		File originFile = new File(pdfPath);
		// The copy keeps the original file name inside TEMP_MAIN_FILE_PATH.
		File copyFile = new File(BidConstant.TEMP_MAIN_FILE_PATH + originFile.getName());
		try {
			// When pdfPath already is the copy, nothing is done, so repeated seals build up in the
			// same copy.
			if (!originFile.getAbsolutePath().equals(copyFile.getAbsolutePath())) {
				// 关闭pdf
				closePdfGc();
				// 拷贝pdf
				FileUtil.copyFile(pdfPath, copyFile.getAbsolutePath(), false);
				// 更新pdfPath为新的
				pdfPath = copyFile.getAbsolutePath();
				// 重新打开pdf
				openPdfAndCache(pdfPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 没有临时副本就不签章：否则签章会改动原始pdf
			throw new ClientException(e.getMessage(), e);
		}
	}

	public void deleteSealTempFile() {
		String deletePath = BidConstant.TEMP_MAIN_FILE_PATH;
		File file = new File(deletePath);
		// Deletes only the files directly inside the directory; delete results are not checked.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		}
	}

	public void getSealImage(String password) {
		if (pdfDoc == null) {
			AlertUtil.alert("请打开PDF再进行签章");
		} else {
			try {
				// For SXCA, building the service with the password checks it before any worker
				// starts; a failure alerts and stops.
				if ("SXCA".equals(ResourceFileUtil.getPropertyValue("caType"))) {
					new SXCAService(true, password);
				}
			} catch (Exception e) {
				e.printStackTrace();
				AlertUtil.alert(e.getMessage());
				return;
			}

			ThreadUtil thread = new ThreadUtil(true) {
				@Override
				protected Void call() throws Exception {
					try {
						String sealImg = CAUtil.getSealImage(password);
						// Hands the password and seal image to the page's sign function, which
						// handles placing the seal.
						setCallJsMethod("sign('" + password + "', '" + sealImg + "')");
					} catch (Exception e) {
						// Reopens the seal dialog so the user can retry, then rethrows on the
						// worker.
						setCallJsMethod("$.openModal('#sealModal');");
						e.printStackTrace();
						throw new ClientException("签章异常. " + e.getMessage());
					}
					return null;
				}
			};
			thread.start();
		}
	}

	/**
	 * 电子签章
	 * 
	 * @param password     CA密码
	 * @param pageIndexArr 盖章页面
	 * @param pageWidth    页面的宽度
	 * @param x            签章位置x轴
	 * @param y            签章位置Y轴
	 */
	public void pdfSeal(String password, String pageIndexArr, float pageWidth, float pageHeight, float x, float y, String curPage,
			float imageSize) {
		// All steps, including the temporary copy, run on the worker; any ClientException from
		// createSealTempFile ends it before CAUtil is called.
		ThreadUtil thread = new ThreadUtil(true) {
			@Override
			protected Void call() throws Exception {
				// 创建临时pdf文件
				createSealTempFile();

				String signIndexArr[] = pageIndexArr.split(",");
				int pageIndexArr[] = new int[signIndexArr.length];
				for (int i = 0; i < pageIndexArr.length; i++) {
					pageIndexArr[i] = Integer.parseInt(signIndexArr[i]);
				}
				// Converts page pixels to PDF points. Example: pdf width 595 and page width 1190
				// give 0.5, so a click at x=400 maps to 200.
				float ratioWidth = pdfWidht / pageWidth;// 页面与pdf高宽的比
				float ratioHeight = pdfHeight / pageHeight;
				try {
					String catype = ResourceFileUtil.getPropertyValue("caType");
					// 这几类CA的Y轴从页面底部起算
					if ("HBCA".equals(catype) || "EZCA".equals(catype) || "CFCA".equals(catype) || "ZZHL".equals(catype)) {
						CAUtil.pdfSeal(password, pdfPath, pageIndexArr, ratioWidth, ratioHeight, x * ratioWidth,
								pdfHeight - y * ratioHeight, imageSize);
					} else {
						CAUtil.pdfSeal(password, pdfPath, pageIndexArr, ratioWidth, ratioHeight, x * ratioWidth, y * ratioHeight,
								imageSize);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A cancelled seal choice is rethrown as a ClientException; other failures
					// only alert. Both end the worker before reload and signFlag.
					if(e.getMessage().contains("用户没有选择签章")){
						throw new ClientException("签章失败." + e.getMessage());
					}else {
						AlertUtil.alert(e.getMessage());
					}
					
					return null;
				}

				// 重新加载已加载的页面
				openPdfAndCache(pdfPath);
				newLoadPdf(pageIndexArr, Integer.valueOf(curPage));
				signFlag = 1;
				return null;
			}
		};
		thread.start();
	}

	/**
	 * 签章保存后，通知页面更新Pdf签章状态
	 */
	public void finishPdfSeal() {
		ThreadUtil thread = new ThreadUtil(true) {
			@Override
			protected Object call() throws Exception {
				// WebEngine must be used on the JavaFX application thread, so the three scripts
				// run there in order: mark saved, re-init, redraw the main PDF area.
				Platform.runLater(() -> {
					if (packageId != null) {
						try {
							((WebView) ((FlowPane) MainApp.stage.getScene().getRoot()).getChildren().get(0)).getEngine()
									.executeScript("pdfSealSave('" + pdfUuid + "')");
							((WebView) ((FlowPane) MainApp.stage.getScene().getRoot()).getChildren().get(0)).getEngine()
									.executeScript("app.initPdf('" + bidType + "')");
							((WebView) ((FlowPane) MainApp.stage.getScene().getRoot()).getChildren().get(0)).getEngine()
									.executeScript("initMainPdfDiv('" + pdfUuid + "')");
						} catch (Exception e) {
							e.printStackTrace();
							AlertUtil.alert(e.getMessage());
						}
					}
				});
				return null;
			}
		};
		thread.start();
	}

	public void openPdfAndCache(String path) throws Exception {
		// Always closes the current document first, which also empties cachedPages and the scratch
		// directory.
		closePdfGc();

		try {
			// 只使用临时文件缓存，上限150M
			MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupTempFileOnly(150 * 1024 * 1024);
			File tmpDir = new File(BidConstant.PDF_CACHE_Path);
			if (!tmpDir.exists()) {
				// mkdir creates only the last directory level.
				tmpDir.mkdir();
			}
			memoryUsageSetting.setTempDir(new File(BidConstant.PDF_CACHE_Path));
			pdfDoc = PDDocument.load(new File(path), memoryUsageSetting);
			pdfRenderer = new PDFRenderer(pdfDoc);
		} catch (IOException e) {
			// A document that needs a password is reported as a ClientException asking for an
			// unencrypted PDF; other IO errors propagate unchanged.
			if (e.getMessage().contains("Cannot decrypt PDF, the password is incorrect")) {
				throw new ClientException("请使用未加密的PDF");
			} else {
				throw e;
			}
		}
	}

	/**
	 * 按关键字进行电子签章
	 * 
	 * @param password     CA密码
	 * @param pageIndexArr 需要重新加载的页面
	 * @param curPage      当前页
	 * @param keyVal       签章关键字
	 * @param pageWidth    页面的宽度
	 */
	public void pdfSealByKeyword(String password, String pageIndexArr, String curPage, String keyVal, float pageWidth)
			throws Exception {
		if (keyVal == null) {
			return;
		}
		// Runs on the calling thread, so a failed copy throws to the caller before any worker
		// starts.
		createSealTempFile();
		ThreadUtil thread = new ThreadUtil(true) {
			@Override
			protected Void call() throws Exception {
				String signIndexArr[] = pageIndexArr.split(",");
				int pageIndexArr[] = new int[signIndexArr.length];
				for (int i = 0; i < pageIndexArr.length; i++) {
					pageIndexArr[i] = Integer.parseInt(signIndexArr[i]);
				}
				float ratioWidth = pdfWidht / pageWidth;// 页面与pdf高宽的比
				try {
					// Only the width ratio is passed; the keyword decides where the seal goes.
					CAUtil.pdfSealByKeyword(password, pdfPath, keyVal, ratioWidth);
				} catch (Exception e) {
					e.printStackTrace();
					// A cancelled seal choice is not alerted; every failure stops before reload.
					if (e.getMessage().indexOf("用户没有选择签章") == -1) {
						AlertUtil.alert(e.getMessage());
					}
					return null;
				}

				// 重新加载已加载的页面
				openPdfAndCache(pdfPath);
				signFlag = 1;
				Platform.runLater(() -> {
					if (packageId != null) {
						try {
							// Records the finished seal for this document's uuid before the page
							// re-inits, and only for documents opened with a packageId.
							new BidXMLUtil(bidType, packageId, fileType).pdfSealFinish(getPdfUuid());
							((WebView) ((FlowPane) MainApp.stage.getScene().getRoot()).getChildren().get(0)).getEngine()
									.executeScript("app.initPdf('" + bidType + "')");
							((WebView) ((FlowPane) MainApp.stage.getScene().getRoot()).getChildren().get(0)).getEngine()
									.executeScript("initMainPdfDiv('" + getPdfUuid() + "')");
						} catch (Exception e1) {
							e1.printStackTrace();
							AlertUtil.alert(e1.getMessage());
						}
					}

				});
				newLoadPdf(pageIndexArr, Integer.valueOf(curPage));

				return null;
			}
		};
		thread.start();
	}

	/**
	 * 撤销签章
	 * 
	 * @param password
	 * @param curPage   当前页
	 * @param countPage 总页数
	 */
	public void deleteSign(String password, int curPage, int countPage) {
		// 在后台线程撤销：签章控件（CFCA的SWT OLE）不能在JavaFX线程上运行
		ThreadUtil thread = new ThreadUtil(true) {
			@Override
			protected Void call() throws Exception {
				try {
					CAUtil.deleteSign(password, pdfPath);
					openPdfAndCache(pdfPath);

					// Builds every page number, e.g. countPage 3 gives [1,2,3], so newLoadPdf
					// refreshes the whole document after the signatures are removed.
					int intArr[] = new int[countPage];
					for (int i = 1; i <= countPage; i++) {
						intArr[i - 1] = i;
					}
					newLoadPdf(intArr, curPage);
					AlertUtil.alert("撤销成功");
				} catch (Exception e) {
					// Failures whose message contains this code produce no alert.
					if (e.getMessage().indexOf("撤销失败(0xffffffff)") == -1) {
						AlertUtil.alert(e.getMessage());
					}
				}
				return null;
			}
		};
		thread.start();
	}

	/**
	 * 加载pageIndexArr 中的pdf,更新curpage及当前的pdf
	 * 
	 * @param pageIndexArr
	 * @param curPage
	 */
	private void newLoadPdf(int[] pageIndexArr, int curPage) {
		StringBuilder sb = new StringBuilder();
		for (int pageIndex : pageIndexArr) {
			// Example: pages [1,2,3,4] with curPage 2 render 2 and 3 now and send
			// reloadPdfs('1,4') for the rest. The substring below drops the trailing comma.
			if (pageIndex == curPage || pageIndex == curPage + 1) {
				loadPdf(pageIndex);
			} else {
				sb.append(pageIndex + ",");
			}
		}
		String pageArr = sb.toString();
		if (pageArr.length() > 0) {
			ThreadUtil thread = new ThreadUtil(false) {

				@Override
				protected synchronized Void call() throws Exception {
					setCallJsMethod("reloadPdfs('" + pageArr.substring(0, pageArr.length() - 1) + "')");
					return null;
				}
			};
			thread.start();
		}
	}

	public String getPdfPath() {
		return this.pdfPath;
	}

	/**
	 * 删除CA公章图片
	 * 
	 * @throws ClientException
	 */
	public void deleteSealImage() throws ClientException {
		// A seal image left by earlier seal steps is removed from the temporary directory.
		File file = new File(BidConstant.TEMP_FILE_Path + "seal.ico");
		if (file.exists()) {
			if (!file.delete()) {
				// A second delete follows a garbage-collection request, which can release streams
				// still holding the file.
				System.gc();
				if (!file.delete()) {
					throw new ClientException(file.getName() + " 删除失败,请先手动关闭后台程序");
				}
			}
		}
	}

	public void refreshCurrPage(int pageNum) {
		// Sets the page that loadPdf treats as current, then asks for that page and the next two;
		// pages past the end or already cached are skipped.
		currPageNum.getAndSet(pageNum);
		loadPdf(currPageNum.get());
		loadPdf(currPageNum.get() + 1);
		loadPdf(currPageNum.get() + 2);
	}

	public String getlanguage() {
		String language = "zh_CN";
		try {
			// zh_CN is kept only when reading the property throws.
			language = ResourceFileUtil.getPropertyValue("LANGUAGE_CODE");
		} catch (Exception e) {
			LogUtil.error("无法获取LANGUAGE_CODE.");
		}
		return language;
	}

	public String getPdfUuid() {
		return this.pdfUuid;
	}

	public void selectSealImg(String index) {
		ThreadUtil thread = new ThreadUtil(true) {
			@Override
			protected Void call() throws Exception {
				try {
					String caType = ResourceFileUtil.getPropertyValue("caType");
					String imgdata = "";
					String signsn = "";
					String ext = "";
					String sealImg = "";
					// Needs checkImgCount to have run first, since it fills sealImgList and
					// caPassword.
					int selectedIndex = Integer.valueOf(index);
					if ("ALDEREL".equals(caType)) {
						sealImg = sealImgList.getJSONObject(selectedIndex).getString("sealImg");
					} else if ("MXCA".equals(caType)) {

						if (sealImgList.size() > selectedIndex) {
							JSONObject json = sealImgList.getJSONObject(selectedIndex);
							// MXCA entries go through the twcxca Base64 helper with signsn before
							// use; ALDEREL entries are used as stored.
							imgdata = json.getString("imgdata").substring(65);
							signsn = json.getString("signsn");
							ext = json.getString("imgext");
						}
						sealImg = cn.com.garsator.ca.tools.twcxca.Base64.of()
								.encode(cn.com.garsator.ca.tools.twcxca.Base64.of(signsn).decode(imgdata));
					}
					// The image is written before the page is told to sign at a size of 128 by
					// 128.
					CAUtil.writeSealImg(sealImg);
					setCallJsMethod(
							"sign('" + caPassword + "', '" + sealImg + "', '" + 128 + "', '" + 128 + "')");
				} catch (Exception e) {
					setCallJsMethod("$.openModal('#sealModal');");
					throw e;
				}
				return null;
			}
		};
		thread.start();
	}

	public void checkImgCount(String password) throws Exception {
		if (pdfDoc != null) {
			SHCAService caService = null;
			try {
				// Only ALDEREL opens a session here, as a password check, and releases it at once.
				if ("ALDEREL".equals(ResourceFileUtil.getPropertyValue("caType"))) {
					caService = new SHCAService(true, password);
				}
			} catch (Exception e) {
				e.printStackTrace();
				AlertUtil.alert(e.getMessage());
			} finally {
				// caService is only created for ALDEREL; when that fails, this alerts and returns
				// before the worker starts. MXCA's PIN is checked by getSealImages in the worker.
				if (caService != null) {
					caService.releaseSession();
				} else if ("ALDEREL".equals(ResourceFileUtil.getPropertyValue("caType"))) {
					AlertUtil.alert("请检查上海CA驱动和CA密码是否正确");
					return;
				}
			}

			// Image lookup runs on the worker; any failure reopens the seal dialog and rethrows
			// there.
			ThreadUtil thread = new ThreadUtil(true) {

				@Override
				protected Void call() throws Exception {
					try {
						String caType = ResourceFileUtil.getPropertyValue("caType");
						caPassword = password;
						JSONArray jsonArray = CAUtil.getSealImages(password);
						// ALDEREL always lets the user pick from the list, even with a single
						// image.
						if ("ALDEREL".equals(caType)) {
							if (jsonArray != null && jsonArray.size() != 0) {
								sealImgList = jsonArray;
								setCallJsMethod("selectSealImg('" + jsonArray + "')");
							} else {
								setCallJsMethod("$.alert('插入的CA没有签章图片,请更换')");
							}
						} else if ("MXCA".equals(caType)) {
							if (jsonArray != null && jsonArray.size() != 0) {
								// MXCA with exactly one image signs at once; with several it
								// stores the list and lets the user pick. Other CA types send
								// nothing to the page.
								if (jsonArray.size() == 1) {
									JSONObject json = jsonArray.getJSONObject(0);
									String imgdata = json.getString("imgdata").substring(65);
									String signsn = json.getString("signsn");
									String ext = json.getString("imgext");
									String sealImg = cn.com.garsator.ca.tools.twcxca.Base64.of()
											.encode(cn.com.garsator.ca.tools.twcxca.Base64.of(signsn).decode(imgdata));
									CAUtil.writeSealImg(sealImg);
									setCallJsMethod(
											"sign('" + password + "', '" + sealImg + "', '" + 128 + "', '" + 128 + "')");
								} else {
									sealImgList = jsonArray;
									setCallJsMethod("selectSealImg('" + jsonArray + "')");
								}
							} else {
								setCallJsMethod("$.alert('插入的CA没有签章图片,请更换')");
							}
						}
					} catch (Exception e) {
						setCallJsMethod("$.openModal('#sealModal');");
						throw e;
					}
					return null;
				}
			};
			thread.start();
		} else {
			AlertUtil.alert("请打开PDF再进行签章");
		}

	}

	public void qrlogin(String jsonStr) throws ClientException {
		try {
			// A failure in GlobalQrModel is shown as an alert and not rethrown.
			GlobalQrModel.qrlogin(jsonStr);
		} catch (Exception e) {
			AlertUtil.alert(e.getMessage());
		}
	}

	public void qrSignInfo(String jsonStr) throws ClientException {
		try {
			// Failures are alerted and not rethrown.
			GlobalQrModel.qrSignInfo(jsonStr);
		} catch (Exception e) {
			AlertUtil.alert(e.getMessage());
		}
	}

	public void putSignResult(String signResult) throws ClientException {
		try {
			// Failures are alerted and not rethrown.
			GlobalQrModel.putSignResult(signResult);
		} catch (Exception e) {
			AlertUtil.alert(e.getMessage());
		}
	}
}
