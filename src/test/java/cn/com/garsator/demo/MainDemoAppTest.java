package cn.com.garsator.demo;

import cn.com.garsator.PageTestBase;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The demo window starts with its FXML and the button bound to handleCreateTenderFile. The button's job opens the
 * native save dialog, which a test cannot click; see /work/notes/advert12-run.md for the run by hand.
 */
public class MainDemoAppTest extends PageTestBase {

    @Test
    public void demoWindowShowsTheCreateButton() throws Exception {
        Button button = fx(() -> {
            try {
                MainDemoApp app = new MainDemoApp();
                Stage stage = new Stage();
                app.start(stage);
                Button b = (Button) stage.getScene().getRoot().lookup(".button");
                stage.close();
                return b;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNotNull(button);
        assertEquals("创建投标文件", button.getText());
        assertNotNull(button.getOnAction());
    }
}
