/*
 * Runnable for a completed save: it closes the progress Alert first, then shows an information
 * alert naming the file's absolute path.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Models.AlvotroAlert;

import java.io.File;

import javafx.scene.control.Alert;

class SaveFileSucceeded implements Runnable {
   final Alert progress;
   final File file;
   final MainWindowController owner;

   SaveFileSucceeded(final MainWindowController owner, final Alert progress, final File file) {
      this.owner = owner;
      this.progress = progress;
      this.file = file;
   }

   @Override
   public void run() {
      this.progress.close();
      final Alert errorAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
      errorAlert.setHeaderText("Suceess");
      errorAlert.setTitle("Success");
      errorAlert.setContentText("File " + this.file.getAbsolutePath() + " saved successfully!");
      // showAndWait blocks, so run returns only after the user dismisses the success alert.
      errorAlert.showAndWait();
   }
}
