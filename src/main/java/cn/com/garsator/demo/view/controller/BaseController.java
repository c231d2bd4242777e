/*
 * Loads an FXML view from view/ui next to the app class, sets it as the scene of the app's stage
 * under the given title, and returns the loader so callers can reach its controller.
 */
package cn.com.garsator.demo.view.controller;

import cn.com.garsator.demo.MainDemoApp;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class BaseController {

	public static MainDemoApp mainApp;
	
	public static FXMLLoader initLayout(MainDemoApp mainApp, String title, String fxmlResourceName) throws IOException {
		// Static, so every controller sees the app passed in the latest call.
		BaseController.mainApp = mainApp;
		FXMLLoader loader = new FXMLLoader(mainApp.getClass().getResource("view/ui/" + fxmlResourceName + ".fxml"));
        Stage stage = mainApp.getStage();
        stage.setTitle(title);
        stage.setScene(new Scene((Parent) loader.load()));
        return loader;
	}
	
}
