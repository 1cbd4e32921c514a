package com.alvotro.drm_30.Controllers;

import javafx.scene.control.Alert;

class MainWindowControllerClosure12 implements Runnable {
   final Alert message;
   final MainWindowController owner;

   MainWindowControllerClosure12(final MainWindowController owner, final Alert message) {
      this.owner = owner;
      this.message = message;
   }

   @Override
   public void run() {
      this.message.close();
   }
}
