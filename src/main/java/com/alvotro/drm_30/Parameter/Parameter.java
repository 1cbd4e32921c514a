/*
 * Holds one configurable setting: a type, a string value kept in a JavaFX property, and optional
 * validation rules (regex, min/max range, divisor, date pattern). addToGrid builds a control that
 * matches the type and places it in a GridPane row. populateNode, refreshNode, setNodeEnabled and
 * readNode later push the stored value into that node, re-fire its selection, enable or disable
 * it, or pull its state back into the value, so each casts the node to the shape the matching
 * create method built. The inner listener classes check edits or convert them to strings and write
 * them into a Parameter's value. Table-type parameters hold rows of child Parameters, and each
 * child is rendered and edited in its own cell. Most setters return this so that definitions can
 * be chained.
 */
package com.alvotro.drm_30.Parameter;

import com.dalsemi.onewire.container.OneWireContainer;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.AppConstants;
import com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200;
import com.alvotro.libs.alvotroHID.Enums.Libraries;
import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;
import com.google.gson.Gson;

import eu.hansolo.tilesfx.Tile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import jssc.SerialPortList;

import org.apache.commons.io.FileUtils;

/**
 * Implements Serializable, but copy() does its duplication through Gson, not through Java
 * serialization.
 */
public class Parameter implements Serializable {
    String TAG;  
    String hint;
    String label;
    /**
     * Every type stores its value as a string here: booleans as "true"/"false" (or "1" on input),
     * bitmasks as a decimal integer, and list types as the matching entry of availableValues or
     * the chosen item text. The property stays null until setValue is called.
     */
    SimpleStringProperty value = new SimpleStringProperty();
    ParameterType type;
    String command;
    String regex;
    /**
     * Grid row that addToGrid placed this parameter on; the "Set all" button reports this row to
     * addAllListener.
     */
    int row;
    String  modbusStartAddress;
    String  modbusLength;
    /**
     * Each inner list is one table row, and element k is rendered in column k. Every row therefore
     * needs at least tableColumnNames.size() entries.
     */
    ArrayList<ArrayList<Parameter>> tableData;
    /**
     * The range check runs only when both bounds are set. Both are parsed as floats on every
     * check, and the bounds are inclusive.
     */
    String min,max;    
    String errorMessage;
    /**
     * Integer divisor that the value must divide into exactly. With divide "5", the value "15"
     * passes and "17" fails.
     */
    String divide;
    
    /**
     * One table column is created per entry, and the names become the column headers.
     */
    ArrayList<String> tableColumnNames = new ArrayList<String>();
    
    /**
     * Items displayed in combo boxes. When availableValues is set, index i here pairs with index i
     * there: with options {"Off","On"} and values {"0","1"}, choosing "On" stores "1".
     */
    Object [] availableOptions;
    /**
     * Stored values parallel to availableOptions. When this is null, the displayed item text
     * itself is matched and stored. When set, it needs at least as many entries as there are
     * options.
     */
    Object []availableValues;
    
    /**
     * Number of checkboxes in a bitmask node; bitsNames must hold at least this many labels, one
     * per bit index.
     */
    int bitsCount;
    String [] bitsNames;
    
    ArrayList<Parameter> extractRow;
    String commandDelimiter;
    String commandArray;
    String commandIndex;
    String commandIndexOffset, commandIndexMultiply;
    String skipCommandOffset;
    
    ParameterListener paramListener;
    ParameterAddAllListener addAllListener;
    
    String group;
    
    /**
     * When true, addToGrid adds a "Set all" button in column 3 that calls addAllListener with this
     * row.
     */
    boolean enableSetAll;  
    
    boolean read,write;  
      
    /**
     * Builds a new Parameter by serializing this one to JSON with the shared MainApp builder and
     * parsing it back. The copy carries whatever fields that builder serializes and does not share
     * those objects with the original.
     */
    public Parameter copy() {
        Gson gson = MainApp.gsonBuilder.create();
        String json = gson.toJson(this, Parameter.class);
        return gson.fromJson(json, Parameter.class);
    }

    public String getDivide() {
        return divide;
    }

    public Parameter setDivide(String divide) {
        this.divide = divide;
        return this;
    }
    
    public boolean isRequestForWrite() {
        return write;
    }

    public Parameter setRequestForWrite(boolean write) {
        this.write = write;
        return this;
    }

    public boolean isRequestForRead() {
        return read;
    }

    public Parameter setRequestForRead(boolean read) {
        this.read = read;
        return this;
    }

    public String getSkipCommandOffset() {
        return skipCommandOffset;
    }

