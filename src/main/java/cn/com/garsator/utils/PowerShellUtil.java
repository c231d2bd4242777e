/*
 * Reads hardware identifiers by running PowerShell commands and scraping their table output.
 * runShell starts powershell.exe with a command, drops the heading rows, and returns the remaining
 * non-blank lines trimmed. getMacAddr first takes the MAC of the first connected physical adapter.
 * Failing that, it scans all adapters, skipping addresses OSUtil.isBlackMac rejects and preferring
 * a wireless one. getHardDiskNo and getCpuCode return the first output line, or an empty string
 * when there is none.
 */
package cn.com.garsator.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerShellUtil {
    /**
     * Matches six hex pairs split by - or :, such as 00-1A-2B-3C-4D-5E or 00:1a:2b:3c:4d:5e. Each
     * separator is chosen on its own, so mixed separators also match.
     */
    private static String MAC_PATTERN = "([0-9A-Fa-f]{2}([-]|[:])){5}([0-9A-Fa-f]{2})";

    /**
     *      使用系统命令获取
     *
     * @return
     */
    public static String getMacAddr() {
        Pattern macPattern = Pattern.compile(MAC_PATTERN);
        String mac = "";
        try {
            mac = getMacAddrActive();
            if(!"".equals(mac)){
                return mac;
            }

            String cmd = "Get-NetAdapter | Select-Object InterfaceDescription, MacAddress";
            List<String> macList = runShell(cmd);
            // An empty adapter list throws, and the catch below only logs it, so the method
            // returns the empty mac.
            if (macList.size() == 0) {
                throw new ClientException("获取mac地址错误");
            }
            String tempMac = "";
            for (String macLine : macList) {
                if (hasTargetStr(macLine, macPattern)) {
                    tempMac = getTargetStr(macLine, macPattern);
                    if (OSUtil.isBlackMac(tempMac)){
                        continue;
                    }else {
                        // A line mentioning wlan, wi-fi or wifi returns at once; otherwise the
                        // last acceptable MAC in output order is kept. Example: Ethernet A then
                        // Wi-Fi B gives B, while Ethernet A then Ethernet C gives C.
                        if(macLine.toLowerCase().contains("wlan") || macLine.toLowerCase().contains("wi-fi") || macLine.toLowerCase().contains("wifi")){
                           return tempMac;
                       }else {
                           mac = tempMac;
                       }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return mac;
    }

    //取状态是已连接的物理网卡mac地址;  若没有就返回空字符串
    private static String getMacAddrActive() {
        String cmd = "Get-NetAdapter -Physical | Where-Object { $_.Status -eq 'Up' } | Select-Object InterfaceDescription, MacAddress";
        List<String> macList = runShell(cmd);
        if (macList.size() == 0) {
            return "";
        }
        Pattern macPattern = Pattern.compile(MAC_PATTERN);
        String mac = "";
        for (String macLine : macList) {
            if (hasTargetStr(macLine, macPattern)) {
                // The first output line that holds a MAC wins, even if later connected adapters
                // exist.
                mac = getTargetStr(macLine, macPattern);
                return mac;
            }
        }
        return mac;
    }

    public static String getHardDiskNo() {
        String cmd = "Get-Disk | Where-Object { $_.BusType -ne 'File Backed Virtual' } | Select-Object  SerialNumber";
        List<String> diskList = runShell(cmd);
        if (diskList.size() > 0) {
            // runShell drops blank lines, so a disk whose serial prints empty is skipped and the
            // next disk's serial comes first.
            return diskList.get(0);
        } else {
            return "";
        }
    }

    public static String getCpuCode() {
        //旧的powershell不支持Get-CimInstance命令
        String cmd = "Get-CimInstance -ClassName Win32_Processor | Select-Object ProcessorId";
        List<String> cpuList = runShell(cmd);
        if (cpuList.size() > 0) {
            return cpuList.get(0);
        } else {
            return "";
        }
    }

    public static void main(String[] args) {
        System.out.println(getCpuCode());
    }

    //运行windows命令，返回值
    public static List<String> runShell(String cmd) {
        List<String> result = new ArrayList<>();
        Process process = null;
        String line = "";
        try {
            // The command is passed to powershell.exe as a single argument. Closing stdin keeps
            // PowerShell from waiting for input.
            process = Runtime.getRuntime().exec(new String[]{"powershell.exe ", cmd});
            process.getOutputStream().close();
            Scanner sc = new Scanner(process.getInputStream());
            line = sc.next();
            int lineNum = 0;
            while (sc.hasNext()) {
                line = sc.nextLine();
                //前2行是表头
                if (lineNum > 1) {
                    if (line != null && !"".equals(line.trim())) {
                        result.add(line.trim());
                    }
                }
                lineNum++;
            }
        } catch (Exception e) {
            LogUtil.error(e);
        } finally {
            if (process != null) {
                try {
                    // The process is destroyed in every case, after its output has been read or
                    // after a failure.
                    process.destroy();
                } catch (Exception e) {
                    LogUtil.error(e);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first match of the pattern in the line, or an empty string when there is none.
     */
    private static String getTargetStr(String str, Pattern macPattern) {
        Matcher matcher = macPattern.matcher(str);
        while (matcher.find()) {
            String matchedStr = matcher.group();
            if (matchedStr != null && matchedStr.length() > 0) {
                return matchedStr;
            }
        }
        return "";
    }

    /**
     * Gives the same answer as getTargetStr returning a non-empty string; a match of this pattern
     * always has at least 17 characters, so the first find decides.
     */
    private static boolean hasTargetStr(String str, Pattern macPattern) {
        Matcher matcher = macPattern.matcher(str);
        while (matcher.find()) {
            String matchedStr = matcher.group();
            if (matchedStr != null && matchedStr.length() > 0) {
                return true;
            }
        }
        return false;
    }
}
