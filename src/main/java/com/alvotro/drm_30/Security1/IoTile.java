/*
 * An abstract JavaFX base for one I/O tile: it wraps a TilesFX Tile in a GridPane under a header
 * label, and links the tile to a ParametersGroup, an io value, a settings dialog and an owning
 * IoGroupPane. The constructor builds the tile and the ResponsiveLabels. _checkDevice(int cols)
 * must run after serialGrid has a GridPane parent, because the labels bind to that parent's size.
 * addSerial builds the dialog and the context menu once; its Settings item runs SettingsHandler,
 * which edits a copy of the parameters and can push one parameter to every tile of the owner
 * through the subclass hooks.
 */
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

public abstract class IoTile {

    /**
     * Main tile, placed in row 1 of serialGrid; it carries the context menu, and its graphic
     * switches to sensorNaText when the device is reported disconnected.
     */
    Tile _DeviceNotFromAlvotro;
    GridPane _link5;
    ParametersGroup parameters;
    io _CheckMAC;
    /**
     * Settings dialog; it stays null until addSerial runs, and addSerial uses that null as its
     * build-once guard.
     */
    PanelDialogController _DisableDevice;
    /**
     * Owning pane; the set-all listener walks its tiles and refreshes it afterwards.
     */
    com.alvotro.drm_30.Security3.IoGroupPane _EnableDevice;
    ContextMenu contextMenu;
    /**
     * True only while SettingsHandler is blocked in showAndWait on the settings dialog.
     */
    boolean editMode;
    Tile _UnlockDevice;
    Gauge _Unlock;
    /**
     * _checkDevice(Boolean) compares the tile's graphic against this exact node to tell whether
     * the disconnected state is already showing.
     */
    Text sensorNaText = new Text("Sensor N/A");
    Text waitingText = new Text("Waiting for data");
    int addDeviceToDb = 0;
    Scene _DeleteDevToDB;
    MenuItem settingsItem;
    SettingsHandler settingsHandler;
    /**
     * One shared instance, so _UnlockDevice removes the same filter that _recordedSerial added; a
     * new method reference would not match.
     */
    EventHandler<ContextMenuEvent> consumeContextMenu = ContextMenuEvent::consume;
    GridPane serialGrid;
    ResponsiveLabel serialLabel;
    ResponsiveLabel eepromLabel;
    ResponsiveLabel checkVLabel;
    ResponsiveLabel _IDcheck;
    ResponsiveLabel idPassLabel;
    ResponsiveLabel passCheckIdLabel;
    ResponsiveLabel passSerialOrMacLabel;

    public abstract void _CanWeUseIt(String in);

    public abstract void _checkDevice(String color, String text);

    public abstract IoTile _checkDevice(Scene in);

    public abstract void _deviceCheck();

    public abstract void _checkDevice(ParametersGroup in);

    public abstract boolean _checkDevice();

    public abstract void _LicenseOK();

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    enum Setting {
        SOFTWARE_DESCRIPTION, DESCRIPTION_COLOR
    }


    public Label getLabel() {
        return serialLabel;
    }
    
    /**
     * Reads the DESCRIPTION_COLOR parameter as text and parses it with Color.valueOf, so the
     * stored value must be a color string that method accepts, such as a web color like #FF0000 or
     * a color name; any other text throws IllegalArgumentException.
     */
    public void _link2() {
    	serialLabel.setColor(Color.valueOf(ParameterUtils.findValue(this.getParameters().getParams(), Setting.DESCRIPTION_COLOR.toString()).toString()));
    }
    
    public Label _EEPROM_OK() {
        return eepromLabel;
    }

    public void _checkDevice(Color c1) {
        eepromLabel.setColor(c1);
    }

    public GridPane getPane() {
        return serialGrid;
    }

    public void setSerialGrid(GridPane wrapperGP) {
        serialGrid = wrapperGP;
    }


    public Tile getInnerTile() {
        return _UnlockDevice;
    }

    public void setInnerTile(Tile inner_tile) {
        _UnlockDevice = inner_tile;
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }

    public void setContextMenu(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
    }

    public PanelDialogController _DeviceNotFromAlvotro() {
        return _DisableDevice;
    }

