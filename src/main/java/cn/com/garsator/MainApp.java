/*
 * Starts the JavaFX client that shows bundled HTML pages in an undecorated WebView window and
 * hands each page two script objects, a page controller as app and an EventApp as appEvent. The
 * no-argument constructor, run by Application.launch, installs process-wide HTTPS defaults and
 * picks the advert page or the main page from config. start then builds the primary window through
 * initStage and, after each successful page load, checks the client version on a background
 * thread. The second constructor reuses initStage for further modal windows, and the static
 * webEngine holds whichever engine was created last.
 */
package cn.com.garsator;

import cn.com.garsator.constant.BidConstant;
import cn.com.garsator.controller.AdvertController;
import cn.com.garsator.controller.MainController;
import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.FileUtil;
import cn.com.garsator.utils.HttpUtils;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import cn.com.garsator.utils.SystemUtils;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javafx.application.Application;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.sf.json.JSONObject;

import netscape.javascript.JSObject;

public class MainApp extends Application {

    /**
     * 主窗口html地址，广告地址为firstAdvert.html
     */
    public static final String MAIN_RESOURCE = "/html/main.html";
    public static final String BID_RESOURCE = "/html/bid.html";
    public static final String PDF_SEAL_RESOURCE = "/html/pdfSeal.html";
    public static final String ADVERT_RESOURCE = "/html/firstAdvert.html";
    /**
     * 默认窗口高度
     */
    public static final int defaultHeight = 632;
    /**
     * 默认窗口宽度
     */
    public static final int defaultWidth = 982;
    /**
     * JavaFX Stage类
     */
    public static Stage stage;
    /**
     * JavaFX WebEngine 类
     */
    public static WebEngine webEngine;


    /**
     * 页面路径
     */
    private String resourceUrl;
    /**
     * 页面js交互对象
     */
    private Object appObject;

    /**
     * 可用于js交互的方法
     */
    private EventApp eventApp;

