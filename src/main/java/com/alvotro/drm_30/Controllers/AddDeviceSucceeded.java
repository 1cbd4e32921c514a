/*
 * Runnable that closes the Alert handed to its constructor when run, and keeps the owning
 * MainWindowController alongside it.
 */
package com.alvotro.drm_30.Controllers;

import javafx.scene.control.Alert;

class AddDeviceSucceeded implements Runnable {
   final Alert message;
   final MainWindowController owner;

   AddDeviceSucceeded(final MainWindowController owner, final Alert message) {
      this.owner = owner;
      this.message = message;
   }

   @Override
   public void run() {
      this.message.close();
   }
}