    public void setDialogController(PanelDialogController dialog) {
        _DisableDevice = dialog;
    }

    public io _link5() {
        return _CheckMAC;
    }

    public void _checkDevice(io in_io) {
        _CheckMAC = in_io;
    }

    public ParametersGroup getParameters() {
        return parameters;
    }

    public void setParametersGroup(ParametersGroup paramGroup) { parameters = paramGroup; }

    public Tile getDeviceTile() {
        return _DeviceNotFromAlvotro;
    }

    public void setDeviceTile(Tile tile) {
        _DeviceNotFromAlvotro = tile;
    }

    public com.alvotro.drm_30.Security3.IoGroupPane _DisableDevice() {
        return _EnableDevice;
    }

    public void setOwner(com.alvotro.drm_30.Security3.IoGroupPane pane) {
        _EnableDevice = pane;
    }

    public IoTile() {
        this._link5 = new GridPane();
        this.parameters = new ParametersGroup("");
        this._DeviceNotFromAlvotro = TileBuilder.create()
                .maxHeight(Double.MAX_VALUE)
                .maxWidth(Double.MAX_VALUE)
                .textVisible(false)
                .backgroundColor(Color.TRANSPARENT)
                .skinType(Tile.SkinType.CUSTOM)
                .graphic(new Label("Waiting for device"))
                .build();

        sensorNaText.setFill(Color.WHITE);
        IntegerProperty fontSize = new SimpleIntegerProperty(10);
        // The font size follows (width + height) / 50, cut to an integer by the IntegerProperty.
        // For example, a 320 by 220 tile gives 540 / 50 = 10.8, so the size is 10.
        fontSize.bind(_DeviceNotFromAlvotro.widthProperty().add(_DeviceNotFromAlvotro.heightProperty()).divide(50));
        sensorNaText.styleProperty().bind(Bindings.concat(" -fx-font-size: ", fontSize.asString(), ";"));
        waitingText.setFill(Color.WHITE);

        serialGrid = new GridPane();
        serialGrid.getStyleClass().add("io-box");
        serialLabel = new ResponsiveLabel(Color.WHITE);
        serialLabel.setPadding(new Insets(0, 0, 0, 5));
        // Row 0 holds the header label and row 1 the tile; eepromLabel gets no row here and is
        // added later by _checkDevice(int, boolean).
        serialGrid.add(serialLabel, 0, 0);
        serialGrid.add(_DeviceNotFromAlvotro,0,1);

        eepromLabel = new ResponsiveLabel(Color.WHITE);
        eepromLabel.setPadding(new Insets(0, 0, 0, 5));

        com.alvotro.drm_30.Security7.OfflineDocument._deviceCheck(eepromLabel);

        checkVLabel = new ResponsiveLabel(Color.WHITE);
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(checkVLabel);
        checkVLabel.setAlignment(Pos.CENTER);
        checkVLabel.setWrapText(true);

        // Unlike the other labels, this one is built without a color argument.
        _IDcheck= new ResponsiveLabel();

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
        
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(_DeviceNotFromAlvotro);

    }

