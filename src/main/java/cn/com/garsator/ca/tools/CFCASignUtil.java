/*
 * Runs a fixed, console-logged sequence against an OLE signing control hosted by SWT. It opens a
 * local PDF, adds five signature positions and signs once. It then queries the file path and the
 * signature count and closes the file. Every string argument is passed by reference through
 * getStringByRef. After each invocation getLastErrDesc reads the control's last error text through
 * the shared clientSite, so main must create that site first.
 */
package cn.com.garsator.ca.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CFCASignUtil {

	/**
	 * Set by main and read by getLastErrDesc, which builds its own OleAutomation on it.
	 */
	static OleControlSite clientSite;

	// 以引用方式（VT_BYREF | VT_BSTR）传递字符串参数
	private static Variant getStringByRef(String text) {
		// Copies the text plus a terminating NUL into a BSTR, then writes that BSTR pointer into a
		// 4-byte global block that the Variant wraps, so this layout assumes 32-bit pointers.
		char[] data = (text + "\0").toCharArray();
		int ptr = COM.SysAllocString(data);
		int ptr2 = OS.GlobalAlloc(0x40, 4);
		COM.MoveMemory(ptr2, new long[] { ptr }, 4);
		return new Variant(ptr2, (short) 0x4008);
	}

	public static void main(String[] args) {
		final Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());

		try {
			OleFrame frame = new OleFrame(shell, SWT.NONE);

			clientSite = new OleControlSite(frame, SWT.NONE,
					"{6F60FE31-F827-4295-8AC4-775EF7478A6A}");

			clientSite.doVerb(OLE.OLEIVERB_INPLACEACTIVATE);
			OleAutomation auto = new OleAutomation(clientSite);

			int[] rgdispid = auto.getIDsOfNames(new String[] { "OpenLocalFile" });

			int dispIdMember = rgdispid[0];

			Variant[] rgvarg = new Variant[1];

			rgvarg[0] = getStringByRef("D:\\555.pdf");

			Variant pVarResult = auto.invoke(dispIdMember, rgvarg);

			System.out.println("pVarResult is :" + pVarResult);

			// 获取错误信息
			getLastErrDesc();
			// The loop runs for i from 5 through 9, so AddsignaturePosition is called five times,
			// each with i, 100 and 100 as strings.
			for (int i = 5; i < 10; i++) {
				rgdispid = auto
						.getIDsOfNames(new String[] { "AddsignaturePosition" });

				dispIdMember = rgdispid[0];

				rgvarg = new Variant[3];

				rgvarg[0] = getStringByRef(String.valueOf(i));
				rgvarg[1] = getStringByRef("100");
				rgvarg[2] = getStringByRef("100");

				pVarResult = auto.invoke(dispIdMember, rgvarg);

				System.out
						.println("SignFile_KeyImage result is :" + pVarResult);

				// 获取错误信息
				getLastErrDesc();
			}

			rgdispid = auto
					.getIDsOfNames(new String[] { "SignFile_KeyImage" });

			dispIdMember = rgdispid[0];

			rgvarg = new Variant[3];

			rgvarg[0] = getStringByRef("5");
			rgvarg[1] = getStringByRef("200");
			rgvarg[2] = getStringByRef("200");

			pVarResult = auto.invoke(dispIdMember, rgvarg);

			System.out.println("SignFile_KeyImage result is :" + pVarResult);

			// 获取错误信息
			getLastErrDesc();

			rgdispid = auto.getIDsOfNames(new String[] { "GetFilePath" });

			dispIdMember = rgdispid[0];

			pVarResult = auto.invoke(dispIdMember);

			System.out.println("GetFilePath result is :" + pVarResult);

			// 获取错误信息
			getLastErrDesc();

			rgdispid = auto.getIDsOfNames(new String[] { "GetSignatureCount" });

			dispIdMember = rgdispid[0];

			pVarResult = auto.invoke(dispIdMember);

			System.out.println("GetSignatureCount result is :" + pVarResult.getInt());

			// 获取错误信息
			getLastErrDesc();

			rgdispid = auto.getIDsOfNames(new String[] { "CloseFile" });

			dispIdMember = rgdispid[0];

			pVarResult = auto.invoke(dispIdMember);

			System.out.println("CloseFile result is :" + pVarResult);

			// 获取错误信息
			getLastErrDesc();
		} catch (Exception e) {
			// Any exception ends the sequence after its trace is printed; the display is still
			// disposed below, and the shell is never opened in between.
			e.printStackTrace();
		}

		display.dispose();
	}

	/**
	 * Creates a fresh OleAutomation on each call and prints the string that GetLastErrorDesc
	 * returns.
	 */
	public static void getLastErrDesc() {
		OleAutomation auto = new OleAutomation(clientSite);

		int[] rgdispid = auto.getIDsOfNames(new String[] { "GetLastErrorDesc" });

		int dispIdMember = rgdispid[0];

		Variant pVarResult = auto.invoke(dispIdMember);

		System.out.println("GetLastErrorDesc result is :" + pVarResult.getString());
	}

}
