package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Wraps a FileChooser so each dialog opens in the directory of the last chosen file and stores
 * that directory in the "LastFile" session parameter.
 */
public class AlvotroFileChooser {
    //==============================================================================
    //Fields
    FileChooser fc = new FileChooser();
    File file;
    Window win;

    public FileChooser getFc() {
        return fc;
    }

    public void setFc(FileChooser fc) {
        this.fc = fc;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    //==============================================================================
    //Constructor
    public AlvotroFileChooser() {
        try{
            // Any exception while reading "LastFile" is ignored and the chooser keeps the platform
            // default directory.
            fc.setInitialDirectory(new File(ParameterUtils.findValue(MainApp.sessionParameters,"LastFile").toString()));
        }catch (Exception e){
        }

    }
    //----------------------------------------------------------------
    //Properties
    public Window getWin() {
        return win;
    }

    public void setWin(Window win) {
        this.win = win;
    }

    //==============================================================================
    //Methods

    /**
     * 1. set initial directory
     * 2. show open dialog
     * 3. validate if != null
     * 4. save last directory
     * 5. return file
     * @param wt as window
     * @return file
     */
    public File showOpenDialog(Window wt){
        //step1
        if(file != null) {
            try {
                // getParent() is null for a path with no parent, and new File(null) throws; the
                // catch keeps the previous initial directory.
                fc.setInitialDirectory(new File(file.getParent()));
            }catch (Exception e){
            }

        }
        //step2
        if(wt == null){
            // With no window passed the stored owner is used; a null owner is allowed and shows an
            // unowned dialog.
            file = fc.showOpenDialog(win);
        }else{
            // A cancelled dialog returns null and overwrites the remembered file, but the chooser
            // keeps its last initial directory.
            file = fc.showOpenDialog(wt);
        }

        //step3
        if(file != null){
            //step4
            ParameterUtils.findParameter(MainApp.sessionParameters,"LastFile").setValue(file.getParent());
        }

        //step5
        return file;
    }

    /**
     * 1. set initial directory
     * 2. show save dialog
     * 3. validate if != null
     * 4. save last directory
     * 5. return file
     * @param  wt as window
     * @return file
     */
    public File showSaveDialog(Window wt){
        //step1
        if(file != null) {
            try {
                fc.setInitialDirectory(new File(file.getParent()));
            }catch (Exception e){
            }

        }
        //step2
        if(wt == null){
            // Same owner fallback as showOpenDialog; a null result (cancel) leaves "LastFile"
            // unchanged.
            file = fc.showSaveDialog(win);
        }else{
            file = fc.showSaveDialog(wt);
        }


        //step3
        if(file != null){
            //step4
            ParameterUtils.findParameter(MainApp.sessionParameters,"LastFile").setValue(file.getParent());
        }

        //step5
        return file;
    }

}
