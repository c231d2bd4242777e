/*
 * Calls a Windows OLE signing control through SWT to read its stamp information or to seal a PDF
 * on one page or on a range of pages. init embeds the control, registers a printing listener for
 * each id in the events map and stores an OleAutomation. The signing methods call init when
 * automation or display is null. Both signing methods Base64-encode the UTF-8 bytes of the two
 * paths and invoke one named method. They return its int result unchanged, then close the display
 * and null both fields.
 */
package cn.com.garsator.ca.tools;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BJCASignUtil {

	private static final String OCX_ID = "{1A5F8EA9-5A10-47EF-81E7-DF7AD23955BC}";

	public Display display;

	private Shell shell;

	public OleAutomation automation;

	/**
	 * Maps event ids to the labels the listener prints; ids 2 and 3 share one label, and an id
	 * missing from the map prints null.
	 */
	private HashMap<Integer, String> events = new HashMap<Integer, String>();

	/**
	 * Fills the map before init runs, because init subscribes the listener to exactly these keys.
	 */
	public BJCASignUtil() {
		events.put(1, "onEvent1");
		events.put(2, "onEvent2");
		events.put(3, "onEvent2");
	}

	private void init() {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setText("BJCASign");

		OleFrame frame = new OleFrame(shell, SWT.NONE);
		OleControlSite site = new OleControlSite(frame, SWT.NONE, OCX_ID);
		site.doVerb(OLE.OLEIVERB_SHOW);

		OleListener listener = new OleListener() {
			public void handleEvent(OleEvent event) {
				System.out.println("handleEvent(" + events.get(event.type)
						+ ")");
			}
		};
		// Each key is printed and then subscribed on the site with the same listener.
		for (Object event : events.keySet().toArray()) {
			System.out.println(event);

			site.addEventListener((Integer) event, listener);
		}

		automation = new OleAutomation(site);
	}

	/**
	 * 获取印章。
	 * 
	 * @return 印章信息。
	 */
	public String getStamp() {
		// Only automation is checked here, and getStamp never closes the display, so the control
		// created here is reused by the next call.
		if (automation == null) {
			init();
		}
		int[] ids = automation.getIDsOfNames(new String[] { "Pdf_Get_Stamp" });
		Variant result = automation.invoke(ids[0]);
		return result.getString();
	}

	/**
	 * 北京CA的pdf签章。
	 * 
	 * @param inPdfPath
	 *            待签章的pdf文档路径。
	 * @param outPdfPath
	 *            签章完成的pdf文档路径。
	 * @param pageIndex
	 *            页码信息。
	 * @param x
	 *            横坐标。
	 * @param y
	 *            竖坐标
	 * @return 签章控件返回的结果。
	 * @throws UnsupportedEncodingException
	 */
	public int pdfSign(String inPdfPath, String outPdfPath, int pageIndex,
			float x, float y) throws UnsupportedEncodingException {
		if (automation == null || display == null) {
			init();
		}

		int[] ids = automation
				.getIDsOfNames(new String[] { "FileSealByCoordinate" });

		Base64.Encoder encoder = Base64.getEncoder();
		// Paths reach the control as Base64 of their UTF-8 bytes; for example, a path a.pdf is
		// sent as YS5wZGY=.
		byte[] inPdfPathByte = inPdfPath.getBytes("UTF-8");
		String inPdfPathBase64 = encoder.encodeToString(inPdfPathByte);

		byte[] outPdfPathByte = outPdfPath.getBytes("UTF-8");
		String outPdfPathBase64 = encoder.encodeToString(outPdfPathByte);

		Variant[] args = new Variant[] {
				// 待签名文档。
				new Variant(inPdfPathBase64), new Variant(outPdfPathBase64),
				// 页码信息。
				new Variant(pageIndex),
				// 横纵坐标信息。
				new Variant(x), new Variant(y),
				// 盖章模式。
				new Variant(0) };

		// The int result is returned without any check, and the teardown that follows forces the
		// next signing call to run init again.
		Variant result = automation.invoke(ids[0], args);
		int resultInt = result.getInt();
		display.close();
		display = null;
		automation = null;
		return resultInt;
	}

	/**
	 * 北京CA的pdf批量盖章。
	 * 
	 * @param inPdfPath
	 *            待签章的pdf文档路径。
	 * @param outPdfPath
	 *            签章完成的pdf文档路径。
	 * @param startpage
	 *            待盖章页起始页码。
	 * @param endpage
	 *            待盖章页结束页码。
	 * @param x
	 *            横坐标。
	 * @param y
	 *            竖坐标
	 * @return 签章控件返回的结果。
	 * @throws UnsupportedEncodingException
	 */
	public int pdfBatchSign(String inPdfPath, String outPdfPath,
			int startpage, int endpage, float x, float y) throws UnsupportedEncodingException {
		if (automation == null || display == null) {
			init();
		}
		int[] ids = automation
				.getIDsOfNames(new String[] { "FileBatchSealByCoordinate" });

		Base64.Encoder encoder = Base64.getEncoder();
		byte[] inPdfPathByte = inPdfPath.getBytes("UTF-8");
		String inPdfPathBase64 = encoder.encodeToString(inPdfPathByte);

		byte[] outPdfPathByte = outPdfPath.getBytes("UTF-8");
		String outPdfPathBase64 = encoder.encodeToString(outPdfPathByte);

		// Unlike pdfSign, the page range is sent as two ints, and startpage is passed a second
		// time in the fifth slot.
		Variant[] args = new Variant[] {
				// 待签名文档。
				new Variant(inPdfPathBase64), new Variant(outPdfPathBase64),
				// 起始页码。
				new Variant(startpage), new Variant(endpage),
				// 盖章图片页数。
				new Variant(startpage),
				// 横纵坐标信息。
				new Variant(x), new Variant(y),
				// 盖章模式。
				new Variant(0) };

		Variant result = automation.invoke(ids[0], args);
		int resultInt = result.getInt();
		display.close();
		display = null;
		automation = null;
		return resultInt;
	}
}
