package com.alvotro.drm_30.Security3;

import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;

import java.util.ArrayList;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

public abstract class IoGroupPane extends Pane{


	/** The device. */
	com.alvotro.drm_30.Device.Device device ;

	/** The device grid. */
	GridPane deviceGrid = new GridPane();

	/** The tiles. */
	ArrayList<com.alvotro.drm_30.Security1.IoTile> tiles ;

	/** The columns. */
	int columns; 

	/** The group. */
	ioGroup group;

	/**
	 * Gets the columns.
	 *
	 * @return the columns
	 */
	public int getColumns() {
		return columns;
	}

	/**
	 * Sets the columns.
	 *
	 * @param columns the new columns
	 */
	public void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * Checks if is license ok.
	 *
	 * @return true, if is license ok
	 */
	public boolean isLicenseOk() {
		return licenseOk;
	}

	/**
	 * Sets the license ok.
	 *
	 * @param licenseOk the new license ok
	 */
	public void setActive(boolean licenseOk) {
		this.licenseOk = licenseOk;
	}

	/** The license ok. */
	private boolean licenseOk ;

	/**
	 * Gets the io group.
	 *
	 * @return the io group
	 */
	public ioGroup getIoGroup() {
		return group;
	}

	/**
	 * Sets the io group.
	 *
	 * @param ioGroup new ioGroup
	 */
	public void setIoGroup(ioGroup ioGroup) {
		this.group = ioGroup;
	}

	/**
	 * Gets the type of the io group shown.
	 *
	 * @return the io type
	 */
	public IoType getType() {
		return group.getType();
	}

	/**
	 * Gets the tiles.
	 *
	 * @return the tiles
	 */
	public ArrayList<com.alvotro.drm_30.Security1.IoTile> getTiles() {
		return tiles;
	}

	/**
	 * Sets the tiles.
	 *
	 * @param alvotroTiles the new tiles
	 */
	public void setTiles(ArrayList<com.alvotro.drm_30.Security1.IoTile> alvotroTiles) {
		this.tiles = alvotroTiles;
	}

	/**
	 * Builds the content.
	 */
	abstract void buildContent();

	/**
	 * Creates the tile.
	 *
	 * @param in_io the in io
	 * @return the tile offline
	 */
	public abstract com.alvotro.drm_30.Security1.IoTile createTile( io in_io );

