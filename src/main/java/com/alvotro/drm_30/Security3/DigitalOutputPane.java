package com.alvotro.drm_30.Security3;

import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DioTypes.DioControlType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.InputOutput.io;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * The Class DigitalOutputPane.
 */
public class DigitalOutputPane extends IoGroupPane{

	/* (non-Javadoc)
	 * @see com.alvotro.drm_30.Security3.Device#createTile(com.alvotro.drm_30.InputOutput.io)
	 */
	@Override
	public com.alvotro.drm_30.Security1.IoTile createTile( io in_io ) {

		// Make it DIgital output
		return new com.alvotro.drm_30.Security1.DigitalTile(this , in_io, IoType.DigitalOutput );
	} 

	/** Function buildContent().
	 * Adds the ALL ON, ALL OFF and Set ALL buttons below the tiles.
	 */
	@Override
	void buildContent() {
		//get the ports
		ArrayList<io>  ioList =this.group.getIo();
		
		/********************************************** Create Button SET ALL **********************************************/				
		Button setAllButton = new Button ("Set ALL");		
		setAllButton.setMaxWidth(Double.MAX_VALUE);
		setAllButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				if (device.getConnectionStatus() != ConnectionStates.CONNECTED)return;
				//Write ALL output..
				for (int i = 0; i < tiles.size(); i++){
					com.alvotro.drm_30.Security1.DigitalTile box = (com.alvotro.drm_30.Security1.DigitalTile ) tiles.get(i);
					
					//Just ADD io state to the IO GROUP....there is already a state but HasToSEt should mean that it has to be set.. 
					//This is for Buttons checkBoxes... OK Here is the difference...
					
					if (box.getControlType()== DioControlType.CheckBox  ){

						if (box.getCheckBox().isActive() ) ioList.get(i).setState("1", device.isAutoRefresh() );
						else ioList.get(i).setState("0", device.isAutoRefresh() );
										
					}else
						//The others keep their current state
						ioList.get(i).setState( ioList.get(i).getState(), device.isAutoRefresh() );

				}
				//Create a Virtual state for the setAll
				device.getIoPorts().get(IoType.DigitalOutput).setRequestForWriteAll(RequestType.manual);

			} });

		Image imgSet = new Image("/img/app_icons/set.png");
		setAllButton.setGraphic(new ImageView( imgSet ));
		
		
		/********************************************** Create Button ALL ON **********************************************/			
		Button onButton = new Button ("ALL ON");		
		onButton.setMaxWidth(Double.MAX_VALUE);
		onButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				if (device.getConnectionStatus() != ConnectionStates.CONNECTED)return;
				
				/** 
				 * Here we shall just set the button to ALL 1
				 */				
				//Create a Virtual state for the setAll
				device.getIoPorts().get(IoType.DigitalOutput).setRequestForWriteAll(RequestType.manual);

				for (int i = 0; i < device.getIoPorts().get(IoType.DigitalOutput).getIo().size() ;i++)
					device.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).setState("1" , device.isAutoRefresh()  );
			

			} });
		//Create the image
		Image imgAllON = new Image("/img/app_icons/allon.png");
		onButton.setGraphic(new ImageView( imgAllON ));
		
		/********************************************** Create Button ALL OFF **********************************************/			
		Button offButton = new Button ("ALL OFF");		
		offButton.setMaxWidth(Double.MAX_VALUE);
		offButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				if (device.getConnectionStatus() != ConnectionStates.CONNECTED)return;
				/** 
				 * Here we shall just set the button to ALL 0
				 */				
				//Create a Virtual state for the setAll
				device.getIoPorts().get(IoType.DigitalOutput).setRequestForWriteAll(RequestType.manual);

				for (int i = 0; i < device.getIoPorts().get(IoType.DigitalOutput).getIo().size() ;i++)
					device.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).setState("0" , device.isAutoRefresh()  );
			

			} });
		
		//Create the image
		Image imgAllOFF= new Image("/img/app_icons/alloff.png" );
		offButton.setGraphic(new ImageView( imgAllOFF ));
		
		/** BUILD BUTTON CONTENT **/
		GridPane buttonGrid=  new GridPane();
		buttonGrid.addRow(0, onButton  , offButton , setAllButton) ;
		
		this.deviceGrid.add(buttonGrid, 0,ioList.size() , columns, 1 );
	 	
		GridPane.setHgrow(onButton, Priority.ALWAYS);
		GridPane.setVgrow(onButton , Priority.ALWAYS);
		
		GridPane.setHgrow(offButton, Priority.ALWAYS);		
		GridPane.setVgrow(offButton , Priority.ALWAYS);
		
		GridPane.setHgrow(setAllButton, Priority.ALWAYS);		
		GridPane.setVgrow(setAllButton , Priority.ALWAYS);



		//Standard Parameters
		buttonGrid.setHgap(5);
		buttonGrid.setVgap(5);
		buttonGrid.setPadding(new Insets(5,5,5,5));

	}
}