    public Parameter setSkipCommandOffset(String skipCommandOffset) {
        this.skipCommandOffset = skipCommandOffset;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public Parameter _CanWeUseIt(String group) {
        this.group = group;
        return this;
    }

    public boolean isEnableSetAll() {
        return enableSetAll;
    }

    /**
     * Unlike the other setters, this one returns void and cannot be chained.
     */
    public void setEnableSetAll(boolean enableSetAll) {
        this.enableSetAll = enableSetAll;
    }
    
    public ParameterAddAllListener getAddAllListener() {
        return addAllListener;
    }
    
    public Parameter setAddAllListener(ParameterAddAllListener addAllListener) {
        this.addAllListener = addAllListener;
        return this;
    }

    public ParameterListener getParamListener() {
        return paramListener;
    }

    public Parameter setParamListener(ParameterListener listener) {
        this.paramListener = listener;
        return this;
    }
   
    public String getCommandIndexMultiply() {
        return commandIndexMultiply;
    }
   
    public Parameter setCommandIndexMultiply(String commandIndexMultiply) {
        this.commandIndexMultiply = commandIndexMultiply;
        return this;
    }
    
    public String getCommandIndexOffset() {
        return commandIndexOffset;
    }
   
    public Parameter setCommandIndexOffset(String commandIndexOffset) {
        this.commandIndexOffset = commandIndexOffset;
        return this;
    }
    
    public String getRegex() {
        return regex;
    }
   
    public Parameter setRegex(String regex) {
        this.regex = regex;
        return this;
    }

    public String getMin() {
        return min;
    }

    public Parameter setMin(String min) {
        this.min = min;
        return this;
    }

    public String getMax() {
        return max;
    }

    public Parameter setMax(String max) {
        this.max = max;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Parameter setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
    
    public String getCommandDelimiter() {
        return commandDelimiter;
    }
   
    public Parameter setCommandDelimiter(String commandDelimiter) {
        this.commandDelimiter = commandDelimiter;
        return this;
    }
    
    public String getCommandArray() {
        return commandArray;
    }
   
    public Parameter setCommandArray(String commandArray) {
        this.commandArray = commandArray;
        return this;
    }

    public String getCommandIndex() {
        return commandIndex;
    }
   
    public Parameter setCommandIndex(String commandIndex) {
        this.commandIndex = commandIndex;
        return this;
    }
    
    public ArrayList<Parameter> getExtractRow() {
        return extractRow;
    }
   
    public Parameter setExtractRow(ArrayList<Parameter> extractRow) {
        this.extractRow = extractRow;
        return this;
    }

    public String getModbusStartAddress() {
        return modbusStartAddress;
    }
   
    public Parameter setModbusStartAddress(String modbusStartAddress) {
        this.modbusStartAddress = modbusStartAddress;
        return this;
    }
    
    public String getModbusLength() {
        return modbusLength;
    }
   
    public Parameter setModbusLength(String modbusLength) {
        this.modbusLength = modbusLength;
        return this;
    }
    
    /**
     * Package-private access to the live property, so code in this package can bind to or observe
     * value directly.
     */
    SimpleStringProperty valueProperty()
    {
        return value;
    }
    
    public String[] getBitsNames() {
        return bitsNames;
    }
   
    public Parameter setBitsNames(String[] bitsNames) {
        this.bitsNames = bitsNames;
        return this;
    }

    public Object[] getAvailableOptions() {
        return availableOptions;
    }
   
    public Parameter setAvailableOptions(Object []availableOptions) {
        this.availableOptions = availableOptions;
        return this;
    }

    public Object[] getAvailableValues() {
        return availableValues;
    }
   
    public Parameter setAvailableValues(Object []availableValues) {
        this.availableValues = availableValues;
        return this;
    }
    
    public int getBitsCount() {
        return bitsCount;
    }
   
    public Parameter setBitsCount(int bitsCount) {
        this.bitsCount = bitsCount;
        return this;
    }
    
    /**
     * Only the type is set; every other field keeps its default until a chained setter fills it.
     */
    public Parameter(ParameterType inType) {
        type = inType;
    }
    
    /**
     * Serves as both the focus listener and the key handler of one text field, so leaving or
     * entering the field, and pressing ENTER, all run validate. The stored value is passed as the
     * rollback value. With mustSave true (table cells) results go straight into param; with
     * mustSave false (standalone fields) the field text reaches the value only through readNode.
     */
    private class textFieldListener  implements ChangeListener<Boolean>, EventHandler<KeyEvent> {
        Parameter param;
        TextField tf;
        boolean mustSave;

        textFieldListener(Parameter in, TextField tf, boolean mustSave) {
            param = in;
            this.tf = tf;
            this.mustSave = mustSave;
        }
        
        /**
         * Modal alert built from the parameter's label and errorMessage. For example, label "Port"
         * with message "must be 1-65535" shows "Port must be 1-65535!". showAndWait blocks until
         * it is dismissed.
         */
        private void showError(){
             Alert messageAlert = new AlvotroAlert(Alert.AlertType.ERROR);
             messageAlert.setHeaderText("Error");
             messageAlert.setTitle("Error");                                               
             messageAlert.setContentText(param.getLabel()+" "+param.getErrorMessage()+"!");                                             
             messageAlert.showAndWait();   
        }
        
        /**
         * Runs the checks in a fixed order: regex, inclusive float range, integer divisibility,
         * then date pattern. On the first failure it shows the error, puts oldVal back into the
         * field, rewrites oldVal into param when mustSave is set, and returns. newVal is saved
         * only when every check passes and mustSave is true.
         */
        private void validate(String newVal,String oldVal,String regex) {
            if (regex != null) { 
                Pattern pattern = Pattern.compile(regex);
                // matches() requires the whole text to fit the pattern, not just a part of it, so
                // regex "\d+" rejects "12a".
                Matcher m = pattern.matcher(newVal);
                if (m.matches() == false) {    
                    showError();
                    // The regex branch maps a null rollback value to an empty string before
                    // restoring it into the field.
                    tf.setText(oldVal == null ? "" :oldVal);
                    if(mustSave) {
                        param.setValue(oldVal);
                    }
                    return;
                }
            }
            if(param.getMin()!= null && param.getMax()!=null) {
                try {
                    // Text that does not parse as a float goes to the catch below and counts as a
                    // failure. With min "0" and max "100", "100" passes and "100.5" or "abc" fail.
                    float fval = Float.parseFloat(newVal);
                    if(fval <Float.parseFloat(param.getMin()) || fval >Float.parseFloat(param.getMax())) {
                        showError();                   
                        tf.setText(oldVal);
                        if(mustSave) {
                            param.setValue(oldVal);
                        }                      
                        return;
                    }
                } catch (Exception e) { 
                        showError();                   
                    tf.setText(oldVal);
                        if(mustSave) {
                            param.setValue(oldVal);
                    }   
                    return ;
                }
            }
            if(param.getDivide()!= null) {
                try {
                    // Only whole integers are accepted here, so "2.5" fails to parse and is
                    // rejected even if it would divide evenly.
                    Integer ival = Integer.parseInt(newVal);
                    if(ival % Integer.parseInt(param.getDivide())!=0) {
                        showError();                   
                        tf.setText(oldVal);
                        if(mustSave) {
                            param.setValue(oldVal);
                        }   
                        return ;
                    }
                } catch (Exception e) { 
                        showError();                   
                    tf.setText(oldVal);
                        if(mustSave) {
                            param.setValue(oldVal);
                    }   
                    return ;
                }
            }
            // getType() here resolves to the enclosing Parameter that created this listener.
            if(getType()==ParameterType.param_date) {
                try {
                    // The text is used as a SimpleDateFormat pattern, not as a date. An illegal
                    // pattern letter makes the constructor throw IllegalArgumentException, which
                    // is reported as an error.
                    SimpleDateFormat format = new SimpleDateFormat(newVal);
                } catch (Exception e){
                        showError();                   
                    tf.setText(oldVal);
                        if(mustSave) {
                            param.setValue(oldVal);
                    }  
                    return ;
                }
            }       
            if(mustSave)
                param.setValue(newVal);               
        }
        
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {            
            // The focus property changes on both gaining and losing focus, so validation runs on
            // entry as well as exit. Nothing runs while the stored value is null. With mustSave
            // false the stored value is not changed here, so the rollback target stays the last
            // value set by setValue or readNode.
            if (param.getValue() != null) 
                validate(tf.getText(),param.getValue().toString(),param.getRegex());
        }

        @Override
        public void handle(KeyEvent event) {
              // Only ENTER triggers validation; other keys pass through untouched.
              if (event.getCode().equals(KeyCode.ENTER) && param.getValue() != null) {
                   validate(tf.getText(),param.getValue().toString(),param.getRegex());
              }      
        }
        
   }
    
    /**
     * Writes the checkbox state into param as "true" or "false" on every toggle. Table cells use
     * it, so each edit lands directly in the child Parameter.
     */
    private class cbListener implements ChangeListener<Boolean> {
        Parameter param;
        CheckBox cb;

        cbListener(Parameter in, CheckBox tf) {
            param = in;
            cb = tf;
        }       
        
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {            
            param.setValue(String.valueOf(newValue));
        }
   }
    
    /**
     * On any checkbox change, rebuilds the whole integer from scratch, starting at 0 and visiting
     * every box in index order, then stores it as a decimal string.
     */
    private class bitmaskLisneter implements ChangeListener<Boolean> {
        Parameter param;
        ArrayList<CheckBox> cbs;

        bitmaskLisneter(Parameter in, ArrayList<CheckBox> cbs) {
            param = in;
            this.cbs = cbs;
        }       
        
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) { 
            int val = 0;
            // Each box's index and its selected state (1 or 0) are folded into val by
            // OfflineDocument._checkDevice, so the result depends only on the current boxes, not
            // on the old value.
            for(int i = 0; i < cbs.size(); i++)  
                if(cbs.get(i).isSelected())
                    val = OfflineDocument._checkDevice(val, i, 1); 
                else
                    val = OfflineDocument._checkDevice(val, i, 0); 
            
            param.setValue(String.valueOf(val));
        }
   }
    
    /**
     * Maps the combo's selected index into availableValues and stores that entry, so the stored
     * value can differ from the displayed text.
     */
    private class comboListener implements ChangeListener<Object> {
        Parameter param;
        ComboBox combo;

        comboListener(Parameter in, ComboBox combo) {
            param = in;
            this.combo = combo;
        }       
        
        @Override
        public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) { 
            // Requires availableValues to be set and the selected index to be within it. A cleared
            // selection reports index -1.
            param.setValue(param.getAvailableValues()[combo.getSelectionModel().getSelectedIndex()].toString());
        }
   }  
    
