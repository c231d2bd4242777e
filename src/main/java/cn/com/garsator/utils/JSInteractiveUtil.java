/*
 * Drives a JavaScript layer in the shared MainApp web engine. lock and unLock call $.lock and
 * $.unLock. alert runs $.alert on the JavaFX application thread, and confirm runs $.confirm
 * directly on the calling thread. Both turn the text into a single-quoted JS literal with line
 * breaks removed.
 */
package cn.com.garsator.utils;

import cn.com.garsator.MainApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * java与js交互工具类
 *
 */
public class JSInteractiveUtil {
    private static Pattern STR_PATTERN = Pattern.compile("\r|\n");

    public static void lock() {
        MainApp.webEngine.executeScript("$.lock()");
    }

    public static void unLock() {
        MainApp.webEngine.executeScript("$.unLock()");
    }

    public static void alert(String contentText) {
        if (StringUtils.isEmpty(contentText)) {
            return;
        }

        // Text mentioning Java heap space is not shown. It is logged, and the page is unlocked on
        // the FX thread so that a lock taken before the failure is released.
        if (StringUtils.isEmpty(contentText) || contentText.contains("Java heap space")) {
            LogUtil.error("no alert:" + contentText);
            Platform.runLater(() -> MainApp.webEngine.executeScript("$.unLock()"));
        } else {
            try {
                Platform.runLater(() -> {
                    // Order matters: CR and LF are stripped, then backslashes are doubled, then
                    // quotes are escaped. Escaping quotes first would let the later doubling turn
                    // \' into \\' and close the literal early. Example: it's becomes it\'s.
                    Matcher matcher = STR_PATTERN.matcher(contentText);
                    // 转义反斜杠和单引号，避免破坏js字符串
                    MainApp.webEngine.executeScript("$.alert('" + matcher.replaceAll("").replace("\\", "\\\\").replace("'", "\\'") + "')");
                });
            } catch (Exception e) {
                LogUtil.error("Error alert：" + contentText);
            }
        }
    }

    /**
     * 从js获取返回值
     */
    @Deprecated
    public static Object confirm(String contentText) {
        Matcher matcher = STR_PATTERN.matcher(contentText);
        return MainApp.webEngine.executeScript("$.confirm('" + matcher.replaceAll("").replace("\\", "\\\\").replace("'", "\\'") + "', function(r){return r;})");
    }
}
