package cn.com.garsator.ca.tools;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 原生调用dll接口。
 */
public interface ICFUkey extends Library {

	/**
	 * The DLL is loaded from a fixed absolute path when the interface is first used; if that file
	 * is missing, class initialization fails.
	 */
	ICFUkey INSTANCE = (ICFUkey) Native.loadLibrary("D:/git/client/v6-dabao/exe/jre(x86)/bin/CFUkeyDLL.dll", ICFUkey.class);

	String getVersion() throws Exception;
}
