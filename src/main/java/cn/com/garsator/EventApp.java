/*
 * Acts as the object the embedded page calls into as appEvent, and as the mouse handler that drags
 * an undecorated window. The config methods pass through ResourceFileUtil and show an alert on
 * failure. The window methods move and resize the single Stage given at construction, then stretch
 * the page's WebView to match. Press and drag events share two offset fields, so a press inside
 * the drag band should come before each drag.
 */
package cn.com.garsator;

import cn.com.garsator.utils.AlertUtil;
import cn.com.garsator.utils.ClientException;
import cn.com.garsator.utils.LogUtil;
import cn.com.garsator.utils.OnlineAdvertUtil;
import cn.com.garsator.utils.ResourceFileUtil;
import cn.com.garsator.utils.ThreadPoolService;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.dom4j.Element;

public class EventApp implements EventHandler<MouseEvent> {

    private final Stage stage;

    public EventApp(Stage stage) {
        this.stage = stage;
    }

    /***************/
    /* 与js交互的函数 */
    /***************/

    /**
     * 修改CA类型
     */
    public String initCAType(String caType) {
        try {
            // Writes the value and then reads it back, so the page receives what the config store
            // now holds; on failure the user sees an alert and the page receives null.
            ResourceFileUtil.updateConfig("caType", caType);
            return ResourceFileUtil.getPropertyValue("caType");
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert("CA类型切换失败");
            return null;
        }
    }

    /**
     * 获取配置值
     */
    public String getConfigValue(String key) {
        try {
            // Any exception from the lookup is caught here, shown as an alert, and turned into a
            // null result for the page.
            return ResourceFileUtil.getPropertyValue(key);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
            return null;
        }
    }

    /**
     * 设置配置值
     */
    public void setConfigValue(String key, String value) {
        try {
            ResourceFileUtil.updateConfig(key, value);
        } catch (ClientException e) {
            e.printStackTrace();
            AlertUtil.alert(e.getMessage());
        }
    }

    /**
     * 关闭窗口
     */
    public void close() {
        //关闭线程池
        new ThreadPoolService().closeThreadPool();
        // Delivering a close request runs the handler that MainApp.initStage installs, which ends
        // the process when this is the primary stage.
        Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * 退出程序
     */
    public void exit() {
        // close runs first so the thread pool is shut and the close-request handler gets its turn
        // before the FX toolkit stops.
        close();
        Platform.exit();
    }

    /**
     * 最小化
     */
    public void narrow() {
        stage.setIconified(true);
    }

    /**
     * 最大化
     */
    public Map<String, Double> enlarge() {
        // Visual bounds leave out taskbars and docks, so the window fills only the usable area of
        // the primary screen.
        Rectangle2D rectangle2D = Screen.getPrimary().getVisualBounds();
        stage.setX(rectangle2D.getMinX());
        stage.setY(rectangle2D.getMinY());
        stage.setWidth(rectangle2D.getWidth());
        stage.setHeight(rectangle2D.getHeight());
        initWebViewSize();
        // The resulting size is handed back to the page so its layout can follow the window.
        Map<String, Double> map = new HashMap<>();
        map.put("width", stage.getWidth());
        map.put("height", stage.getHeight());
        return map;
    }

    /**
     * 还原
     */
    public void restore() {
        Rectangle2D rectangle2D = Screen.getPrimary().getBounds();
        // Centres the default-size window on the full primary screen; on a 1920×1080 screen X =
        // 960 − 491 = 469 and Y = 540 − 316 = 224.
        stage.setX(rectangle2D.getWidth() / 2 - MainApp.defaultWidth / 2);
        stage.setY(rectangle2D.getHeight() / 2 - MainApp.defaultHeight / 2);
        stage.setWidth(MainApp.defaultWidth);
        stage.setHeight(MainApp.defaultHeight);
        initWebViewSize();
    }

    /**
     * 设置WebView大小
     */
    private void initWebViewSize() {
        // Expects the layout MainApp.initStage builds, a FlowPane root whose first child is the
        // WebView; any other scene shape fails these casts.
        FlowPane flowPane = (FlowPane) stage.getScene().getRoot();
        WebView webView = (WebView) flowPane.getChildren().get(0);
        // The minimum size pins the WebView to the window's new size so the page fills it.
        webView.setMinSize(stage.getWidth(), stage.getHeight());
    }


    /*************************/
    /* 系统中与窗口拖动有关的函数 */
    /*************************/
    private double xOffset = 0;
    /**
     * Holds the scene coordinates of the last press inside the drag band, carried from the press
     * event to the following drag events.
     */
    private double yOffset = 0;

    @Override
    public void handle(MouseEvent event) {
        // Only the top 100 pixels of the source node act as a title bar; events there are consumed
        // so the page does not receive them, while events lower down pass through untouched. A
        // drag that enters the band after a press outside it uses offsets from the last press
        // inside it.
        if (event.getY() <= 100) {
            event.consume();
            if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
                // Subtracting the press offset keeps the grabbed point under the cursor: a press
                // at sceneX 30 followed by a drag to screenX 500 puts the window at X 470.
                stage.setX(event.getScreenX() - xOffset);
                //窗口被拖出屏幕顶部时，将窗口y坐标设为0
                if ((event.getScreenY() - yOffset) < 0) {
                    stage.setY(0);
                } else {
                    stage.setY(event.getScreenY() - yOffset);
                }
            }
        }
    }

    /**
     * 开启Node的拖动事件
     */
    public void enableDrag(Node node) {
        // Both handlers are needed, since the offsets are only refreshed on a press.
        node.setOnMousePressed(this);
        node.setOnMouseDragged(this);
    }


    /**
     * 打印内存
     */
    public void printJVM() {
        LogUtil.printJVMMemory();
    }

    /**
     * 根据广告配置类型获取广告配置
     */
    public Map<String, String> getAdvertByType(String advertType) {
        Map<String, String> map = new HashMap<>();
        Element element = new OnlineAdvertUtil().getElementByType(advertType);
        // Copies three attributes of the matching element, and dom4j gives null for any that is
        // absent; an element for the type must exist because it is read without a check.
        map.put("countDown", element.attributeValue("countDown"));
        map.put("clickUrl", element.attributeValue("clickUrl"));
        map.put("path", element.attributeValue("path"));
        return map;
    }

}
