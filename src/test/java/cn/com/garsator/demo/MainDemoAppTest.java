package cn.com.garsator.demo;

import cn.com.garsator.PageTestBase;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The demo window starts with its FXML and the button bound to handleCreateTenderFile, whose save dialog the test
 * answers as a user does.
 */
public class MainDemoAppTest extends PageTestBase {

    @Test
    public void demoWindowCreatesTheTenderFile() throws Exception {
        // JavaFX lets a Stage be made and shown only on its application thread, which is why every
        // step on the stage here goes through fx.
        Stage stage = fx(Stage::new);
        // start throws checked exceptions, which the lambda rethrows unchecked.
        Button button = fx(() -> {
            try {
                new MainDemoApp().start(stage);
                // lookup gives the first node with the style class button, so a button placed
                // ahead of it in the FXML would be picked instead.
                return (Button) stage.getScene().getRoot().lookup(".button");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNotNull(button);
        assertEquals("创建投标文件", button.getText());

        // the name typed without its extension: the file made is tender.ebid, a file and not a folder
        File dir = Files.createTempDirectory("demo").toFile();
        choose(new File(dir, "tender"), () -> fx(() -> {
            button.fire();
            return null;
        }));
        assertTrue(new File(dir, "tender.ebid").isFile());
        fx(() -> {
            stage.close();
            return null;
        });
    }
}
