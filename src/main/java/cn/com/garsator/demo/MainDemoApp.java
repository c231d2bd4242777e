/*
 * JavaFX entry point: it keeps the primary stage, has BaseController build the "Main" layout with
 * the window title, then shows the window.
 */
package cn.com.garsator.demo;

import cn.com.garsator.demo.view.controller.BaseController;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * FXML演示程序，界面为view/ui/Main.fxml
 */
public class MainDemoApp extends Application {

	private Stage stage;

	public Stage getStage() {
		return stage;
	}

	@Override
	public void start(Stage stage) throws Exception {
		// Stored before initLayout runs, so getStage already returns the stage while the layout is
		// being set up.
		this.stage = stage;
		BaseController.initLayout(this, "投标文件编制", "Main");
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