    /**
     * Installs HTTPS defaults for every HttpsURLConnection the process opens later, then chooses
     * the first page; any exception, including a failed config read, falls through to the main
     * page with MainController.
     */
    public MainApp() {
        try {
            // Create a trust manager that validates certificate chains against the JDK's trusted certificates
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JDK's default trusted certificates; the
            // first trust manager it returns is the X509 one the wrapper below delegates to.
            tmf.init((KeyStore) null);
            X509TrustManager defaultTrust = (X509TrustManager) tmf.getTrustManagers()[0];
            TrustManager[] trustCerts = new TrustManager[]{new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return defaultTrust.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrust.checkClientTrusted(certs, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrust.checkServerTrusted(certs, authType);
                }
            }
            };

            // Install the validating trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustCerts, new java.security.SecureRandom());
            // Only connections created after this call pick up the new default factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Host name verifier that leaves the decision to the JDK's default one
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HostnameVerifier hostsVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return defaultVerifier.verify(hostname, session);
                }
            };

            // Install the host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(hostsVerifier);
            // When the flag is "1" the advert page opens first with its own controller, and the
            // return skips the main-page defaults below.
            if ("1".equals(ResourceFileUtil.getPropertyValue("isContainAdvert"))) {
                resourceUrl = ADVERT_RESOURCE;
                appObject = new AdvertController();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resourceUrl = MAIN_RESOURCE;
        appObject = new MainController();
    }

    /**
     * Opens an additional window: the caller supplies the page path, the object exposed to it as
     * app, and the stage to show it in.
     */
    public MainApp(String url, Object obj, Stage stage) {
        resourceUrl = url;
        appObject = obj;
        // this.stage reads the static primary stage; initStyle and initModality are only allowed
        // before a stage is first shown, so a passed stage other than the primary one must not be
        // visible yet.
        if (this.stage != stage) {
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        initStage(stage);
    }

    /**
     * Start function
     *
     * @param stage Stage function
     */
    @Override
    public void start(Stage stage) {
        // Recorded as the primary window, which the close handler compares against to decide
        // whether to end the process.
        this.stage = stage;
        // The style has to be set before initStage shows the stage.
        if (stage.getStyle() != StageStyle.UNDECORATED) {
            stage.initStyle(StageStyle.UNDECORATED);
        }
        initStage(stage);
        //页面加载完成后检查客户端版本，未配置clientVerControlUrl时跳过
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // The check runs on a new thread so its HTTP calls stay off the FX thread; the
                // listener stays registered, so each later successful load of this engine starts
                // another check.
                new Thread(() -> {
                    try {
                        validateVersionRunning();
                    } catch (ClientException e) {
                        LogUtil.error(e);
                    }
                }).start();
            }
        });
    }

    /**
     * init Stage
     *
     * @param stage Stage
     */
    public void initStage(Stage stage) {
        // Each window gets its own EventApp bound to its own stage.
        eventApp = new EventApp(stage);
        stage.setTitle("投标文件编制客户端");
        stage.setResizable(false);
        //创建总体面板
        FlowPane flowPane = new FlowPane();
        //创建浏览器面板
        WebView webView = new WebView();
        webView.setContextMenuEnabled(false);
        // Overwrites the static engine, so once a second window opens it no longer refers to the
        // primary page.
        webEngine = webView.getEngine();
        //监听窗口加载状态事件，开始加载时绑定js交互对象
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            // Binding at SCHEDULED, before the page's scripts run, lets them see app and appEvent;
            // the listener is added before load so it sees that first state change.
            if (newState == Worker.State.SCHEDULED) {
                JSObject win = (JSObject) webEngine.executeScript("window");
                win.setMember("app", appObject);
                win.setMember("appEvent", eventApp);
            }
        });
        // Page alert() calls are written to the log instead of being shown.
        webEngine.setOnAlert(event -> LogUtil.alert("this is event：" + event.getData()));
        webEngine.setOnError(event -> LogUtil.errorException(event.getException()));

        // The path is resolved on the classpath; a missing resource makes getResource return null
        // and this line throw.
        webEngine.load(getClass().getResource(resourceUrl).toExternalForm());

        //将浏览器面板放入总体面板中
        flowPane.getChildren().add(webView);
        //设置窗口拖动事件
        eventApp.enableDrag(webView);
        //显示窗口
        stage.setScene(new Scene(flowPane));
        //还原窗口大小和位置
        eventApp.restore();
        //设置窗口退出事件
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Only the primary window ends the process; other windows close normally because
                // the event is not consumed.
                if (MainApp.stage == stage) {
                    System.exit(0);
                }
            }
        });
        stage.show();
    }

    /**
     * Appends &versionNum= and the configured version to the control URL, which is therefore
     * expected to carry a query string already: a control URL ending in ?app=bid with versionNum
     * 2.1 becomes ?app=bid&versionNum=2.1. Returns null when no URL is configured or when the
     * request or the JSON parse fails.
     */
    public static JSONObject sendCheckVersionRequest() {
        JSONObject resp = null;
        try {
            String controlUrl = BidConstant.CheckClientVersionUrl;
            String versionNum = ResourceFileUtil.getPropertyValue("versionNum");
            if (controlUrl == null || "".equals(controlUrl)) {
                LogUtil.error("跳过版本检测");
                return null;
            }
            StringBuilder clientUrl = new StringBuilder(controlUrl);
            clientUrl.append("&versionNum=").append(versionNum);
            String response = HttpUtils.httpGet(clientUrl.toString());
            resp = JSONObject.fromObject(response);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return resp;
    }

    /**
     * 验证当前版本是否最新可用，返回false时跳转最新版本网址
     */
    public static boolean validateVersionRunning() throws ClientException {
        // Each failure path (no URL, unreachable host, failed request) returns true, so the client
        // keeps running unless the server explicitly rejects the version.
        String controlUrl = BidConstant.CheckClientVersionUrl;
        if (controlUrl == null || "".equals(controlUrl)) {
            LogUtil.error("配置文件中缺少clientVerControlUrl配置");
            return true;
        }
        try {
            boolean b = HttpUtils.testConnection(controlUrl);
            if (!b) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.error(e);
            return true;
        }
        JSONObject resp = sendCheckVersionRequest();
        if (resp == null) {
            LogUtil.error("版本检查接口调用失败");
            return true;
        }
        // Only the exact string TRUE counts as success; any other isSuccess value is treated as a
        // rejection.
        if ("TRUE".equals(resp.getString("isSuccess"))) {
            LogUtil.info("客户端版本校验通过");
            return true;
        }
        // A rejection shows the server's message and opens its url in the browser; the caller in
        // start ignores the boolean result.
        LogUtil.info("当前客户端版本过低，请下载最新版本");
        AlertUtil.alert(resp.getString("message"));
        SystemUtils.openBrowse(resp.getString("url"));
        return false;
    }

    /**
     * 主函数入口，启动JavaFX
     *
     * @param args main args
     */
    public static void main(String[] args) throws ClientException {
        // File setup runs before launch, hence before the constructor reads config; a
        // ClientException thrown here stops the program before any window appears.
        FileUtil.initFile();
        launch(args);
    }
}
