/*
 * Stamps a PDF through a Windows OLE signing control hosted by SWT, either on one page or across a
 * range of pages. Both public methods call init when no control is live. They then run Login,
 * LoadFile, AddQiFengSeal, SaveTo and CloseDoc in that order, each resolved by name through getID
 * and invoked through execute. A result code that differs from the expected one is logged and
 * raised as ClientException. Success and failure both close the display and null the display and
 * automation fields, so the next call starts from a fresh init.
 */
package cn.com.garsator.ca.tools;

import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AHCASignUtil {

	private OleAutomation automation;

	private Display display;

	private Shell shell;

	/**
	 * ProgID of the control; if it is not registered on the machine, creating the OleControlSite
	 * in init fails.
	 */
	private static final String OCX_ID = "HWPOSTIL.HWPostilCtrl.1";

	/**
	 * Hosts the control in a frame on a new shell of the default display and wraps the site in an
	 * OleAutomation; the shell is never opened here.
	 */
	public void init() {
		display = Display.getDefault();
		shell = new Shell();
		shell.setText("AHCASign");


		OleFrame frame = new OleFrame(shell, SWT.NONE);
		
		OleControlSite site = new OleControlSite(frame, SWT.NONE, OCX_ID);
		site.doVerb(OLE.OLEIVERB_SHOW);

		automation = new OleAutomation(site);
	}
	
	// 获取对象下标  
	private int getID(String name){  
		try {
			int[] id = automation.getIDsOfNames(new String[]{name});
			if(id.length <= 0){  
				return -1;  
			}else{  
				return id[0];  
			}  
		} catch (RuntimeException e) {
			e.printStackTrace();
			return -1;
		}
	}  
	
	/**
	 * pdf签章。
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
	 * @throws ClientException 
	 */
	public void pdfSign(String inPdfPath, String outPdfPath, int pageIndex, float x, float y) throws ClientException {
		// Seal placement string for AddQiFengSeal; pageIndex 2, x 100 and y 200 give
		// 2,100.0,0,200.0,50,1, because the floats print with a decimal part.
		String coordinate = pageIndex + "," + x + ",0," + y + "," + 50 + ",1";

		// Either field being null, as after an earlier call's teardown, means init must rebuild
		// the control.
		if (automation == null || display == null) {
			init();
		}
		try {
			// 用户登陆
			Variant res1,res3,res4,res5,res6;
			Variant[] args1 = new Variant[]{new Variant("演示用户"),new Variant("1"),new Variant("65535"),new Variant(""),new Variant("")};
			// When a name cannot be resolved, execute returns null and the getLong call below
			// throws; the catch block turns that into a ClientException carrying that exception's
			// message.
			res1 = execute("Login",args1);
			// Login reports success as 0, while LoadFile and every later step report success as 1.
			if(0L != res1.getLong()){
				LogUtil.error("登录失败:" + res1.getLong());
				throw new ClientException("登录失败:" + res1.getLong());
			}
			// 打开待签章PDF文档
			Variant[] args3 = new Variant[]{new Variant(inPdfPath)};
			res3 = execute("LoadFile",args3);
			if(1L != res3.getLong()){
				LogUtil.error("PDF待签章文档打开失败:" + res3.getLong());
				throw new ClientException("PDF待签章文档打开失败:" + res3.getLong());
			}
			// 对pdf文档进行盖章
			Variant[] args4 = new Variant[]{new Variant("0"),new Variant(coordinate),new Variant(""),new Variant("")};
			res4 = execute("AddQiFengSeal",args4);
			if(1L != res4.getLong()){
				LogUtil.error("PDF文档盖章失败:" + res4.getLong());
				throw new ClientException("PDF文档盖章失败:" + res4.getLong());
			}
			// 保存签完章的PDF文档
			Variant[] args5 = new Variant[]{new Variant(outPdfPath),new Variant("pdf"),new Variant("1")};
			res5 = execute("SaveTo",args5);
			if(1L != res5.getLong()){
				LogUtil.error("签章PDF文档保存失败:" + res5.getLong());
				throw new ClientException("签章PDF文档保存失败:" + res5.getLong());
			}
			// 文档流关闭
			Variant[] args6 = new Variant[]{new Variant("0")};
			res6 = execute("CloseDoc",args6);
			if(1L != res6.getLong()){
				LogUtil.error("文档流关闭失败:" + res6.getLong());
				throw new ClientException("文档流关闭失败:" + res6.getLong());
			}
		} catch (Exception e) {
			display.close();
			display = null;
			automation = null;
			e.printStackTrace();
			throw new ClientException(e.getMessage());
		}
		
		LogUtil.info("AHCA签章完成");
		
		display.close();
		
		display = null;
		automation = null;
	}

	/**
	 * pdf批量盖章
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
	 * @throws ClientException 
	 */
	public void pdfBatchSign(String inPdfPath, String outPdfPath, int startpage, int endpage, float x, float y) throws ClientException {
		// Builds the relative page offsets 1 to endpage-startpage; for startpage 3 and endpage 6
		// the loop runs for i 1, 2, 3 and, after the trailing comma is trimmed, gives 1,2,3.
		String page = "";
		for (int i = 1; i<endpage-(startpage-1); i++) {
			page += (i + ",");
		}
		// With endpage <= startpage the loop adds nothing and only the start page is sealed.
		page = page.substring(0, Math.max(page.length()-1, 0));
		// The start page is passed zero-based, so startpage 3, x 100 and y 200 with the list above
		// yield 2,100.0,1,5,200.0,1,2,3.
		String coordinate = (startpage-1) + "," + x + ",1,5," + y + "," + page;

		if (automation == null || display == null) {
			init();
		}
		try {
			// 用户登陆
			Variant res1,res3,res4,res5,res6;
			Variant[] args1 = new Variant[]{new Variant("演示用户"),new Variant("1"),new Variant("65535"),new Variant(""),new Variant("")};
			res1 = execute("Login",args1);
			if(0L != res1.getLong()){
				LogUtil.error("登录失败:" + res1.getLong());
				throw new ClientException("登录失败:" + res1.getLong());
			}

			// 打开待签章PDF文档
			Variant[] args3 = new Variant[]{new Variant(inPdfPath)};
			res3 = execute("LoadFile",args3);
			if(1L != res3.getLong()){
				LogUtil.error("PDF待签章文档打开失败:" + res3.getLong());
				throw new ClientException("PDF待签章文档打开失败:" + res3.getLong());
			}
			
			// 对pdf文档进行盖章
			Variant[] args4 = new Variant[]{new Variant("0"),new Variant(coordinate),new Variant(""),new Variant("")};
			res4 = execute("AddQiFengSeal",args4);
			if(1L != res4.getLong()){
				LogUtil.error("PDF文档盖章失败:" + res4.getLong());
				throw new ClientException("PDF文档盖章失败:" + res4.getLong());
			}
			// 保存签完章的PDF文档
			Variant[] args5 = new Variant[]{new Variant(outPdfPath),new Variant("pdf"),new Variant("1")};
			res5 = execute("SaveTo",args5);
			if(1L != res5.getLong()){
				LogUtil.error("签章PDF文档保存失败:" + res5.getLong());
				throw new ClientException("签章PDF文档保存失败:" + res5.getLong());
			}
			
			// 文档流关闭
			Variant[] args6 = new Variant[]{new Variant("0")};
			res6 = execute("CloseDoc",args6);
			if(1L != res6.getLong()){
				LogUtil.error("文档流关闭失败:" + res6.getLong());
				throw new ClientException("文档流关闭失败:" + res6.getLong());
			}

		} catch (Exception e) {
			display.close();
			display = null;
			automation = null;
			throw new ClientException(e.getMessage());
		}
		LogUtil.info("AHCA签章完成");
		display.close();
		display = null;
		automation = null;
	}

	/**
	 * Pumps SWT events, sleeping when none is pending, until the shell is disposed, then disposes
	 * the display; the calling thread blocks throughout.
	 */
	private void clear() {
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	private Variant execute(String methodName) {
		// 先获取方法ID
		int mid = getID(methodName);
		if (mid < 0) {
			LogUtil.error("AHCA签章程序找不到方法:" + methodName);
			return null;
		}
		return automation.invoke(mid);
	}

	/**
	 * Resolves methodName and invokes it with methodArgs in positional order; a name that cannot
	 * be resolved is logged and yields null.
	 */
	private Variant execute(String methodName, Variant[] methodArgs) {
		// 先获取方法ID
		int mid = getID(methodName);
		if (mid < 0) {
			LogUtil.error("AHCA签章程序找不到方法:" + methodName);
			return null;
		}
		return automation.invoke(mid, methodArgs);
	}
	
}
