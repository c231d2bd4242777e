/*
 * Fetches a startup image from the server and records it in an XML index. The constructor loads
 * ImageInfo.xml from the image directory, or creates and writes one with an empty
 * HISTORY_DATA_LIST root. getStartupImg posts the client version, the highest local version for
 * the image type, and the type. It saves the returned body as type_version plus extension, then
 * updates or adds an IMAGE element for that type and writes the file back. writeXml drops the
 * in-memory document after each write, so getElementByType reloads it from disk when it is null.
 */
package cn.com.garsator.utils;

import cn.com.garsator.constant.BidConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

public class OnlineAdvertUtil {
    private Document document;
    private static final String filePath = BidConstant.IMAGE_PATH + "/ImageInfo.xml";
    private static String BASE_URL;

    static {
        // Read once when the class loads; every request URL and its referer header are built from
        // this base.
        BASE_URL = SubmitFileUtil.getBaseUrl();
    }

    public final OkHttpClient httpClient;

    public OnlineAdvertUtil() {
        // Connect and read timeouts are ten hours, so a stalled request can block the calling
        // thread for that long.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.HOURS)
                .readTimeout(10, TimeUnit.HOURS)
                .build();
        // A parse failure is only printed and leaves document null; getElementByType tries loading
        // again later.
        try {
            createAdvertXml();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取广告
     */
    public Boolean getStartupImg(String imageType) throws ClientException {
        String url = BASE_URL + "/oti/client/advert/getClientStartupImg.htm";
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("v(clientVersion)", ResourceFileUtil.getPropertyValue("versionNum"));
        int imageVersion = 0;//获取本地文件最新的imageType_imageVersion.xxx
        File imagedir = new File(BidConstant.IMAGE_PATH);
        // Scans names such as banner_3.png: for type banner, the text between banner_ and the last
        // dot parses to 3, the largest such number wins, and 0 is sent when nothing matches. A
        // name with that prefix needs an integer before its last dot, or parsing throws outside
        // the try.
        if (imagedir.exists() && imagedir.list().length > 0) {
            for (String s : imagedir.list()) {
                if (s.startsWith(imageType + "_")) {
                    int tmpVer = Integer.valueOf(s.substring(imageType.length() + 1, s.lastIndexOf(".")));
                    if (tmpVer > imageVersion) {
                        imageVersion = tmpVer;
                    }
                }
            }
        }
        builder.add("v(imageVersion)", imageVersion + "");
        builder.add("v(imageType)", imageType);
        Request request = new Request.Builder().addHeader("referer", BASE_URL).url(url).post(builder.build()).build();

        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                Headers responseHeaders = response.headers();
                LogUtil.info("---------request heads:\n" + responseHeaders.toString());
                // Only a count header of exactly 1 leads to saving; any other value falls through
                // to the log line and false.
                String count = responseHeaders.get("count");
                if ("1".equals(count)) {
                    String imagePath = responseHeaders.get("imagePath");
                    // When count is 1 but imagePath is empty, nothing is saved and true is still
                    // returned.
                    if (StringUtils.isNotEmpty(imagePath)) {
                        String ext = SimpleUtil.getExtByPath(imagePath);
                        // The name is built from headers: imageType banner, imageVersion 4 and an
                        // imagePath ending in .png give banner_4.png. A missing header is
                        // concatenated as the text null.
                        String fileName = responseHeaders.get("imageType") + "_" + responseHeaders.get("imageVersion") + ext;
                        // Rejects names containing /, \ or :, or any name File would reduce to a
                        // different last segment, so the write stays inside IMAGE_PATH.
                        if (!isPlainFileName(fileName)) {
                            LogUtil.error("--------图片名称无效:" + fileName);
                            return false;
                        }
                        String path = BidConstant.IMAGE_PATH + "/" + fileName;//要保存图片的路径
                        if (new File(path).exists()) {
                            new File(path).delete();
                        }
                        //以流的形式将图片写入到本地硬盘
                        try (OutputStream out = new FileOutputStream(new File(path));) {
                            // The whole body is read into memory before it is written out.
                            byte[] bytes = response.body().bytes();
                            out.write(bytes);
                        }
                        //更新xml
                        try {
                            // XML errors are only logged; the image is already on disk and true is
                            // still returned.
                            Element element = getElementByType(responseHeaders.get("imageType"));
                            if (element == null) {
                                Element root = document.getRootElement();
                                element = root.addElement("IMAGE");
                                element.addAttribute("type", responseHeaders.get("imageType"));
                            }

                            // dom4j addAttribute replaces an attribute of the same name, so a
                            // repeat download overwrites countDown, clickUrl and path on the
                            // existing element.
                            element.addAttribute("countDown", responseHeaders.get("countDown"));
                            element.addAttribute("clickUrl", responseHeaders.get("clickUrl"));
                            // Backslashes are stored as forward slashes, so a Windows path such as
                            // C:\img\a.png becomes C:/img/a.png.
                            element.addAttribute("path", path.replaceAll("\\\\", "/"));//存斜线
                            writeXml();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogUtil.error(ex.getMessage());
                        }
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            LogUtil.error("--------" + ex.getMessage());
        }
        LogUtil.error("--------不更新首页图片");
        return false;
    }

    /**
     * Example: banner_4.png passes, while ..\x.png fails on the backslash.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0
                && new File(name).getName().equals(name);
    }

    public void getAllAdvert() {

    }

    public void insertAdvertRecord() {

    }

    /**
     * A write failure is only printed.
     */
    private void writeXml() {
        XMLWriter writer = null;// 声明写XML的对象
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            writer = new XMLWriter(new FileOutputStream(new File(filePath)),
                    format);
            // 执行输出
            writer.setEscapeText(false);
            writer.write(document);
            writer.close();
            // Clearing the document makes the next getElementByType reload the file just written.
            document = null; //gc
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public void createAdvertXml() throws DocumentException {
        String filePath = BidConstant.IMAGE_PATH + "/ImageInfo.xml";
        if (new File(filePath).exists()) {
            SAXReader saxReader = new SAXReader();
            // 不解析外部实体
            saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            this.document = saxReader.read(new File(filePath));
        }else{
            // On a fresh install the new file is written at once, and writeXml then sets document
            // back to null, so later lookups read it from disk.
            this.document = DocumentHelper.createDocument();
            document.addElement("HISTORY_DATA_LIST");
            writeXml();
        }
    }

    /**
     * 根据广告类型获取元素
     *
     * @param type
     * @return
     */
    public Element getElementByType(String type) {
        if (document == null) {
            try {
                createAdvertXml();
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
        // The type goes inside a single-quoted XPath literal; for type banner the query is
        // //IMAGE[@type='banner']. Null is returned when no element has that type.
        return (Element) document.selectSingleNode("//IMAGE[@type='" + type + "']");
    }

}
