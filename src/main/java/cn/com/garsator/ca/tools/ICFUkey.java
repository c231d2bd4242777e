package cn.com.garsator.ca.tools;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 原生调用dll接口。
 */
public interface ICFUkey extends Library {

	/**
	 * The DLL (CFUkeyDLL.dll) is looked up by name on jna.library.path and the system path when the
	 * interface is first used; if it is not found, class initialization fails.
	 */
	ICFUkey INSTANCE = Native.loadLibrary("CFUkeyDLL", ICFUkey.class);

	String getVersion() throws Exception;
}
