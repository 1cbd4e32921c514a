/*
 * List cell for device templates that shows each Device's toString text, plus its short
 * description as a tooltip when it has one.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;

class DeviceTemplateCell extends ListCell<Device> {
   final MainWindowController owner;

   DeviceTemplateCell(final MainWindowController owner) {
      super();
      this.owner = owner;
   }

   @Override
   public void updateItem(final Device item, final boolean empty) {
      super.updateItem(item, empty);
      // Tests the item for null rather than the empty flag; a null item clears both text and
      // tooltip.
      if (item != null) {
         this.setText(item.toString());
         final Tooltip tt = new Tooltip();
         final String sd = item.getDevShortDescr();
         if (sd != null) {
            tt.setText(item.getDevShortDescr());
            this.setTooltip(tt);
         }
      } else {
         this.setText(null);
         this.setTooltip(null);
      }
   }
}
