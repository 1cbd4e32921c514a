/*
 * List cell that shows a Device as its toString text beside an icon. The icon is chosen by
 * DeviceType from images held on the owning MainWindowController. Each cell creates one ImageView
 * and reuses it across updates, swapping only its image.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.DeviceType;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class DeviceListCell extends ListCell<Device> {
   private ImageView imageView;
   final MainWindowController owner;

   DeviceListCell(final MainWindowController owner) {
      super();
      this.owner = owner;
      this.imageView = new ImageView();
   }

   @Override
   public void updateItem(final Device dev, final boolean empty) {
      super.updateItem(dev, empty);
      // Cells are recycled, so an empty cell must drop both the text and the graphic left by the
      // device it showed before.
      if (empty) {
         this.setText(null);
         this.setGraphic(null);
      } else {
         // Some types share an icon: both 1-wire types map to imgOneWire, and both Modbus types,
         // TCP and VCP, map to imgMODBUS.
         if (dev.getType() == DeviceType.device_SNMP) {
            this.imageView.setImage(this.owner.imgLAN);
         } else if (dev.getType() == DeviceType.device_FT245) {
            this.imageView.setImage(this.owner.imgUSB_FTDI);
         } else if (dev.getType() == DeviceType.device_MCP2200) {
            this.imageView.setImage(this.owner.imgUSB_MCP);
         } else if (dev.getType() == DeviceType.device_1wire_temp) {
            this.imageView.setImage(this.owner.imgOneWire);
         } else if (dev.getType() == DeviceType.device_1wire_sw) {
            this.imageView.setImage(this.owner.imgOneWire);
         } else if (dev.getType() == DeviceType.device_modbus_tcp) {
            this.imageView.setImage(this.owner.imgMODBUS);
         } else if (dev.getType() == DeviceType.device_modbus_vcp) {
            this.imageView.setImage(this.owner.imgMODBUS);
         } else if (dev.getType() == DeviceType.device_XML) {
            this.imageView.setImage(this.owner.imgXML);
         } else if (dev.getType() == DeviceType.device_DAEnetIP3) {
            this.imageView.setImage(this.owner.imgIP3);
         } else if (dev.getType() == DeviceType.device_VCP) {
            this.imageView.setImage(this.owner.imgVCP);
         } else if (dev.getType() == DeviceType.device_mqtt) {
            this.imageView.setImage(this.owner.imgmqtt);
         } else if (dev.getType() == DeviceType.device_WiFi16) {
            this.imageView.setImage(this.owner.imgWIFI);
         }
         // The text and the reused view are set after the image is chosen, so every non-empty cell
         // shows both.
         this.setText(dev.toString());
         this.setGraphic(this.imageView);
      }
   }
}
