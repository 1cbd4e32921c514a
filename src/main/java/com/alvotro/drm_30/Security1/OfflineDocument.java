package com.alvotro.drm_30.Security1;

import com.alvotro.drm_30.Controllers.PanelDialogController;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.ResponsiveLabel;
import com.alvotro.drm_30.Parameter.ParameterAddAllListener;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.TileBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;

public abstract class OfflineDocument {

    Tile deviceTile;
    GridPane rootGrid;
    ParametersGroup parameters;
    io ioHandler;
    PanelDialogController dialogController;
    com.alvotro.drm_30.Security3.Device device;
    ContextMenu contextMenu;
    boolean editMode;
    Tile innerTile;
    Gauge gauge;
    Text sensorNaText = new Text("Sensor N/A");
    Text waitingText = new Text("Waiting for data");
    int addDeviceToDb = 0;
    Scene scene;
    MenuItem settingsItem;
    SettingsHandler settingsHandler;
    EventHandler<ContextMenuEvent> consumeContextMenu = ContextMenuEvent::consume;
    GridPane serialGrid;
    ResponsiveLabel serialLabel;
    ResponsiveLabel eepromLabel;
    ResponsiveLabel checkVLabel;
    ResponsiveLabel idCheckLabel;
    ResponsiveLabel idPassLabel;
    ResponsiveLabel passCheckIdLabel;
    ResponsiveLabel passSerialOrMacLabel;

    public abstract void showLicenseMessage(String in);

    public abstract void setStatus(String color, String text);

    public abstract OfflineDocument attachScene(Scene in);

    public abstract void onLicenseOk();

    public abstract void onParametersChanged(ParametersGroup in);

    public abstract boolean isReady();

    public abstract void refresh();

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    enum Device {
        SOFTWARE_DESCRIPTION, DESCRIPTION_COLOR
    }


    public Label getSerialLabel() {
        return serialLabel;
    }
    
    public void updateSerialColor() {
    	serialLabel.setColor(Color.valueOf(ParameterUtils._checkDevice(this.getParameters()._IsItAlvotroDevice(), Device.DESCRIPTION_COLOR.toString()).toString()));
    }
    
    public Label getEepromLabel() {
        return eepromLabel;
    }

    public void setEepromColor(Color c1) {
        eepromLabel.setColor(c1);
    }

    public GridPane getSerialGrid() {
        return serialGrid;
    }

    public void setSerialGrid(GridPane wrapperGP) {
        serialGrid = wrapperGP;
    }


    public Tile getInnerTile() {
        return innerTile;
    }

