/*
 * Handles the create-tender-file action: a save dialog filtered to .ebid picks a path, the
 * extension is added if missing, an empty file is created when none exists, and the file goes to
 * savePersonDataToFile.
 */
package cn.com.garsator.demo.view.controller;

import java.io.File;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.stage.FileChooser;

public class MainController extends BaseController{

	@FXML
	private void initialize() {
		
	}
	
	@FXML
	private void handleCreateTenderFile() {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("文件必须为<ebid>结尾)", "*.ebid");
		fileChooser.getExtensionFilters().add(extFilter);
		File file = fileChooser.showSaveDialog(mainApp.getStage());
		if (file != null) {
			// Entering bid yields bid.ebid, while a name already ending in .ebid is kept.
			if (!file.getPath().endsWith(".ebid")){
				file = new File(file.getPath() + ".ebid");
			}
			System.out.println(getClass().getResource("").getFile());
			if (!file.exists()){
				try {
					// A failed create is only printed, and saving is still attempted.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			savePersonDataToFile(file);
		}
	}

	public void savePersonDataToFile(File file) {
	}

	
}
