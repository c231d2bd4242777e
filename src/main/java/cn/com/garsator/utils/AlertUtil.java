/*
 * Wraps JavaFX dialogs: a message alert handed to JSInteractiveUtil, a confirm box, and pickers
 * for opening a file, choosing a folder and choosing where to save. The three pickers share the
 * static Default_Path: each opens in it and then stores the parent of what was chosen, so the next
 * dialog starts near the last pick. When a picker is cancelled, or the confirm box ends without
 * OK, JSInteractiveUtil.unLock() is called before null or false is returned.
 */
package cn.com.garsator.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.filechooser.FileSystemView;

public class AlertUtil {
	/**
	 * Starts at the directory Swing's FileSystemView reports as home. getParent() can later set it
	 * to null for a root, and the null checks below then skip the initial directory.
	 */
	private static String Default_Path = FileSystemView.getFileSystemView().getHomeDirectory().getPath();

	public static void alert(String contentText) {
		JSInteractiveUtil.alert(contentText);
	}

	/**
	 * 显示confirm框 点击确定->true；点击取消->false
	 * 
	 * @deprecated
	 * @param contentText
	 * @return
	 */
	@Deprecated
	public static boolean confirm(String contentText) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("提示");
		alert.setContentText(contentText);
		Optional<ButtonType> result = alert.showAndWait();
		// Closing the dialog without pressing a button gives an empty Optional, which is handled
		// like cancel.
		if (result.isPresent() && result.get() == ButtonType.OK) {
			return true;
		} else {
			JSInteractiveUtil.unLock();
			return false;
		}
	}

	/**
	 * 选择单个文件，可选类型：如""bid""
	 * 
	 * @param stage
	 * @param fileTypes
	 * @return
	 */
	public static String fileChooser(Stage stage, String... fileTypes) {
		FileChooser fileChooser = new FileChooser();
		if (Default_Path != null) {
			fileChooser.setInitialDirectory(new File(Default_Path));
		}
		fileTypeFilter(fileChooser, fileTypes);
		File file = fileChooser.showOpenDialog(stage);
		if (file == null) {
			JSInteractiveUtil.unLock();
			return null;
		}
		Default_Path = file.getParent();
		return file.getAbsolutePath();
	}

	/**
	 * 选择文件夹
	 * 
	 * @param stage
	 * @return
	 */
	public static String folderChooser(Stage stage) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		if (Default_Path != null) {
			directoryChooser.setInitialDirectory(new File(Default_Path));
		}
		File file = directoryChooser.showDialog(stage);
		if (file == null) {
			JSInteractiveUtil.unLock();
			return null;
		}
		// For a folder this stores the folder's parent, so the next dialog opens one level above
		// the chosen folder.
		Default_Path = file.getParent();
		return file.getPath();
	}

	/**
	 * 选择存储位置
	 * 
	 * @param stage
	 * @param initName         默认存储文件名
	 * @param isAppendCurTime  是否附加当前时间
	 * @param fileTypes
	 * @return
	 */
	public static String fileSave(Stage stage, String initName, boolean isAppendCurTime, String... fileTypes) {
		FileChooser fileChooser = new FileChooser();
		if (Default_Path != null) {
			fileChooser.setInitialDirectory(new File(Default_Path));
		}
		// Slashes become underscores so the suggested name cannot be read as a subdirectory. With
		// isAppendCurTime, "a/b" is offered as "a_b_" followed by FileUtil.getCurTime().
		initName = initName.replaceAll("/", "_");
		fileChooser.setInitialFileName(isAppendCurTime ? initName + "_" + FileUtil.getCurTime() : initName);
		fileTypeFilter(fileChooser, fileTypes);
		File file = fileChooser.showSaveDialog(stage);
		if (file == null) {
			JSInteractiveUtil.unLock();
			return null;
		}
		Default_Path = file.getParent();
		return file.getAbsolutePath();
	}

	/**
	 * @param fileChooser
	 * @param fileTypes
	 *            eg:"bid,jpg"
	 */
	private static void fileTypeFilter(FileChooser fileChooser, String... fileTypes) {
		// All types go into a single filter. No types means no filter, and a null entry anywhere
		// makes the method return without adding one.
		if (fileTypes != null && fileTypes.length > 0) {
			String fileTypeStr = "";
			List<String> patterns = new ArrayList<>();
			for (String fileType : fileTypes) {
				if (fileType == null) {
					return;
				}
				fileTypeStr += fileType + ",";
				// a bare extension ("bid" or ".bid") becomes the pattern "*.bid"
				patterns.add(fileType.startsWith("*") ? fileType : "*." + fileType.replaceFirst("^\\.", ""));
			}
			// Drops the trailing comma, so {"bid", "jpg"} gives the label text "bid,jpg".
			fileTypeStr = fileTypeStr.substring(0, fileTypeStr.length() - 1);
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("文件必须为<" + fileTypeStr + ">结尾)", patterns));

		}
	}
}
