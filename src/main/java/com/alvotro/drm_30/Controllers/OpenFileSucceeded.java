/*
 * Runnable that closes the Alert passed to its constructor when run, and keeps the
 * MainWindowController owner alongside it.
 */
package com.alvotro.drm_30.Controllers;

import javafx.scene.control.Alert;

class OpenFileSucceeded implements Runnable {
   final Alert alert;
   final MainWindowController owner;

   OpenFileSucceeded(final MainWindowController owner, final Alert alert) {
      this.owner = owner;
      this.alert = alert;
   }

   @Override
   public void run() {
      this.alert.close();
   }
}
