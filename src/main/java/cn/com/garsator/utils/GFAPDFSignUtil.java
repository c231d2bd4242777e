/*
 * Shows a PDF viewer COM control inside an SWT window, optionally opening a local file, and blocks
 * until that window is closed. MainApp.stage is hidden first and shown again only after the SWT
 * event loop ends, so the calling thread is held for the viewer's whole lifetime.
 */
package cn.com.garsator.utils;

import cn.com.garsator.MainApp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * PDF阅读器调用工具类
 */
public class GFAPDFSignUtil {

    public static void openWindow(){
    	// With no file path, the viewer opens empty and its menus keep the control's default
    	// setting.
    	createWidow(null);
    }

    public static void openWindow(String filePath){
        createWidow(filePath);
    }

    private static void createWidow(String filePath){
        //主窗口
    	MainApp.stage.hide();

        final Shell shell = new Shell();
        shell.setLayout(new FillLayout());
        shell.setSize(new Point(1000, 600));
        Display display = Display.getDefault();
        shell.open();
        final OleFrame oleFrame = new OleFrame(shell, SWT.NONE);
        oleFrame.setSize(new Point(1000, 600));

        //创建OLE对象
        OleControlSite controlSite;

        //创建COM组件对象
        controlSite = new OleControlSite(oleFrame, SWT.NONE, "iWebPDF.PDFReader");
        OleAutomation oleAutomation = new OleAutomation(controlSite);
        int[] ids;
        //激活COM对象窗口
        controlSite.doVerb(OLE.OLEIVERB_PRIMARY);
        // pack resizes whichever shell is active at this point to its preferred size.
        Display.getCurrent().getActiveShell().pack();

        //设置工具栏、签章、手写批注等隐藏
        String[] properties = {"ShowTools", "ShowMarks", "ShowState", "ShowSides", "ShowMenus", "ShowDigitalSignature"};
        // Each listed display property is set to 0 to hide it, except that ShowMenus is skipped
        // when no file path is given.
        for (String property : properties) {
            if (filePath == null && "ShowMenus".equals(property)) {
                continue;
            } else if (filePath == null) {
                ids = oleAutomation.getIDsOfNames(new String[]{property});
                oleAutomation.setProperty(ids[0], new Variant(0));
            } else {
                ids = oleAutomation.getIDsOfNames(new String[]{property});
                oleAutomation.setProperty(ids[0], new Variant(0));
            }
        }
        if (filePath != null) {
            // Properties and methods are looked up by name through getIDsOfNames, then called by
            // the returned dispatch ID.
            ids = oleAutomation.getIDsOfNames(new String[]{"WebOpenLocalFile"});
            oleAutomation.invoke(ids[0], new Variant[]{new Variant(filePath)});
        }
        // The usual SWT loop dispatches events and sleeps when idle until the user closes the
        // shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        MainApp.stage.show();
    }


    public static void main(String[] args) {
        GFAPDFSignUtil.openWindow();
    }
}