	/**
	 * Refresh tiles.
	 */
	public void refreshTiles(){

		ioGroup curr_io_group =  this.device.getIoPorts().get(this.group.getType());
		try{
			curr_io_group.setRequestForReadAll(true);

			for ( int i = 0  ; i <  tiles.size(); i++){
				io curr_io = this.device.getIoPorts().get(this.group.getType()).getIo().get(i);
				String value = this.group.getIo().get(i).getValue();

				//ONlY for the AnalogInputTile
				boolean mustRecreate = false;
				try{
					com.alvotro.drm_30.Security1.AnalogInputTile box = (com.alvotro.drm_30.Security1.AnalogInputTile) tiles.get(i) ;
					mustRecreate =  box._checkDevice();			
				}catch(Exception e){}


				//	Recreate if must RECREATE or if HAS TO CHANGE
				if (curr_io.isHasToChange()  || mustRecreate ) {			
					com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object) "Updating...");
					com.alvotro.drm_30.Security1.IoTile newTile = tiles.get(i)._checkDevice(MainApp.getMainWindowController().getScene());
					deviceGrid.getChildren().set(i,newTile.getPane()) ;
					tiles.set(i, newTile);
					curr_io.setHasToChange(false);
				}

				tiles.get(i).setShown(true);
				if (value != null){										
					if (  curr_io.getNAString() != null &&  value.equalsIgnoreCase( curr_io.getNAString()) ){
						tiles.get(i)._checkDevice(false);
					}else{
						tiles.get(i)._checkDevice(true);  
						tiles.get(i)._LicenseOK();												
					}
					//Only if device = has to refresh the correct tile again
					if (tiles.get(i).isEditMode()) tiles.get(i)._DeviceNotFromAlvotro().refreshPreviewTile();
				}				
			}
		}catch(Exception e){
			e.printStackTrace();			
		}

	}


	/**
	 * Layout tiles.
	 */
	public void layoutTiles(){

		ArrayList<io> in_io = group.getIo();


		columns = 1; //By default it is 1

		if (group.getType() == IoType.AnalogInput){
			columns = Integer.parseInt( ParameterUtils.findValue(device.getHiddenSettings(), "aiCOL").toString() ) ;	

		}else if (group.getType() == IoType.AnalogOutput){
			columns = Integer.parseInt( ParameterUtils.findValue(device.getHiddenSettings(), "aoCOL").toString() ) ;	

		}else if (group.getType() == IoType.DigitalInput){
			columns = Integer.parseInt( ParameterUtils.findValue(device.getHiddenSettings(), "diCOL").toString() ) ;	

		}else if (group.getType() == IoType.DigitalOutput){
			columns = Integer.parseInt( ParameterUtils.findValue(device.getHiddenSettings(), "doCOL").toString() ) ;	

		}else if (group.getType() == IoType.GarrageDoor){
			columns = Integer.parseInt( ParameterUtils.findValue(device.getHiddenSettings(), "gdCOL").toString() ) ;	

		}else if (group.getType() == IoType.TemperatureInput){
			columns = Integer.parseInt( ParameterUtils.findValue(device.getHiddenSettings(), "tiCOL").toString() ) ;	

		}

		//Construct Tiles
		tiles = new ArrayList<com.alvotro.drm_30.Security1.IoTile>();

		for (int i = 0 ; i < in_io.size(); i+=(columns - 1), i++){

			for (int j = 0; j < (columns) && i + j < in_io.size(); j++){
				//Create Tiles
				com.alvotro.drm_30.Security1.IoTile tile =	createTile (in_io.get(i+j));
				tile._checkDevice( MainApp.getMainWindowController().getScene());

				tile.addSerial();
				tile.setOwner(this);

				tiles.add(tile); 
				GridPane.setVgrow( tile.getPane(), Priority.ALWAYS);
				GridPane.setHalignment(tile.getPane(),HPos.CENTER );
				GridPane.setValignment(tile.getPane(), VPos.CENTER);

				//Add the tile to the Grid Pane
				deviceGrid.add(tile.getPane(), j, i);

				//Add the labels
				tile.getLabel().setText(in_io.get(i+j).getDescription_HW_SW());

				tile._checkDevice(columns);
			}
		}

		//Add the  clumns for similar width of the tiles 
		for (int i = 0 ; i < columns ; i ++){
			ColumnConstraints cc = new ColumnConstraints();
			cc.setPercentWidth(100/columns);
			deviceGrid.getColumnConstraints().add(cc);  
		}

		//Create the content
		buildContent();
	}

	/**
	 * Instantiates a new device.
	 */
	public IoGroupPane (){

		deviceGrid.getStyleClass().add("mon-pane");
	}


	/**
	 * Needs refresh.
	 *
	 * @return true, if successful
	 */
	public boolean needsRefresh(){

		for (int i= 0 ; i <  group.getIo().size();i++){

			io curr_io = group.getIo().get(i);
			if (curr_io.isMustRefresh()) return true;
		}
		return false;
	}


	/**
	 * Clear refresh.
	 */
	public void clearRefresh(){

		for (int i= 0 ; i <  group.getIo().size();i++){
			io curr_io = group.getIo().get(i);
			curr_io.setMustRefresh(false);
		}
	}


	//Getters and Setters
	/**
	 * Gets the device.
	 *
	 * @return the device
	 */
	public com.alvotro.drm_30.Device.Device getDevice() {
		return device;
	}



	/**
	 * Sets the device.
	 *
	 * @param dev the new device
	 */
	public void setDevice(com.alvotro.drm_30.Device.Device dev) {
		this.device = dev;
	}




	/**
	 * Gets the grid pane.
	 *
	 * @return the grid pane
	 */
	public GridPane    getDeviceGrid() {
		return this.deviceGrid;
	}



}
