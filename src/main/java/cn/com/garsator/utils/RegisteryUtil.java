/*
 * Finds the version of an installed CFCA program by searching the Windows uninstall registry keys
 * with reg query. Every output line is echoed to standard output. The result is the text after the
 * first V on the first line containing DisplayName, or an empty string when no line matches or the
 * command fails.
 */
package cn.com.garsator.utils;

import cn.com.garsator.ca.tools.ICFUkey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

public class RegisteryUtil implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 读取注册表中的CFCA CA证书管理工具版本号
     */
    public static String readCFCAVersion() {
        new RegisteryUtil();
        String result = "";
        try {
            Process ps = null;
            // /s searches all subkeys, /f gives CFCA as the search text, and /d limits the search
            // to data values.
            ps = Runtime
                    .getRuntime()
                    .exec(
                            "reg query HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall /s /f CFCA /d");
            ps.getOutputStream().close();
            InputStreamReader i = new InputStreamReader(ps.getInputStream());
            BufferedReader ir = new BufferedReader(i);
            String line;
            while ((line = ir.readLine()) != null) {

                System.out.println(line);
                if (line.contains("DisplayName")) {
                    // Example: a line ending in CFCA Tool V3.5 gives 3.5. With no uppercase V on
                    // the line, indexOf returns -1 and the whole line is returned.
                    System.out.println(line.substring(line.indexOf("V") + 1,
                            line.length()));
                    result = line.substring(line.indexOf("V") + 1, line
                            .length());

                    return result;
                }
            }

        } catch (IOException e) {

            e.printStackTrace();
            System.out.println("无法获取系统所用cfca版本号");

        }
        return result;

    }

    public static void main(String[] args) throws Exception {
        System.out.println(ICFUkey.INSTANCE.getVersion());
    }


}