    public void setInnerTile(Tile inner_tile) {
        innerTile = inner_tile;
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    public void setContextMenu(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    public PanelDialogController getDialogController() {
        return dialogController;
    }

    public void setDialogController(PanelDialogController dialog) {
        dialogController = dialog;
    }

    public io getIoHandler() {
        return ioHandler;
    }

    public void setIoHandler(io in_io) {
        ioHandler = in_io;
    }

    public ParametersGroup getParameters() {
        return parameters;
    }

    public void setParameters(ParametersGroup paramGroup) { parameters = paramGroup; }

    public Tile getDeviceTile() {
        return deviceTile;
    }

    public void setDeviceTile(Tile tile) {
        deviceTile = tile;
    }

    public com.alvotro.drm_30.Security3.Device getDevice() {
        return device;
    }

    public void setDevice(com.alvotro.drm_30.Security3.Device pane) {
        device = pane;
    }

    public OfflineDocument() {
        this.rootGrid = new GridPane();
        this.parameters = new ParametersGroup("");
        this.deviceTile = TileBuilder.create()
                .maxHeight(Double.MAX_VALUE)
                .maxWidth(Double.MAX_VALUE)
                .textVisible(false)
                .backgroundColor(Color.TRANSPARENT)
                .skinType(Tile.SkinType.CUSTOM)
                .graphic(new Label("Waiting for device"))
                .build();

        sensorNaText.setFill(Color.WHITE);
        IntegerProperty fontSize = new SimpleIntegerProperty(10);
        fontSize.bind(deviceTile.widthProperty().add(deviceTile.heightProperty()).divide(50));
        sensorNaText.styleProperty().bind(Bindings.concat(" -fx-font-size: ", fontSize.asString(), ";"));
        waitingText.setFill(Color.WHITE);

        serialGrid = new GridPane();
        serialGrid.getStyleClass().add("io-box");
        serialLabel = new ResponsiveLabel(Color.WHITE);
        serialLabel.setPadding(new Insets(0, 0, 0, 5));
        serialGrid.add(serialLabel, 0, 0);
        serialGrid.add(deviceTile,0,1);

        eepromLabel = new ResponsiveLabel(Color.WHITE);
        eepromLabel.setPadding(new Insets(0, 0, 0, 5));

        com.alvotro.drm_30.Security7.OfflineDocument._deviceCheck(eepromLabel);

        checkVLabel = new ResponsiveLabel(Color.WHITE);
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(checkVLabel);
        checkVLabel.setAlignment(Pos.CENTER);
        checkVLabel.setWrapText(true);

        idCheckLabel= new ResponsiveLabel();

        passCheckIdLabel= new ResponsiveLabel(Color.WHITE);
        passCheckIdLabel.setMaxFontSize(20);
        passCheckIdLabel.setDivide(80);
        passCheckIdLabel.setPadding(new Insets(0, 0, 0, 5));

        idPassLabel= new ResponsiveLabel(Color.WHITE);
        idPassLabel.setMaxFontSize(20);
        idPassLabel.setDivide(80);
        idPassLabel.setPadding(new Insets(0, 0, 0, 5));

        passSerialOrMacLabel= new ResponsiveLabel(Color.WHITE);
        passSerialOrMacLabel.setMaxFontSize(20);
        passSerialOrMacLabel.setDivide(80);
        passSerialOrMacLabel.setPadding(new Insets(0, 0, 0, 5));
        
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(deviceTile);

    }

    public void removeLabelFromRow(int row, int column, GridPane gridPane, ResponsiveLabel text) {
        ObservableList<Node> childrens = gridPane.getChildren();
        for (Node node : childrens) {
            if (node instanceof ResponsiveLabel && GridPane.getRowIndex(node) ==row) {
                gridPane.getChildren().remove(text);

                break;
            }
        }
    }

    public void setEepromVisible(int pos, boolean visible) {
        try {
            if(visible) {
                serialGrid.add(eepromLabel, 0, pos);
            }
            else {
                removeLabelFromRow(0, pos, serialGrid, eepromLabel);
            }
        }
        catch (Exception e) {

        }
    }

    public void layoutLabels(int cols) {
        GridPane gpp = (GridPane) serialGrid.getParent();
        ReadOnlyDoubleProperty wp = gpp.widthProperty();
        ReadOnlyDoubleProperty hp = gpp.heightProperty();

        serialLabel.makeBindings(wp, hp, cols);
        eepromLabel.makeBindings(wp, hp, cols);
        checkVLabel.makeBindings(wp, hp, cols);
        idCheckLabel.makeBindings(wp,hp,cols);
        passCheckIdLabel.makeBindings(wp,hp,cols);
        idPassLabel.makeBindings(wp,hp,cols);
        passSerialOrMacLabel.makeBindings(wp,hp,cols);

        serialLabel.maxWidthProperty().bind(wp.divide(cols).subtract(10));
    }

    public void setConnected(Boolean in) {
        if (in) {
            if (deviceTile.getGraphic().equals(sensorNaText)) {
                attachScene(scene);
                com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object) "Connected");
            }
        } else  {
            if (!deviceTile.getGraphic().equals(sensorNaText)) {
                deviceTile.setGraphic(sensorNaText);
                com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object) "Disconnected");
            }
        }
    }

    public void enableIo() {
        ioHandler.setHasToChange(true);
    }

    public void applyLicense(PanelDialogController dlg) {
        try {
            ParameterUtils._LicenseOK(dlg.getPanelGP(), this.getParameters()._IsItAlvotroDevice());
            ioHandler.setHasToChange(true);
        } catch (Exception e) {
            Alert successAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            successAlert.setHeaderText("Error2");
            successAlert.setTitle("Error2");
            successAlert.setContentText(e.getMessage());
            successAlert.showAndWait();
        }
    }

    public void checkLicense(PanelDialogController dlg) {
        try {
            ParameterUtils._LicenseOK(dlg.getPanelGP(), this.getParameters()._IsItAlvotroDevice());
        } catch (Exception e) {
            Alert successAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            successAlert.setHeaderText("Error3");
            successAlert.setTitle("Error3");
            successAlert.setContentText(e.getMessage());
            successAlert.showAndWait();
        }
    }

    public void applyParameter(PanelDialogController dlg, int number) {
        try {
            ParameterUtils._checkDevice(dlg.getPanelGP(), this.getParameters()._IsItAlvotroDevice(), number);
        } catch (Exception e) {
            Alert successAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            successAlert.setHeaderText("Error1");
            successAlert.setTitle("Error1");
            successAlert.setContentText(e.getMessage());
            successAlert.showAndWait();
        }
    }
    
	class SettingsHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {
			// the io still reports its N/A value, so no sensor is connected
			if(ioHandler.getNAString() != null && ioHandler.getValue() != null && ioHandler.getValue().equalsIgnoreCase(ioHandler.getNAString())) {
				com.alvotro.drm_30.Security7.OfflineDocument._EEPROM_OK("Please connect the sensor first!");
				return;
			}
			for(int i = 0; i<getParameters()._IsItAlvotroDevice().size(); i++){
				getParameters()._IsItAlvotroDevice().get(i)._CanWeUseIt(true);
			}
			ParametersGroup copyParamGoup = getParameters()._checkDevice();
			ParameterUtils._WindowAlertscControler(dialogController.getPanelGP(), copyParamGoup._IsItAlvotroDevice());
			OfflineDocument.this.onParametersChanged(copyParamGoup);
			ParameterUtils._deviceCheck(dialogController.getPanelGP(), copyParamGoup._IsItAlvotroDevice());
			for(int i=0; i<getParameters()._IsItAlvotroDevice().size(); i++) {
				copyParamGoup._IsItAlvotroDevice().get(i)._checkDevice(new ParameterAddAllListener() {
						@Override
						public void Event(int number) {

							try {
								for(int i=0; i<device._WindowAlertscControler().size();i++) {
									device._WindowAlertscControler().get(i).applyParameter(dialogController, number);
									device._WindowAlertscControler().get(i).enableIo();
									device._WindowAlertscControler().get(i).refresh();
								}
							} catch (Exception ex) {
								Logger.getLogger(OfflineDocument.class.getName()).log(
										Level.SEVERE, null, ex);
							}
							device._LicenseOK();

						}
					}
				);

			}
			MainApp._EEPROM_OK.setWin(dialogController.getStage());
			dialogController.preview();

			editMode = true;

			dialogController.showAndWait();
			editMode = false;
		}
	
	}

    public void initSettings() {
        if (dialogController != null) {
            return;
        }

        dialogController = new PanelDialogController(device);
        dialogController.setDtile(this);
        dialogController.getStage().initOwner(MainApp._checkDevice().getStage());
        dialogController.getStage().initModality(Modality.APPLICATION_MODAL);
        dialogController.setStageTitle("IO settings");

        contextMenu = new ContextMenu();
        settingsItem = new MenuItem("Settings");
        settingsHandler = new SettingsHandler();

        settingsItem.setOnAction(settingsHandler);
        contextMenu.getItems().addAll(settingsItem);
        deviceTile.setContextMenu(contextMenu);
    }

    public void addConsumeFilter() {
        deviceTile.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, consumeContextMenu);
    }

    public void removeConsumeFilter() {
        deviceTile.removeEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, consumeContextMenu);
    }

    public void updateSoftwareDescription() {
        ioHandler.setDescription_SW(ParameterUtils._checkDevice(this.getParameters()._IsItAlvotroDevice(), Device.SOFTWARE_DESCRIPTION.toString()).toString());
    }

    public void refreshDescription(boolean save) {
        serialLabel.setText(ioHandler.getDescription_HW_SW());
    }

    public void updateHardwareDescription() {
        serialLabel.setText(ioHandler.getDescription_HW_SW().replace(ioHandler.getDescription_SW(),ParameterUtils._checkDevice(this.getParameters()._IsItAlvotroDevice(), Device.SOFTWARE_DESCRIPTION.toString()).toString()));
    }
}
