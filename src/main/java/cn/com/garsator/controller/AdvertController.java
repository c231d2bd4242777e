/*
 * Fetches the type-1 startup advert on a background thread and hands its image path, click link
 * and countdown to the page script. It also opens the main page or a browser link, and prefetches
 * advert types 2, 3, 0 and 4. The startup fetch records in connectStatus whether it succeeded, and
 * getAllAdvert reads that flag to decide whether to prefetch. Since the flag starts true, a
 * prefetch requested before any startup fetch still runs.
 */
package cn.com.garsator.controller;

import cn.com.garsator.MainApp;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.OnlineAdvertUtil;
import cn.com.garsator.utils.SystemUtils;
import cn.com.garsator.utils.ThreadUtil;

import java.util.Date;

import org.dom4j.Element;

/**
 * 广告控制器
 */
public class AdvertController {


    private String countDown;
    private String clickUrl;
    private String imagePath;

    /**
     * Shared by both background fetches, while the element lookup below builds its own new
     * instance.
     */
    private OnlineAdvertUtil oa = new OnlineAdvertUtil();
    private Boolean connectStatus=true;

    public  void test(){
        System.out.println(new Date());
    }

    public void openMain() {
        new MainApp("/html/main.html",new MainController(),MainApp.stage);
    }

    /**
     * 打开广告链接
     */
    public void openBrowse(String url) {
        SystemUtils.openBrowse(url);
    }

    public void getStartupImg(){

        new ThreadUtil(false) {
            @Override
            protected Object call() throws Exception {
                try {
                    connectStatus=oa.getStartupImg("1");
                } catch (Exception e) {
                    LogUtil.error(e);
                    connectStatus=false;
                }
                // Looked up whether or not the fetch succeeded; a null result makes the page get
                // loadStartupImg(null).
                Element element = new OnlineAdvertUtil().getElementByType("1");
                if(element!=null) {

                    countDown = element.attributeValue("countDown");
                    clickUrl = element.attributeValue("clickUrl");
                    imagePath   = element.attributeValue("path");
                    setCallJsMethod("loadStartupImg(" + toJsString(imagePath) + "," + toJsString(clickUrl) + "," + toJsString(countDown) + ")");
                }else
                    setCallJsMethod("loadStartupImg(null)");
                return null;
            }
        }.start();
    }

    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\'' || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public void getAllAdvert(){
        // Skipped when the startup fetch reported failure.
        if(connectStatus) {
            new ThreadUtil(false) {
                @Override
                protected Object call() throws Exception {
                    try {
                        oa.getStartupImg("2");
                        oa.getStartupImg("3");
                        oa.getStartupImg("0");
                        oa.getStartupImg("4");
                    } catch (ClientException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.start();
        }
    }
}
