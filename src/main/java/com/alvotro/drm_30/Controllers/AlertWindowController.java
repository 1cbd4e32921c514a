/*
 * A modal, undecorated dialog owned by the main window. It shows progress while a device's
 * configuration is read or written, or while its connection is tested. show stores the device,
 * target grids and mode, binds the status label to the device's info status, marks the read or
 * write task as MUST_PROCEED and then blocks until the window closes. hide then copies any read
 * values into the grids and closes. The read flag chosen in show decides whether getTaskState and
 * setTaskState use the read or the write status. The cancel button works with the running task
 * through that shared state.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.TaskStates;
import com.alvotro.drm_30.Enums.read_write_mode;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

/**
 * Alert Controller
 */
public class AlertWindowController extends Controller {
    @FXML
    Label title;
    @FXML
    Label status;
    @FXML
    Label testStatus;
    @FXML
    Label testError;
    @FXML
    Label testRetry;
    @FXML
    AnchorPane ap;
    @FXML
    Button cancelBtn;
    
    Device dev;
    boolean read;
    ArrayList<GridPane> panelsGP;
    GridPane paneGP;
    GridPane singleGP;
    ArrayList<Parameter> params;
    read_write_mode mode;

    /**
     * Owner, modality and style must be set before the stage is first shown, so they are set once
     * here. The main window controller must already exist when this dialog is built.
     */
    public AlertWindowController() {
        getStage().initOwner(MainApp.getMainWindowController().getStage());
        getStage().initModality(Modality.APPLICATION_MODAL);
        getStage().initStyle(StageStyle.UNDECORATED);
    }

    /**
     * Getters
     */
    public Label getStatus() {
        return status;
    }

    /**
     * Setters
     */
    public void setStatus(Label status) {
        this.status = status;
    }
    
    /**
     * panelsGP is used only when reading in mode all; singleGP and params are used only when
     * reading in any other mode. The status label stays bound to the device until cancel unbinds
     * it.
     */
    public void show(Device dev, String title, ArrayList<GridPane> panelsGP, GridPane singleGP, ArrayList<Parameter> params, boolean read, read_write_mode mode){
        this.dev = dev;
        this.read = read;
        this.panelsGP = panelsGP;
        this.singleGP = singleGP;
        this.params = params;
        this.mode = mode;
        getStage().setTitle(title);
        this.title.setText(title);
        
        /*add status data*/
        status.setVisible(true);
        status.textProperty().bind(dev.getInfoStatus());
        
        /*Reset test parameters*/
        testRetry.setVisible(false);
        testError.setVisible(false);
        testStatus.setVisible(false);
        
        // MUST_PROCEED on the chosen direction is the signal for the device's task to start. The
        // cancel handler later reads the same status through getTaskState.
        if(read){dev.setReadConfStatus(TaskStates.MUST_PROCEED);}
        else{dev.setWriteConfStatus(TaskStates.MUST_PROCEED);}
        cancelBtn.setText("Cancel");
        cancelBtn.setOnAction(event -> {
            status.textProperty().unbind();
            status.setText("Canceling, please wait...");
            // While the task is WORKING, cancel sets CANCELED and polls every 100 ms until the
            // task reports READY, leaving the window open. If no task is working, the state is
            // reset to READY and the window closes at once.
            if(getTaskState() == TaskStates.WORKING){
                setTaskState(TaskStates.CANCELED);
                /*wait until the running task acknowledges the cancel*/
                do{try{Thread.sleep(100);}catch (InterruptedException ex) {}}while(getTaskState() != TaskStates.READY);
            }else{
                setTaskState(TaskStates.READY);
                getStage().close();
            }
        });
        showAndWait();
    }
    
    /**
     * Only a read updates the grids. In mode all, parameter group i of the device fills
     * panelsGP.get(i), so panelsGP needs at least as many grids as the device has groups. In other
     * modes the single params list fills singleGP. After a write, the window just closes.
     */
    public void hide(){
        if(read){
            if(mode == read_write_mode.all){
                for(int i = 0; i < dev.getConfParameters().size(); i++){ParameterUtils.updateGridFromParams(dev.getConfParameters().get(i).getParams(), panelsGP.get(i));}
            }else{
                ParameterUtils.updateGridFromParams(params, singleGP);
            }
            
        }
        
        /*close window*/
        getStage().close();
    }
    
    /**
     * Picks the read or write status of the device according to the read flag last stored by show;
     * setTaskState below routes writes the same way.
     */
    private TaskStates getTaskState(){
        TaskStates res;
        if(read){res = dev.getReadConfStatus();}
        else{res = dev.getWriteConfStatus();}
        return res;
    }
    private void setTaskState(TaskStates state){
        if(read){dev.setReadConfStatus(state);}
        else{dev.setWriteConfStatus(state);}
    }
    
    /**
     * The update is posted to the JavaFX thread, so a worker thread may call this method. true
     * writes a found message into testStatus and false writes a not-found message into testError;
     * both use the device's Name connection setting.
     */
    public void showTestResult(boolean stat){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if(stat){
                    testStatus.setText(ParameterUtils.findValue(dev.getConnSettings(), "Name").toString() + " found!");
                }
                else{
                    testError.setText(ParameterUtils.findValue(dev.getConnSettings(), "Name").toString() + " not found, please check settings again!");
                }
            }
        });
    }
    
    /**
     * Test mode hides the status line and shows the retry count bound from the device. The title
     * is built from the IP and Port connection settings as "IP:Port".
     */
    public void showForTest(Device dev){
        /*control info for current device*/
        this.dev = dev;
        /*window title*/
        String title1 = "Testing connection for " + ParameterUtils.findValue(dev.getConnSettings(), "IP").toString() + ":" + ParameterUtils.findValue(dev.getConnSettings(), "Port").toString();
        getStage().setTitle(title1);
        
        /*label title*/
        title.setText(title1);
        
        /*add status data*/
        status.setVisible(false);
        
        /*cancel/close button*/
        cancelBtn.setText("Close");
        testStatus.setText("");
        testRetry.textProperty().bind(dev.getRetryStatus());
        testError.setText("");
        // Close only sets the device's disconnect flag and closes the window. It does not wait for
        // the running test to stop.
        cancelBtn.setOnAction(event -> {
            dev.setDisconnect(true);
            testStatus.setText("Canceling, please wait...");
            getStage().close();
        });
        
        showAndWait();
    }
    
    
}
