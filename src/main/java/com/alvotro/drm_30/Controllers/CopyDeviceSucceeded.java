/*
 * Runnable that, when run, sets a success text on the given Alert and then closes it; the owner
 * reference is kept beside it.
 */
package com.alvotro.drm_30.Controllers;

import javafx.scene.control.Alert;

class CopyDeviceSucceeded implements Runnable {
   final Alert message;
   final MainWindowController owner;

   CopyDeviceSucceeded(final MainWindowController owner, final Alert message) {
      this.owner = owner;
      this.message = message;
   }

   @Override
   public void run() {
      this.message.setContentText("Device copyied successfully!");
      this.message.close();
   }
}