    public ArrayList<ArrayList<Parameter>> getTableData() {
        return tableData;
    }
   
    public Parameter setTableData(ArrayList<ArrayList<Parameter>> tableData) {
        this.tableData = tableData;
        return this;
    }
    
    public String getHint() {
        return hint;
    }
   
    public Parameter _link5(String hint) {
        this.hint = hint;
        return this;
    }
    
    public String getLabel() {
        return label;
    }
   
    public Parameter _recordedMAC(String label) {
        this.label = label;
        return this;
    }
    
    public Object getValue() {
        return value.get();
    }
    
    public Parameter setValue(String value) {
        this.value.set(value);
        return this;
    }
    
    public String getTag() {
        return TAG;
    }
    
    public Parameter setTag(String TAG) {
        this.TAG = TAG;
        return this;
    }
    
    /**
     * Places the label in column 1, the control in column 2, and either a "Set all" button or an
     * empty label in column 3 of the given row. A non-null hint becomes a tooltip on the label,
     * with a hand cursor.
     */
    public void addToGrid(GridPane gp, int row) {
        this.row = row;
        Label ParamName = new Label(getLabel());
        gp.add(ParamName, 1, row);
        if(hint!=null) {
            ParamName.setTooltip(new Tooltip(hint));
            ParamName.setCursor(Cursor.HAND);
        }             
        Node node = null; 
        // Several types share one builder and differ only in their validation fields. For example,
        // string, ip, counter32 and int all get a plain text field.
        switch(type)
        {
            case param_string:
            case param_ip:
            case param_counter32:
            case param_int:  
                node = createTextFieldNode();
            break;             
            case param_image_file:  
               node = createImageFileNode();
            break;
            case param_date:  
               node = createDateFormatNode();
            break;  
            case param_table:
                node = createTableNode();
            break;  
            case param_boolean: 
                node = createCheckBoxNode();
            break;
            case param_di_value: 
            case param_aiti_value: 
            case param_ReadOnlyInt: 
            case param_readOnlyString:
                node = createLabelNode();    
            break;
            case param_FT232R:
                node = createFt232rNode();  
            break; 
            case param_Serial:
                node = createSerialPortNode();  
            break; 
            case param_FT245R:
                node = createFt245rNode();  
            break; 
            case param_MCP2200:
                node = createMcp2200Node();  
            break; 
            case param_coil_status: 
            case param_list:
                node = createComboNode();
            break;
            case param_pass:
                node = createPasswordNode();
            break;
            case param_bitmask: 
                node = createBitmaskNode();
            break; 
            case param_temp_ow: 
                node = createDeviceSelectNode();
            break; 
            case param_color:
                node = createColorNode();
            break;                  
            case param_separator:
                node = createSeparatorNode();
            break;                 
        }  
        // Marks the control in its properties map under key "1". The password and bitmask builders
        // also add a key "2" entry.
        node.getProperties().put("1","use");
        gp.add(node, 2, row);
        // Separators never get the button, even when enableSetAll is true. The handler passes the
        // row captured when the button was built, and does nothing when no addAllListener is set.
        if(enableSetAll && getType()!=ParameterType.param_separator){     
            Button btn = new Button("Set all");
            btn.setGraphic(new ImageView(MainApp.saveImage));
            OfflineDocument._deviceCheck(btn);
            gp.add(btn,3,row);
            btn.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    if(addAllListener!=null) 
                        addAllListener.onSetAll(row);
                }
            });               
        }
        else{
            // An empty label still fills column 3, so every row has a node in that column.
            Label lab = new Label("");
            gp.add(lab,3,row);            
        }
    }

    /**
     * Wraps loadImage, discards any IOException, and returns this so the call can sit in a setter
     * chain.
     */
    public Parameter loadImageSafely() {
        try {
            loadImage();
        } catch (IOException ex) {

        }
        return this;
    }
    
    /**
     * Resolves the value as a file name in AppConstants.ioImagesDir. If the file is missing, it
     * copies the classpath resource img/<value> there. If that resource is also absent, it copies
     * img/noimage.png and switches the value to "noimage.png". The ImageView is local, so the
     * lasting effects are the files written and the possible value change.
     */
    private void loadImage() throws IOException {
        ImageView iv = new ImageView();
        Image image = null;  
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();   
        if (getValue()!= null){
            // The first branch seeds the images directory from bundled resources, so later loads
            // find the file on disk and take the else branch.
            if(OfflineDocument.fileExists(AppConstants.ioImagesDir+System.getProperty("file.separator")+getValue().toString())==false){ 
                InputStream is = classloader.getResourceAsStream("img/" + getValue().toString());
                    if (is != null) {
                        File dest = new File(AppConstants.ioImagesDir + System.getProperty("file.separator") + getValue().toString());
                            FileUtils.copyInputStreamToFile(is, dest);
                            image = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") +getValue().toString()), 48.0, 48.0, true, false);
                    }else {
                    is = classloader.getResourceAsStream("img/" + "noimage.png");
                    if (is != null) {
                            File dest = new File(AppConstants.ioImagesDir + System.getProperty("file.separator")+ "noimage.png");
                            FileUtils.copyInputStreamToFile(is, dest);
                    }            
                    image = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator")+"noimage.png"), 48.0, 48.0, true, false);
                    // Rewrites the stored value so that later reads and combo matching use the
                    // placeholder name.
                    setValue("noimage.png");
                    }                   
            }
            else{         
                image = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator")+getValue().toString()),48.0,48.0,true,false);                                    
            }
            iv.setImage(image);
        }
    }
    
    /**
     * Builds a grid with: a read-only text field that opens a file chooser when clicked, an Upload
     * button that copies the chosen file into ioImagesDir, a combo listing that directory, and a
     * preview. readNode later stores the combo's selected item, not the text field. If any step
     * throws, the catch at the end returns the grid with only the pieces added so far.
     */
    private Node createImageFileNode() {
        GridPane in_gp = new GridPane();
        in_gp.setHgap(5);
        in_gp.setVgap(5);
        try {
            // Remembers the most recently chosen file. A cancelled dialog returns null and leaves
            // the field text unchanged.
            class SelectFileHandler implements EventHandler<MouseEvent> {

                File file;
                TextField tf;

                public SelectFileHandler(TextField tf) {
                    this.tf = tf;
                }

                public File getFile() {
                    return file;
                }

                @Override
                public void handle(MouseEvent event) {
                    // The file chooser is shared through MainApp, so its filters are cleared
                    // before the image filter is added, to drop filters left from other uses.
                    MainApp.fileChooser.getFc().getExtensionFilters().clear();
                    MainApp.fileChooser.getFc().getExtensionFilters().add(new FileChooser.ExtensionFilter("Image files", "*.bmp", "*.jpg", "*.png", "*.gif", "*.jpeg"));
                    file = MainApp.fileChooser.showOpenDialog(null);
                    if (file != null) {
                        tf.setText(file.getName());
                    }
                }
            }

            TextField tf = new TextField();
            tf.setEditable(false);
            tf.setPromptText("Click to select file...");
            in_gp.add(tf, 0, 0);
            Button uploadBtn = new Button("Upload");      
            in_gp.add(uploadBtn, 1, 0);
            ComboBox<String> combo = new ComboBox<>();
            in_gp.add(combo, 0, 1, 2, 1);
            ImageView iv = new ImageView();
            Image image = null;
            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            // Same resolution as loadImage: use the file on disk, else seed it from img/
            // resources, else fall back to noimage.png and rewrite the value.
            if (getValue() != null) {
                if (OfflineDocument.fileExists(AppConstants.ioImagesDir + System.getProperty("file.separator") + getValue().toString()) == false) {
                    InputStream is = classloader.getResourceAsStream("img/" + getValue().toString());
                    if (is != null) {
                        File dest = new File(AppConstants.ioImagesDir + System.getProperty("file.separator") + getValue().toString());
                        FileUtils.copyInputStreamToFile(is, dest);
                        image = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + getValue().toString()), 48.0, 48.0, true, false);
                    } else {
                        is = classloader.getResourceAsStream("img/" + "noimage.png");
                        if (is != null) {
                            File dest = new File(AppConstants.ioImagesDir + System.getProperty("file.separator") + "noimage.png");
                            FileUtils.copyInputStreamToFile(is, dest);
                        }
                        image = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + "noimage.png"), 48.0, 48.0, true, false);
                        setValue("noimage.png");
                    }
                } else {
                    image = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + getValue().toString()), 48.0, 48.0, true, false);
                }
                iv.setImage(image);
            }
            // The image is decoded at 48x48 with its aspect ratio kept, then shown inside a 50x50
            // fit box.
            iv.setFitHeight(50);
            iv.setFitWidth(50);
            in_gp.add(iv, 2, 0, 1, 2);
            File f = new File(AppConstants.ioImagesDir);
            ArrayList<String> files = null;
            if (f.exists() == true) {
                files = new ArrayList<>();
                // Fills files with entries for ioImagesDir through OfflineDocument._checkDevice;
                // the combo shows exactly that list.
                OfflineDocument._checkDevice(AppConstants.ioImagesDir, files);
                combo.setItems(FXCollections.observableArrayList(files));
            }
            // If the directory does not exist, files stays null and the loop throws into the empty
            // catch, leaving the combo empty with nothing selected. The match ignores case and
            // does not break, so the last matching entry is selected.
            try {
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).equalsIgnoreCase(getValue().toString())) {
                        combo.getSelectionModel().select(i);
                    }
                }
            } catch (Exception ee) {

            }
            SelectFileHandler ev = new SelectFileHandler(tf);
            tf.setOnMouseClicked(ev);

            // Creates the images directory on demand before copying. With no file chosen yet,
            // ev.getFile() is null and the resulting exception shows the "please select file
            // first" alert. FileUtils.copyFile replaces a file of the same name that is already
            // there.
            uploadBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    File f = new File(AppConstants.ioImagesDir);
                    if (f.exists() == false) {
                        OfflineDocument.ensureDirectory(AppConstants.ioImagesDir);//create directory if not exists
                    } 
                    try {
                        // Only the upload happens here; the uploaded file shows up in the combo
                        // when it is next opened, and it is not selected automatically.
                        File source = new File(ev.getFile().getAbsolutePath());
                        File dest = new File(AppConstants.ioImagesDir + System.getProperty("file.separator") + ev.getFile().getName());
                        FileUtils.copyFile(source, dest);
                    } catch (Exception e) {
                        Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                        errorAlert.setHeaderText("Error uploading file, please select file first!");
                        errorAlert.setTitle("Error");
                        errorAlert.setContentText(e.getMessage());
                        errorAlert.showAndWait();
                    }
                }
            });
            // The file list is rebuilt every time the drop-down opens, so uploads made since the
            // node was built appear.
            combo.setOnShowing(e -> {
                ArrayList<String> shownFiles = new ArrayList<>();
                OfflineDocument._checkDevice(AppConstants.ioImagesDir, shownFiles);
                combo.setItems(FXCollections.observableArrayList(shownFiles));
            });
            // Reloads the preview at 50x50 from the selected file name. Failures, such as a null
            // selection after the items are replaced, are ignored and the old preview stays.
            combo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                try {
                    Image image1 = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + combo.getSelectionModel().getSelectedItem()), 50.0, 50.0, true, false);
                    iv.setImage(image1);
                } catch (Exception ex) {

                }
            });
        } catch (Exception e1) {

        }
        return in_gp;
    }
    
   private Node createTextFieldNode(){
        TextField tf = new TextField();
        try {
            tf.setText(value.get());
            tf.setPromptText(getHint());
            // mustSave is false: validation only rolls back bad text, and the value is updated
            // only when readNode copies the field text.
            textFieldListener tflistener = new textFieldListener(this, tf,false);
            tf.setOnKeyPressed(tflistener);
            tf.focusedProperty().addListener(tflistener);
        } catch (Exception e) {
        }
        return tf;
   }
   
   /**
    * Holds a masked field and a plain field, each with its own validator; grid child 0 is
    * whichever one is currently shown. populateNode and readNode both read child 0, so they see
    * the visible field only.
    */
   private Node createPasswordNode(){
        GridPane WrapGP = new GridPane();
        WrapGP.setHgap(5);
        TextField tf_plain = new TextField();
        try {
            tf_plain.setText(value.get());
            tf_plain.setPromptText(getHint());
            textFieldListener tflistener = new textFieldListener(this, tf_plain,false);
            tf_plain.setOnKeyPressed(tflistener);
            tf_plain.focusedProperty().addListener(tflistener);
        } catch (Exception e) {
        }
        
       PasswordField tf_pass = new PasswordField();
       try {
            tf_pass.setText(value.get());
            tf_pass.setPromptText(getHint());
            textFieldListener tflistener = new textFieldListener(this,tf_pass,false);
            tf_pass.setOnKeyPressed(tflistener);
            tf_pass.focusedProperty().addListener(tflistener);
        } catch (Exception e) {
        }     
       
        // Toggling copies the text from the field being hidden into the one being shown before
        // swapping, so edits made in either mode carry over.
        ToggleButton seepw = new ToggleButton("Show");
        seepw.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (seepw.isSelected()) {
                    tf_plain.setText(tf_pass.getText());
                    WrapGP.getChildren().set(0, tf_plain);
                    OfflineDocument._deviceCheck(tf_plain);                    
                } else {
                    tf_pass.setText(tf_plain.getText());
                    WrapGP.getChildren().set(0, tf_pass);
                    OfflineDocument._deviceCheck(tf_pass);
                }
            }
        });
        // The masked field is shown first; the plain field stays outside the grid until "Show" is
        // selected.
        WrapGP.addRow(0, tf_pass, seepw);
        OfflineDocument._deviceCheck(tf_pass);
        WrapGP.getProperties().put("2","Password");
        return WrapGP;
   }
   
   /**
    * Builds a combo of connected one-wire containers, a text field holding the chosen id, and a
    * scan button. readNode reads the text field, so an id typed by hand is stored as well as one
    * picked from the list.
    */
   private Node createDeviceSelectNode(){
        GridPane gptemp = new GridPane();
        ComboBox<String> cb = new ComboBox<>();
        TextField tf = new TextField();
       Button scan = new Button("scan");
       scan.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                 // The button only sets a scan request flag on MainApp.oneWireManager; the list
                 // reflects any new devices the next time it is opened.
                 MainApp.oneWireManager.setScanRequested(true);
            }
        });
       
        // Rebuilds the entries on every opening, as "id - name" strings taken from the manager's
        // container map.
        cb.setOnShowing(e -> {
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < MainApp.oneWireManager.getOwContainers().size(); i++) {
                // Keys and values are paired by array index, which relies on the map's keySet and
                // values iterating in the same order, as standard Java maps do.
                String id = MainApp.oneWireManager.getOwContainers().keySet().toArray()[i].toString();
                String info = ((OneWireContainer) MainApp.oneWireManager.getOwContainers().values().toArray()[i]).getName();
                ids.add(id + " - " + info);
            }
            cb.getItems().setAll(FXCollections.observableArrayList(ids));
        });
        cb.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (cb.getSelectionModel().getSelectedIndex() >= 0) {
                // Keeps only the text before the first " - ", so an entry "ABC - name" puts "ABC"
                // in the text field.
                tf.setText(newValue.split(" - ")[0]);
            }
        });    
        try {tf.setText(value.get()); tf.setPromptText(getHint());} catch (Exception e) {}
        gptemp.add(cb, 0, 0);
        gptemp.add(tf, 0, 1); 
        gptemp.add(scan,0,2);
        OfflineDocument._deviceCheck(tf);
        OfflineDocument._deviceCheck(cb);
        OfflineDocument._deviceCheck(gptemp);
        OfflineDocument._deviceCheck(scan);
        return gptemp;
   }
   
   /**
    * The picker starts from Color.valueOf(value), which accepts web strings such as "#ff0000",
    * "red" or "0xff0000ff". This call sits outside any try, so a null or unparseable value throws
    * out of addToGrid.
    */
   private Node createColorNode(){
        GridPane in_gp = new GridPane();
        in_gp.setHgap(5);
        in_gp.setVgap(5);
        final ColorPicker cp = new ColorPicker();
        cp.setEditable(true);    
        cp.setValue(Color.valueOf(value.get()));
        in_gp.add(cp,0,0);
        final ComboBox<Color> combo = new ComboBox<>();
        combo.getItems().add(Tile.BLUE.brighter());
        combo.getItems().add(Tile.BLUE);
        combo.getItems().add(Tile.BLUE.darker());
        combo.getItems().add(Tile.DARK_BLUE.brighter());
        combo.getItems().add(Tile.DARK_BLUE);
        combo.getItems().add(Tile.DARK_BLUE.darker());
        combo.getItems().add(Tile.BACKGROUND);
        // A fully transparent preset: alpha is 0.
        combo.getItems().add(Color.rgb(0, 0, 0, 0));  
        in_gp.add(combo,1,0);
        // Choosing a preset only moves the picker. readNode later stores the picker's color
        // through Color.toString, which gives the "0xrrggbbaa" form, for example "0xff0000ff";
        // Color.valueOf parses that form back.
        combo.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Color>) (observable, oldValue, newValue) -> {
            cp.setValue(combo.getSelectionModel().getSelectedItem());
         });      
        return in_gp;
   }
   
   private Node createSeparatorNode(){        
        return new Separator(Orientation.HORIZONTAL);
   }

   private Node createCheckBoxNode(){
        CheckBox cb = new CheckBox();         
        try {
            // "true" in any case, or "1", starts the box checked. A null value throws into the
            // catch, which leaves the box unchecked and skips the listener below.
            cb.setSelected(value.get().toLowerCase().equalsIgnoreCase("true") || value.get().equalsIgnoreCase("1"));
            // Reports each change to paramListener as "true" or "false" but does not update value;
            // the stored value changes only through readNode.
            cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(paramListener!=null) 
                        if (newValue != null) {
                            paramListener.onValueChanged(newValue.toString());
                        }
                }
    });
        } catch (Exception e) {
        }
        return cb;
   }

   /**
    * Adds one checkbox per bit in grid column i, checked when OfflineDocument._checkDevice(value,
    * i) returns 1. If the value is missing or not an integer, the catch leaves that box unchecked.
    * Hints appear only on checked boxes. readNode later rebuilds the integer from these boxes, in
    * index order.
    */
   private Node createBitmaskNode(){
        final GridPane bit_gp = new GridPane();
        final ArrayList<CheckBox> cbs = new ArrayList<>();
        bitmaskLisneter cblistener = new bitmaskLisneter(this, cbs); 
        for (int i = 0; i < getBitsCount(); i++ ) {
            CheckBox cb = new CheckBox(getBitsNames()[i]);
            cbs.add(cb);
            try {
                if (OfflineDocument._checkDevice(Integer.parseInt(value.get()), i) == 1) {
                    cb.setSelected(true);
                    if (getHint() != null)
                         cb.setTooltip(new Tooltip(getHint()));
                }
            } catch (Exception e) {}
            bit_gp.add(cb, i, 0);
        }
        bit_gp.getProperties().put("2","BitMask");
        return bit_gp;
   }
   
   private Node createFt232rNode(){    
        ComboBox<String> combo = new ComboBox<>();
        combo.setOnShowing(e -> {
            List<FTDevice> FT_Devices = null;
            try {
                // The list is rebuilt on every opening from the serial numbers of devices
                // reporting this exact description. If enumeration throws, the list is left empty.
                FT_Devices = FTDevice.getDevicesByDescription("FT232R USB UART");
            } catch (FTD2XXException e1) {     
            }
            ArrayList<String> serialID = new ArrayList<>();
            if (FT_Devices != null) {
                for(int i = 0; i < FT_Devices.size(); i++){
                    serialID.add(FT_Devices.get(i).getDevSerialNumber());
                }
            }
            combo.getItems().setAll(FXCollections.observableArrayList(serialID));
        }); 
        // Shows the stored serial number even if that device is not currently in the list.
        if(value!=null)  
            combo.setValue(value.get());  
            return combo;
   } 
   
   private Node createSerialPortNode(){    
        ComboBox<String> combo = new ComboBox<>();
        combo.setOnShowing(e -> {
            List<String> list = new ArrayList<>();
            // Port names come from jssc each time the list opens. Each name is passed to
            // OfflineDocument._checkDevice before being added.
            String[] portNames = SerialPortList.getPortNames();
            for(int i = 0; i < portNames.length; i++){
                OfflineDocument._checkDevice((Object)portNames[i]);
                list.add(portNames[i]);
            }
            combo.getItems().setAll(FXCollections.observableArrayList(list));
        }); 
        if(value!=null)  
            combo.setValue(value.get());  
            return combo;
   } 
   
   private Node createFt245rNode(){    
        ComboBox<String> combo = new ComboBox<>();
        combo.setOnShowing(e -> {
            List<FTDevice> FT_Devices = null;
            try {
                FT_Devices = FTDevice.getDevicesByDescription("FT245R USB FIFO");
            } catch (FTD2XXException e1) {     
            }
            ArrayList<String> serialID = new ArrayList<>();
            if (FT_Devices != null) {
                for(int i = 0; i < FT_Devices.size(); i++){
                    serialID.add(FT_Devices.get(i).getDevSerialNumber());
                }
            }
            combo.getItems().setAll(FXCollections.observableArrayList(serialID));
        }); 
        if(value!=null)  
            combo.setValue(value.get());  
            return combo;
   } 
   
   private Node createMcp2200Node(){
       ComboBox<String> combo = new ComboBox<>();
        combo.setOnShowing(e -> { 
            // The HID library is picked from the "hid_lib" entry in MainApp.appSettings. Its text
            // must equal a Libraries constant name, or valueOf throws IllegalArgumentException.
            Libraries lib = Libraries.valueOf(ParameterUtils.findValue(MainApp.appSettings,"hid_lib").toString());             
            // A device handle is opened just to enumerate serial numbers and is closed once the
            // combo has been filled.
            hidDevMCP2200 dev = new hidDevMCP2200(lib,1000);      
            List<String> hid_devices = dev.ListAllDevices_SerialNumber();               
            ArrayList<String> serialID = new ArrayList<>();
            for(int i = 0;  i < hid_devices.size(); i++)                
                 serialID.add(String.format("%s",hid_devices.get(i)));           
            combo.getItems().setAll(FXCollections.observableArrayList(serialID));
            dev.close();      
        }); 
        if(value!=null)  
            combo.setValue(value.get());  
            return combo;
   } 
   
   /**
    * Creates one column per entry in tableColumnNames; column k shows element k of each row in
    * tableData. Each cell builds its editor from the child Parameter's own type, and edits go
    * straight into that child (text fields with mustSave true, cbListener, comboListener,
    * bitmaskLisneter). Because the children are the same objects held in tableData, reading them
    * afterwards gives the edited values.
    */
   private Node createTableNode(){
        final TableView<ArrayList<Parameter>>  table = new TableView();
        table.setEditable(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        for (int k = 0; k < tableColumnNames.size(); k++) {
            final int colIndex = k;
            TableColumn<ArrayList<Parameter>, Parameter> column = new TableColumn(tableColumnNames.get(k));
            // The binding just hands the row's Parameter at colIndex to the cell; the cell factory
            // turns it into a widget.
            column.setCellValueFactory(cellData -> Bindings.createObjectBinding(()
                    -> cellData.getValue().get(colIndex)));
            column.setCellFactory(new Callback<TableColumn<ArrayList<Parameter>, Parameter>, TableCell<ArrayList<Parameter>, Parameter>>() {
                public TableCell<ArrayList<Parameter>, Parameter> call(TableColumn<ArrayList<Parameter>, Parameter> given) {
                    TableCell<ArrayList<Parameter>, Parameter> c = new TableCell<ArrayList<Parameter>, Parameter>();
                    // The widget is rebuilt each time the cell's item changes. newValue is
                    // preferred, and when the item is cleared the previous Parameter is used
                    // instead.
                    c.itemProperty().addListener((observable, oldValue, newValue) -> {
                        Parameter curr_value = null;
                        if (oldValue != null)
                            curr_value = oldValue;
                        if (newValue != null)
                            curr_value = newValue;
                        switch(curr_value.type){
                            case param_string:
                            case param_ip:
                            case param_counter32:
                            case param_int:  
                                final TextField tf = new TextField();
                                textFieldListener tflistener = new textFieldListener(curr_value,tf,true);
                                tf.setOnKeyPressed(tflistener);
                                tf.focusedProperty().addListener(tflistener);                                                
                                try {
                                        tf.setText(curr_value.getValue().toString());
                                        if (curr_value.getHint() != null)
                                                tf.setTooltip(new Tooltip(curr_value.getHint()));                                            
                                }catch (Exception e) {}                                
                                // The graphic is bound so that a cell left empty after a scroll or
                                // reuse shows nothing instead of a stale editor.
                                c.graphicProperty().bind(Bindings.when(c.emptyProperty())
                                .then((Node) null)
                                .otherwise(tf));
                            break;
                            case param_date:
                                final TextField tfmac = new TextField();
                                textFieldListener tfmaclistener = new textFieldListener(curr_value,tfmac,true);
                                tfmac.setOnKeyPressed(tfmaclistener);
                                tfmac.focusedProperty().addListener(tfmaclistener);                                                
                                try {
                                        tfmac.setText(curr_value.getValue().toString());
                                        if (curr_value.getHint() != null)
                                                tfmac.setTooltip(new Tooltip(curr_value.getHint()));                                            
                                }catch (Exception e) {}                                
                                c.graphicProperty().bind(Bindings.when(c.emptyProperty())
                                .then((Node) null)
                                .otherwise(tfmac));
                            break;
                            case param_boolean:                             
                                final CheckBox cb = new CheckBox(); 
                                try{
                                    cb.selectedProperty().addListener(new cbListener(curr_value,cb));
                                    // The listener is attached before the initial selection, so
                                    // building the cell can rewrite the value. A stored "1"
                                    // selects the box, which fires cbListener and changes the
                                    // value to "true". A stored "0" causes no change event, so it
                                    // stays "0".
                                    if (curr_value.getValue().toString().equalsIgnoreCase("1")) {
                                          cb.setSelected(true);
                                    } else{
                                          cb.setSelected(Boolean.parseBoolean(curr_value.getValue().toString()));
                                    }   
                                }catch (Exception e) {}  
                                if(curr_value.getHint()!=null)
                                    cb.setTooltip(new Tooltip(curr_value.getHint()));                               
                                cb.setAlignment(Pos.CENTER);
                                c.graphicProperty().bind(Bindings.when(c.emptyProperty())
                                .then((Node) null)
                                .otherwise(cb));
                                // Centers the checkbox within its cell.
                                c.alignmentProperty().set(Pos.CENTER);
                            break;
                            case param_coil_status: 
                            case param_list:
                                final ComboBox comboBox = new ComboBox(FXCollections.observableArrayList(curr_value.availableOptions));                               
                                try {
                                        int pos = 0;
                                        for (int i = 0; i < curr_value.availableValues.length; i++) {
                                            if (curr_value.availableValues[i].toString().equalsIgnoreCase(curr_value.getValue().toString())) {
                                                pos = i;
                                                break;
                                            }
                                        }
                                        // The stored value is looked up in availableValues
                                        // ignoring case. If nothing matches, index 0 is selected.
                                        // The selection is made before comboListener is attached,
                                        // so building the cell does not rewrite the value.
                                        comboBox.getSelectionModel().select(pos);
                                        comboBox.getSelectionModel().selectedItemProperty().addListener(new comboListener(curr_value,comboBox));
                                        if(curr_value.getHint()!=null)
                                                comboBox.setTooltip(new Tooltip(curr_value.getHint()));
                                    } catch (Exception e) {   }                                 
                                c.graphicProperty().bind(Bindings.when(c.emptyProperty())
                                .then((Node) null)
                                .otherwise(comboBox));
                            break;  
                            case param_di_value: 
                            case param_aiti_value: 
                            case param_ReadOnlyInt: 
                            case param_readOnlyString:
                                Label lab;
                                // Read-only cells show the value as a label, or an empty label
                                // when the value is null.
                                if (curr_value.getValue() != null)
                                   lab = new Label(curr_value.getValue().toString());
                                else
                                    lab = new Label("");
                                if(curr_value.getHint()!=null)
                                   lab.setTooltip(new Tooltip(curr_value.getHint()));
                                c.graphicProperty().bind(Bindings.when(c.emptyProperty())
                                .then((Node) null)
                                .otherwise(lab));
                            break;
                            case param_bitmask:
                                final GridPane bit_gp = new GridPane();
                                final ArrayList<CheckBox> cbs = new ArrayList<>();
                                bitmaskLisneter cblis = new bitmaskLisneter(curr_value, cbs); 
                                for (int i = 0; i < curr_value.getBitsCount(); i++ ) {
                                    CheckBox bitCb = new CheckBox(curr_value.getBitsNames()[i]);
                                    cbs.add(bitCb);
                                    try {
                                        // The same bit test as the standalone bitmask node. A
                                        // missing or non-integer value leaves every box unchecked.
                                        if (OfflineDocument._checkDevice(Integer.parseInt(curr_value.getValue().toString()), i) == 1) {
                                            bitCb.setSelected(true);
                                            if (curr_value.getHint() != null)
                                                 bitCb.setTooltip(new Tooltip(curr_value.getHint()));
                                        }
                                    } catch (Exception e) {}
                                    bit_gp.add(bitCb, i, 0);
                                }
                                // Listeners are attached only after the initial boxes are set, so
                                // building the cell does not rewrite the value.
                                for (int i = 0; i < curr_value.getBitsCount(); i++ ) {
                                        cbs.get(i).selectedProperty().addListener(cblis);
                                }
                                c.graphicProperty().bind(Bindings.when(c.emptyProperty())
                                .then((Node) null)
                                .otherwise(bit_gp));
                            break;
                        }
                    });
                    return c;
                }
            });
        table.getColumns().add(column);
        }
        // The list wraps the same row objects as tableData, so edits to the Parameters inside it
        // are shared.
        table.setItems(FXCollections.observableArrayList(tableData));
        // The finished table is passed to OfflineDocument._checkDevice before being returned.
        OfflineDocument._checkDevice(table);
        return table;
    }
      
    /**
     * Displays availableOptions; paramListener receives the displayed option text, not the mapped
     * entry of availableValues. readNode is what stores the mapped value.
     */
    private Node createComboNode(){
        final ComboBox comboBox = new ComboBox(FXCollections.observableArrayList(availableOptions)); 
        // This listener is added before the initial select below, so building the node already
        // notifies paramListener once.
        comboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> { 
            if(paramListener!=null) 
                if (newValue != null) {
                    paramListener.onValueChanged(newValue.toString());
                }
        });
        // Finds the item to preselect. With availableValues, for value "1" and values {"0","1"}
        // the result is pos 1. Without them, the item text is compared ignoring case. If nothing
        // matches, including when the value is null, pos stays 0.
        int pos = 0;
        for(int i = 0; i < comboBox.getItems().size(); i++)
        {
            if(getAvailableValues()!=null ){
                if(getAvailableValues()[i].toString().equalsIgnoreCase(value.get())){
                    pos = i;
                    break;
                }
            }else if(comboBox.getItems().get(i).toString().equalsIgnoreCase(value.get())){
                    pos = i;
                    break;
            }
        }
        // Selecting 0 in an empty combo is harmless; any exception from select is ignored.
        try{comboBox.getSelectionModel().select(pos);}catch(Exception e){ } 
        return comboBox;
    }
    
    private Node createLabelNode(){
        Label lab = new Label("");
        // Shows the value as-is; a null value displays nothing.
        try {lab.setText(value.get());} catch (Exception e) {}
        return lab;
    }
   
    /**
     * Built exactly like the text field node, but because this Parameter's type is param_date,
     * validate also checks the text as a SimpleDateFormat pattern.
     */
    private Node createDateFormatNode(){
        final TextField tf = new TextField();
        try {
            tf.setText(value.get());
            tf.setPromptText(getHint());
            textFieldListener tflistener = new textFieldListener(this, tf, false);
            tf.setOnKeyPressed(tflistener);
            tf.focusedProperty().addListener(tflistener); 
        } catch (Exception e){}
        return tf;
    }
    
    @Override
    public String toString() {
        // Delegates to the property's own toString, which describes the property object rather
        // than returning the bare string; use getValue for the raw value.
        return value.toString();
    }

    public ParameterType getType() {
        return type;
    }

    public Parameter setType(ParameterType type) {
        this.type = type;
        return this;
    }

    public String getCommand() {
        return command;
    }

    public Parameter setCommand(String command) {
        this.command = command;
        return this;
    }
    
    public ArrayList<String> getTableColumnNames() {
        return tableColumnNames;
    }

    public Parameter setTableColumnNames(ArrayList<String> tableColumnNames) {
        this.tableColumnNames = tableColumnNames;
        return this;
    }

    /**
     * Pushes the stored value into a node that addToGrid built for this same type; each cast
     * assumes that shape. Most branches call getValue().toString() and so expect a non-null value.
     * Types with no case here (temp_ow, table, separator) are left untouched.
     */
    public void populateNode(Node node){
        switch(type)
        {
             case param_date:
             case param_string:
             case param_ip:
             case param_counter32:
             case param_int:
                final TextField tf = (TextField) node;
                tf.setText(getValue().toString());
             break;
            case param_pass:
                final GridPane gppass = (GridPane) node;
                // Only child 0, the currently visible password field, is updated; the hidden one
                // gets the text the next time the toggle is switched.
                final TextField tfpass = (TextField) gppass.getChildren().get(0);
                tfpass.setText(getValue().toString());
            break;
            case param_color:
                GridPane gpcolor = (GridPane) node;
                ColorPicker cp = null;                
                for (int i = 0; i < gpcolor.getChildren().size(); i++) {
                    if (gpcolor.getChildren().get(i) instanceof ColorPicker) {                  
                        cp = (ColorPicker)gpcolor.getChildren().get(i);
                        // Uses the same Color.valueOf parsing as createColorNode, so the value
                        // must be a color string it accepts.
                        cp.setValue(Color.valueOf(value.get()));
                        break;
                    }
                }
            break;
            case param_image_file:
                GridPane gpimg = (GridPane) node;
                    ComboBox<String> cb = null;
                    // The combo is found by scanning the grid children, not by a fixed index.
                    for (int i = 0; i < gpimg.getChildren().size(); i++) {
                        if (gpimg.getChildren().get(i) instanceof ComboBox) {
                            cb = (ComboBox) gpimg.getChildren().get(i);
                            break;
                        }
                    }      
                    File f = new File(AppConstants.ioImagesDir);
                    ArrayList<String> files = null;
                    if (f.exists() == true) {
                        files = new ArrayList<>();
                        OfflineDocument._checkDevice(AppConstants.ioImagesDir, files);                      
                    }
                    try {
                        // The directory is read again here rather than taken from the combo, and
                        // those indices are applied to the combo's current items. When the
                        // directory is missing, files is null and the empty catch leaves the
                        // selection unchanged.
                        for (int i = 0; i < files.size(); i++) {
                            if (files.get(i).equalsIgnoreCase(getValue().toString())) {
                                cb.getSelectionModel().select(i);
                            }
                        }
                    } catch (Exception ex) {                      
                    }               
            break;
            case param_boolean: 
                CheckBox cbx = (CheckBox) node;
                // "1" or "true" in any case checks the box; any other value clears it.
                if(getValue().toString().equalsIgnoreCase("1") || getValue().toString().toLowerCase().equalsIgnoreCase("true")) {
                    cbx.setSelected(true);
                }else {
                    cbx.setSelected(false);
                }               
            break;
            case param_FT232R:
            case param_Serial:
            case param_FT245R:
            case param_MCP2200:
            case param_coil_status: 
            case param_list:
                ComboBox combo = (ComboBox) node;
                // Same matching rule as createComboNode. When no entry matches, index 0 is
                // selected rather than the selection being cleared.
                int pos = 0;
                for(int i = 0; i < combo.getItems().size(); i++)
                {
                    if(getAvailableValues()!=null){
                        if(getAvailableValues()[i].toString().equalsIgnoreCase(value.get())){
                            pos = i;
                            break;
                        }
                    }else{
                    if(combo.getItems().get(i).toString().equalsIgnoreCase(value.get())){
                            pos = i;
                            break;
                        }
                    }
                }
                try{combo.getSelectionModel().select(pos);}catch(Exception e){ } 
            break;
            case param_di_value: 
            case param_aiti_value: 
            case param_ReadOnlyInt: 
            case param_readOnlyString:
                Label text = (Label) node;
                text.setText(getValue().toString());
            break;
            case param_bitmask: 
                final GridPane bit_gp = (GridPane) node;
                for (int i = 0; i < getBitsCount(); i++) {
                    // Assumes child i is the checkbox for bit i, which holds for the node built by
                    // createBitmaskNode.
                    CheckBox cb1 = (CheckBox) bit_gp.getChildren().get(i);
                    if (OfflineDocument._checkDevice(Integer.parseInt(value.get()), i) == 1) {
                        cb1.setSelected(true);
                    }else{
                        cb1.setSelected(false);
                    }
                }
            break;
        }
    }
    
    /**
     * For combo types, clears the selection and selects the same index again, which makes the
     * selection listeners fire again. Read-only labels are redrawn from value. All other types are
     * unaffected.
     */
    public void refreshNode(Node node){
        switch(type)
        {
            case param_FT232R:
            case param_Serial:
            case param_FT245R:
            case param_MCP2200:
            case param_coil_status: 
            case param_list:
                ComboBox combo = (ComboBox) node;
                int sel = combo.getSelectionModel().getSelectedIndex();
                // Without the clear to -1, reselecting the same index would not change
                // selectedItem and listeners would not fire.
                combo.getSelectionModel().select(-1);
                combo.getSelectionModel().select(sel);
            break;
            case param_di_value: 
            case param_aiti_value: 
            case param_ReadOnlyInt: 
            case param_readOnlyString:
                Label text = (Label) node;
                // Unlike populateNode, this passes the raw string, so a null value just clears the
                // label instead of throwing.
                text.setText(value.get());
            break;
        }
    }
    
    /**
     * Composite nodes (password, color, image) are disabled as a whole grid. Labels, bitmasks,
     * tables, device-select and separators have no case and keep their state.
     */
    public void setNodeEnabled(Node node,boolean enable){
        switch(type)
        {
             case param_string:
             case param_ip:
             case param_counter32:
             case param_int:
                final TextField tf = (TextField) node;
                tf.setDisable(!enable);
             break;
              case param_date:
                final TextField tf1 = (TextField) node;
                tf1.setDisable(!enable);
             break;
            case param_pass:
                final GridPane gppass = (GridPane) node;
                gppass.setDisable(!enable);
            break;
            case param_color:
                GridPane gpcolor = (GridPane) node;
                gpcolor.setDisable(!enable);
            break;
            case param_image_file:
                GridPane gpimg = (GridPane) node;
                gpimg.setDisable(!enable);
            break;
            case param_boolean: 
                CheckBox cbx = (CheckBox) node;
                cbx.setDisable(!enable);
            break;
            case param_FT232R:
            case param_Serial:
            case param_FT245R:
            case param_MCP2200:
            case param_coil_status: 
            case param_list:
                ComboBox combo = (ComboBox) node;
                combo.setDisable(!enable);
            break;
        }
    }
    
    /**
     * Reverse of populateNode: copies the control's current state into value as a string. This is
     * where standalone text, password, boolean and combo edits become the stored value. Types with
     * no case here keep their value.
     */
    public void readNode(Node node) throws Exception{
        switch(type)
        {
            case param_temp_ow: 
                GridPane gptemp = (GridPane) node;
                TextField tftemp = null;
                for (int i = 0; i < gptemp.getChildren().size(); i++) {
                    if (gptemp.getChildren().get(i) instanceof TextField) {
                        tftemp = (TextField) gptemp.getChildren().get(i);
                        break;
                    }
                }
                // Takes the first TextField in the grid. That is the id field, so both picked and
                // hand-typed ids are stored.
                setValue(tftemp.getText());
             break;
             case param_string:
             case param_ip:
             case param_counter32:
             case param_int:
                final TextField tf = (TextField) node;
                setValue(tf.getText());
             break;
            case param_date:
                final TextField tf1 = (TextField) node;
                setValue(tf1.getText());
             break;
            case param_pass:
                final GridPane gppass = (GridPane) node;
                // Reads child 0, the password field currently shown.
                final TextField tfpass = (TextField) gppass.getChildren().get(0);
                setValue(tfpass.getText());
            break;
            case param_color:
                GridPane gpcolor = (GridPane) node;
                ColorPicker cp = null;
                for (int i = 0; i < gpcolor.getChildren().size(); i++) {                  
                    if (gpcolor.getChildren().get(i) instanceof ColorPicker) {                                             
                        cp = (ColorPicker)gpcolor.getChildren().get(i);
                        break;
                    }
                }                 
                // Color.toString gives the "0xrrggbbaa" form, which is what the value holds after
                // this call.
                setValue(cp.getValue().toString());
            break;
            case param_image_file:
                GridPane gpimg = (GridPane) node;
                ComboBox<String> combo = null;
                for (int i = 0; i < gpimg.getChildren().size(); i++) {
                    if (gpimg.getChildren().get(i) instanceof ComboBox) {
                        combo = (ComboBox) gpimg.getChildren().get(i);
                        break;
                    }
                }
                // With nothing selected, the stored value becomes null.
                setValue(combo.getSelectionModel().getSelectedItem());
            break;
            case param_boolean: 
                CheckBox cbx = (CheckBox) node;
                setValue(String.valueOf(cbx.isSelected()));
            break;
            case param_FT232R:
            case param_Serial:
            case param_FT245R:
            case param_MCP2200:
            case param_coil_status: 
            case param_list:
                // With availableValues the selected index is mapped, for example index 1 of
                // {"0","1"} stores "1"; otherwise the combo's own value is stored. Only a
                // NullPointerException, such as from an empty device list with no value, is turned
                // into the user-facing message.
                try {
                    ComboBox combo1 = (ComboBox) node;
                    if (getAvailableValues() != null) {
                        setValue(getAvailableValues()[combo1.getSelectionModel().getSelectedIndex()].toString());
                    } else {
                        setValue(combo1.getValue().toString());
                    }
                }catch(NullPointerException ee) {
                    throw new NullPointerException("No device selected from the drop-down list, please select device first! If the list is empty, please reconnect the device and try again!");
                }
            break;
            case param_bitmask: 
               final GridPane gpcom = (GridPane) node;
                int val = 0;
                // Rebuilds the integer in the same way as bitmaskLisneter: start at 0 and fold in
                // each box by index with 1 or 0.
                for (int k = 0; k < getBitsCount(); k++ ) {
                    CheckBox cb = (CheckBox) gpcom.getChildren().get(k);
                    if(cb.isSelected())
                        val = OfflineDocument._checkDevice(val, k,1);
                    else
                        val = OfflineDocument._checkDevice(val, k,0);
                 }   
                setValue(String.valueOf(val));
            break;
        }
    }
    
    /**
     * Applies the same rules as validate, in the same order, without any UI. It is meant to check
     * the stored value rather than the text in a control. If no regex, range, divisor or date type
     * applies, it returns true, even for a null value.
     */
    public boolean isValid()
    {
        if(getRegex()!=null){
            if(getType()==ParameterType.param_int || getType()==ParameterType.param_string || getType()==ParameterType.param_pass
                    || getType()==ParameterType.param_ip || getType()==ParameterType.param_counter32) {
                // For text-like types, a null value fails the regex rule outright.
                if(getValue()==null)
                    return false;
            }
            // The whole value must match, as with matches() in validate.
            Pattern pattern = Pattern.compile(getRegex());
            Matcher m = pattern.matcher(getValue().toString());
            if (m.matches() == false) {    
                return false;
            }
        }
        if(getMin()!=null && getMax()!=null) {
             try {
                    String val = getValue().toString();
                    float fval = Float.parseFloat(val);
                    // Inclusive bounds parsed as floats. A non-numeric value, or a null value,
                    // ends in the catch and fails.
                    if(fval< Float.parseFloat(getMin()) || fval > Float.parseFloat(getMax()))
                        return false;
                } catch (Exception e) { 
                    return false;
                }
        }
        if(getDivide()!=null) {
            try {
                String val = getValue().toString();
                int ival = Integer.parseInt(val);
                // The value must be a whole integer that divides exactly, for example 20 with
                // divide "4" passes and 22 fails. A parse error or a zero divisor ends in the
                // catch and fails.
                if (ival % Integer.parseInt(getDivide()) != 0)
                    return false;
            } catch (Exception e) {
                return false;
            }
        }
        if(getType() == ParameterType.param_date) {
            try {
                // Checks the value as a SimpleDateFormat pattern; an illegal pattern throws and
                // makes the parameter invalid.
                new SimpleDateFormat(getValue().toString());
            } catch (Exception e){
                return false;
            }
        }
        return true;
    }
}