    /**
     * Removes text as soon as any ResponsiveLabel is found in the given row; the column argument
     * is not read, and the matched node need not be text.
     */
    public void removeLabelFromRow(int row, int column, GridPane gridPane, ResponsiveLabel text) {
        ObservableList<Node> childrens = gridPane.getChildren();
        for (Node node : childrens) {
            if (node instanceof ResponsiveLabel && GridPane.getRowIndex(node) ==row) {
                gridPane.getChildren().remove(text);

                // Leaving the loop right after the removal avoids iterating further over the
                // children list it has just changed, which would throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Adding eepromLabel while it is already in the grid throws a duplicate-children error; it is
     * swallowed here, so a repeated show changes nothing.
     */
    public void _checkDevice(int pos, boolean visible) {
        try {
            if(visible) {
                serialGrid.add(eepromLabel, 0, pos);
            }
            else {
                // The arguments go in as row 0 and column pos. serialLabel sits in row 0, so the
                // row check matches and eepromLabel is removed whatever pos is.
                removeLabelFromRow(0, pos, serialGrid, eepromLabel);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Requires serialGrid to already sit inside a GridPane: with no parent the cast result is null
     * and the next line throws, and any other parent type throws ClassCastException.
     */
    public void _checkDevice(int cols) {
        GridPane gpp = (GridPane) serialGrid.getParent();
        ReadOnlyDoubleProperty wp = gpp.widthProperty();
        ReadOnlyDoubleProperty hp = gpp.heightProperty();

        serialLabel.makeBindings(wp, hp, cols);
        eepromLabel.makeBindings(wp, hp, cols);
        checkVLabel.makeBindings(wp, hp, cols);
        _IDcheck.makeBindings(wp,hp,cols);
        passCheckIdLabel.makeBindings(wp,hp,cols);
        idPassLabel.makeBindings(wp,hp,cols);
        passSerialOrMacLabel.makeBindings(wp,hp,cols);

        // Caps the header width at one column's share less 10. For example, a parent 900 wide with
        // 3 columns gives 900 / 3 - 10 = 290.
        serialLabel.maxWidthProperty().bind(wp.divide(cols).subtract(10));
    }

    /**
     * Each branch acts only on a state change, so repeated reports of the same state do nothing;
     * reconnecting hands _DeleteDevToDB to the subclass's _checkDevice(Scene).
     */
    public void _checkDevice(Boolean in) {
        if (in) {
            if (_DeviceNotFromAlvotro.getGraphic().equals(sensorNaText)) {
                _checkDevice(_DeleteDevToDB);
                com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object) "Connected");
            }
        } else  {
            if (!_DeviceNotFromAlvotro.getGraphic().equals(sensorNaText)) {
                _DeviceNotFromAlvotro.setGraphic(sensorNaText);
                com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object) "Disconnected");
            }
        }
    }

    /**
     * Marks the io as needing a change after parameters were applied from outside this tile.
     */
    public void _EnableDevice() {
        _CheckMAC.setHasToChange(true);
    }

    /**
     * Copies every value from the dialog's panel into this tile's parameters, then flags the io.
     * Any failure is shown as a modal error alert that blocks until it is closed.
     */
    public void _deviceCheck(PanelDialogController dlg) {
        try {
            ParameterUtils.applyGroupParameters(dlg.getPanelGP(), this.getParameters().getParams());
            _CheckMAC.setHasToChange(true);
        } catch (Exception e) {
            Alert successAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            successAlert.setHeaderText("Error2");
            successAlert.setTitle("Error2");
            successAlert.setContentText(e.getMessage());
            successAlert.showAndWait();
        }
    }

    /**
     * Same as _deviceCheck(PanelDialogController), but without flagging the io.
     */
    public void _CanWeUseIt(PanelDialogController dlg) {
        try {
            ParameterUtils.applyGroupParameters(dlg.getPanelGP(), this.getParameters().getParams());
        } catch (Exception e) {
            Alert successAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            successAlert.setHeaderText("Error3");
            successAlert.setTitle("Error3");
            successAlert.setContentText(e.getMessage());
            successAlert.showAndWait();
        }
    }

    /**
     * Applies only the parameter at index number, reading it from the given dialog's panel.
     */
    public void applyParameter(PanelDialogController dlg, int number) {
        try {
            ParameterUtils.applyGroupParameterAt(dlg.getPanelGP(), this.getParameters().getParams(), number);
        } catch (Exception e) {
            Alert successAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            successAlert.setHeaderText("Error1");
            successAlert.setTitle("Error1");
            successAlert.setContentText(e.getMessage());
            successAlert.showAndWait();
        }
    }
    
	/**
	 * Runs from the Settings menu item that addSerial creates.
	 */
	class SettingsHandler implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent event) {
			// the io still reports its N/A value, so no sensor is connected
			if(_CheckMAC.getNAString() != null && _CheckMAC.getValue() != null && _CheckMAC.getValue().equalsIgnoreCase(_CheckMAC.getNAString())) {
				// Stops before the dialog is built, so nothing is set up while no sensor is
				// connected.
				com.alvotro.drm_30.Security7.OfflineDocument.showError("Please connect the sensor first!");
				return;
			}
			// Set-all is switched on in the originals before the copy is taken.
			for(int i = 0; i<getParameters().getParams().size(); i++){
				getParameters().getParams().get(i).setEnableSetAll(true);
			}
			// The dialog is built from this copy; the values reach parameters only through the
			// apply methods, which read the dialog panel.
			ParametersGroup copyParamGoup = getParameters().copy();
			ParameterUtils.buildAccordion(_DisableDevice.getPanelGP(), copyParamGoup.getParams());
			IoTile.this._checkDevice(copyParamGoup);
			ParameterUtils.refreshGroupNodes(_DisableDevice.getPanelGP(), copyParamGoup.getParams());
			// Indexes the copy with the original list's size, so both lists must have the same
			// length.
			for(int i=0; i<getParameters().getParams().size(); i++) {
				copyParamGoup.getParams().get(i).setAddAllListener(new ParameterAddAllListener() {
						@Override
						public void onSetAll(int number) {

							try {
								// Every tile of the owner, this one included, takes the value at
								// index number from this tile's dialog, then runs its own flag and
								// _LicenseOK hooks. An exception stops the loop at that tile, but
								// refreshTiles still runs.
								for(int i=0; i<_EnableDevice.getTiles().size();i++) {
									_EnableDevice.getTiles().get(i).applyParameter(_DisableDevice, number);
									_EnableDevice.getTiles().get(i)._EnableDevice();
									_EnableDevice.getTiles().get(i)._LicenseOK();
								}
							} catch (Exception ex) {
								Logger.getLogger(IoTile.class.getName()).log(
										Level.SEVERE, null, ex);
							}
							_EnableDevice.refreshTiles();

						}
					}
				);

			}
			// Points the shared file chooser at the dialog's stage, so any chooser opened from the
			// dialog uses it as its window.
			MainApp.fileChooser.setWin(_DisableDevice.getStage());
			_DisableDevice.preview();

			editMode = true;

			_DisableDevice.showAndWait();
			editMode = false;
		}
	
	}

    /**
     * Needs setOwner to have been called first, because the dialog is built with _EnableDevice;
     * calls after the first return at once.
     */
    public void addSerial() {
        if (_DisableDevice != null) {
            return;
        }

        _DisableDevice = new PanelDialogController(_EnableDevice);
        _DisableDevice.setAlvotroTile(this);
        _DisableDevice.getStage().initOwner(MainApp.getMainWindowController().getStage());
        // Application-modal, so SettingsHandler's showAndWait blocks input to every other window
        // until the dialog closes.
        _DisableDevice.getStage().initModality(Modality.APPLICATION_MODAL);
        _DisableDevice.setStageTitle("IO settings");

        contextMenu = new ContextMenu();
        settingsItem = new MenuItem("Settings");
        settingsHandler = new SettingsHandler();

        settingsItem.setOnAction(settingsHandler);
        contextMenu.getItems().addAll(settingsItem);
        _DeviceNotFromAlvotro.setContextMenu(contextMenu);
    }

    /**
     * Adds the consuming filter, so context-menu requests on the tile are swallowed before the
     * Settings menu can open; _UnlockDevice removes it again.
     */
    public void _recordedSerial() {
        _DeviceNotFromAlvotro.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, consumeContextMenu);
    }

    public void _UnlockDevice() {
        _DeviceNotFromAlvotro.removeEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, consumeContextMenu);
    }

    /**
     * Copies the SOFTWARE_DESCRIPTION parameter's text into the io's software description.
     */
    public void _Unlock() {
        _CheckMAC.setDescription_SW(ParameterUtils.findValue(this.getParameters().getParams(), Setting.SOFTWARE_DESCRIPTION.toString()).toString());
    }

    public void setShown(boolean save) {
        serialLabel.setText(_CheckMAC.getDescription_HW_SW());
    }

    /**
     * Replaces the io's software text inside its combined description with the parameter's current
     * text. For example, "HW1 SW-old" with software "SW-old" and parameter "SW-new" shows "HW1
     * SW-new".
     */
    public void _MACnotOK() {
        serialLabel.setText(_CheckMAC.getDescription_HW_SW().replace(_CheckMAC.getDescription_SW(),ParameterUtils.findValue(this.getParameters().getParams(), Setting.SOFTWARE_DESCRIPTION.toString()).toString()));
    }
}
