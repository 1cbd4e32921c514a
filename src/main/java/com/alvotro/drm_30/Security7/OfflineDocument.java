/*
 * Static helpers that the rest of the application calls for start-up, persistence, keyboard
 * control of outputs and small conversions, sharing state through static fields of MainApp.
 * loadSettings and loadLicense fill MainApp.appSettings and MainApp.sessionParameters from JSON
 * files, falling back to built-in defaults. initializeResources then reads both while it rebuilds
 * the data folders, writes the built-in device file, picks the newest devices database folder into
 * MainApp.devicesDbDir, and copies images and themes out of the classpath. All JSON reading and
 * writing goes through MainApp.gsonBuilder, so files written here are read back with the same Gson
 * setup. Other helpers attach key handlers that switch digital outputs, register Quartz cron jobs
 * on a device's scheduler, expand per-group command templates into each io and table parameter,
 * and format dates, colours, bits and durations.
 */
package com.alvotro.drm_30.Security7;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.DeviceFileSourceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.KeyMode;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.DeviceFileModel_sys;
import com.alvotro.drm_30.Models.DeviceFileModel_user;
import com.alvotro.drm_30.Models.ScheduleJob;
import com.alvotro.drm_30.Models.ScheduleModel;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200;
import com.alvotro.libs.alvotroHID.Enums.Libraries;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Scanner;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.apache.commons.io.FileUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

import static com.alvotro.drm_30.Enums.ParameterType.param_boolean;
import static com.alvotro.drm_30.Enums.ParameterType.param_date;
import static com.alvotro.drm_30.Enums.ParameterType.param_int;
import static com.alvotro.drm_30.Enums.ParameterType.param_list;
import static com.alvotro.drm_30.Enums.ParameterType.param_pass;
import static com.alvotro.drm_30.Enums.ParameterType.param_readOnlyString;
import static com.alvotro.drm_30.Enums.ParameterType.param_string;
import static com.alvotro.drm_30.Enums.ParameterType.param_table;
import static com.alvotro.drm_30.Enums.TimerAndPulsesStates.RUNNING;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

public class OfflineDocument{
    /**
     * Opens url in the operating system browser only when the useOsBrowser setting reads "true" in
     * any letter case and java.awt.Desktop is supported. In every other case, and whenever that
     * path throws (for example when the platform lacks the browse action), the main window's
     * built-in browser is pointed at a fixed vendor address instead of url and shown modally. If
     * that also throws, the exception text goes to an error dialog.
     */
    public static void openUrl(String url){
        try
        {
            if(ParameterUtils.findValue(MainApp.appSettings, "useOsBrowser").toString().equalsIgnoreCase("true"))
            {
                if(Desktop.isDesktopSupported())
                {                    
                    Desktop desktop = Desktop.getDesktop();    
                    desktop.browse(new URI(url));                         
                    // Returning here is the only path that does not open the built-in browser.
                    return;
                }
                else
                {
                    MainApp.getMainWindowController().getBrowser().openURL("http://vendor.example/software-v3");
                    MainApp.getMainWindowController().getBrowser().showAndWait();
                }
            }
            else
            {
                MainApp.getMainWindowController().getBrowser().openURL("http://vendor.example/software-v3");
                MainApp.getMainWindowController().getBrowser().showAndWait();
            }
        }
        catch (Exception e)
        {
            // Any failure above lands here and falls back to the built-in browser, including a
            // failed settings lookup or a URISyntaxException from a malformed url.
            try
            {
                MainApp.getMainWindowController().getBrowser().openURL("http://vendor.example/software-v3");
                MainApp.getMainWindowController().getBrowser().showAndWait();
            }
            catch (Exception e1)
            {
                OfflineDocument.showError(e1.toString() + ", " + e1.toString());
            }             
        }
    }
    /**
     * Returns a greeting chosen from the current hour of the local clock: hours 0–4 and 17–23 give
     * "Good Evening!", 5–11 give "Good Morning!", and 12–16 give "Good Afternoon!". The four
     * ranges cover every value 0–23 that HOUR_OF_DAY can hold, so the empty starting value is
     * never returned. For example, at 16:59 the hour is 16 and the afternoon text wins.
     */
    public static String _checkDevice(){
        String res = "";        
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        if(hour>=0&&hour<=4)
        {
            res =  "Good Evening!";
        }
        if (hour >= 5&&hour<=11)
        {
            res = "Good Morning!";
        }
        if (hour >= 12&&hour <= 16)
        {
            res = "Good Afternoon!";
        }
        if (hour >= 17&&hour<=23)
        {
            res = "Good Evening!";
        }
        return res;
    }
    
    /**
     * Prints text followed by a newline, but only when the debugMessages setting parses as true
     * (Boolean.parseBoolean accepts only "true", ignoring case). The setting is read again on
     * every call, so toggling it takes effect at once. MainApp.appSettings must already be loaded,
     * because the lookup happens before anything is printed.
     */
    public static void _checkDevice(Object text){
        Boolean enable = Boolean.parseBoolean(ParameterUtils.findValue(MainApp.appSettings, "debugMessages").toString());
        if (enable){
            System.out.println(text);
        }
    }
    
    /**
     * Uses the same gate as the println variant above but prints without a newline, so consecutive
     * calls continue on one console line.
     */
    public static void _deviceCheck(Object text){
        Boolean enable = Boolean.parseBoolean(ParameterUtils.findValue(MainApp.appSettings, "debugMessages").toString());
        if (enable){
            System.out.print(text);
        }
    }
    
    private static ArrayList<Parameter> getLicenseParameters(){
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter(param_readOnlyString)
                .setTag("SettingsFileVer")
                ._recordedMAC("Settings file version")
                .setValue("1.0"));
        params.add(new Parameter(param_string)
                .setTag("LastFile")
                .setValue(System.getProperty("user.home")));
        params.add(new Parameter(param_string)
                .setTag("lastDevicesFileName")
                .setValue(""));
        params.add(new Parameter(param_string)
                .setTag("selectedLookAndFeelTheme")
                .setValue("file:///" + AppConstants.themesDir + System.getProperty("file.separator") + "Default.css"));
        return params;
    }
    
    /**
     * Builds the eighteen default application settings, each tagged for ParameterUtils.findValue
     * lookups such as useOsBrowser, debugMessages and GlobalDateTimeFormat. loadSettings accepts a
     * saved file only when it has exactly this many entries and the same SettingsFileVer value.
     * Adding or removing an entry therefore discards old files through the count check. Replacing
     * one entry with another keeps the count, though, so old files still pass unless the version
     * below is raised.
     */
    private static ArrayList<Parameter> getDefaultSettingsParameters(){
        ArrayList<Parameter> params = new ArrayList<>();
        // loadSettings compares this value case-insensitively; raising it forces every saved
        // settings file to be replaced by these defaults on the next load.
        params.add(new Parameter(param_readOnlyString)
                .setTag("SettingsFileVer")
                ._recordedMAC("Settings file version")
                .setValue("1.0"));
        params.add(new Parameter(param_boolean)
                .setTag("enableMQTT")
                ._recordedMAC("Enable MQTT pop-up notifications")
                .setValue("false"));
        params.add(new Parameter(param_boolean)
                .setTag("enableSNMPTrapNotifications")
                ._recordedMAC("Enable Trap pop-up notifications")
                .setValue("false"));
        params.add(new Parameter(param_pass)
                .setTag("trapServerPassword")
                ._recordedMAC("Trap server password")
                .setValue("private"));
        params.add(new Parameter(param_int)
                .setTag("trapServerPort")
                ._recordedMAC("Trap server port")
                .setValue("162"));
        // Holds a SimpleDateFormat pattern that _CanWeUseIt builds its formatter from, so a
        // pattern SimpleDateFormat rejects makes that method throw IllegalArgumentException.
        params.add(new Parameter(param_date)
                .setTag("GlobalDateTimeFormat")
                ._recordedMAC("Date/Time Format")
                .setValue("hh:mm:ss dd.MM.YYYY")
                .setErrorMessage("is not valid date format!"));
        params.add(new Parameter(param_date)
                .setTag("GlobalLogDateTimeFormat")
                ._recordedMAC("Log Date/Time Format")
                .setValue("dd.MM.YYYY hh:mm:ss:SSS")
                .setErrorMessage("is not valid date format!"));
        // Defaults to the library used by a new hidDevMCP2200. Its class's toString is "class "
        // plus the fully qualified name, and replaceAll removes a leading "class HidLibraries." so
        // that only the simple name remains when the class lives in that package.
        params.add(new Parameter(param_list)
                .setTag("hid_lib")
                ._recordedMAC("HID Library")
                .setAvailableOptions(Libraries.values())
                .setValue(new hidDevMCP2200().getLibrary().getClass().toString().replaceAll("class HidLibraries.", "")));
        params.add(new Parameter(com.alvotro.drm_30.Enums.ParameterType.param_Serial)
                .setTag("SerialPortID")
                ._recordedMAC("1-Wire adapter serial port")
                .setValue("COM4"));
        params.add(new Parameter(param_boolean)
                .setTag("logManual")
                ._recordedMAC("Log manual outputs switchings")
                .setValue("false"));
        params.add(new Parameter(param_boolean)
                .setTag("logTimer")
                ._recordedMAC("Log timer outputs switchings")
                .setValue("false"));
        params.add(new Parameter(param_boolean)
                .setTag("logSchedule")
                ._recordedMAC("Log schedule outputs switchings")
                .setValue("false"));
        params.add(new Parameter(param_boolean)
                .setTag("logPulses")
                ._recordedMAC("Log pulses outputs switchings")
                .setValue("false"));
        params.add(new Parameter(param_boolean)
                .setTag("loadLastDevicesFileOnStart")
                ._recordedMAC("Load last devices file on start")
                .setValue("true"));
        // openUrl reads this setting on every call.
        params.add(new Parameter(param_boolean)
                .setTag("useOsBrowser")
                ._recordedMAC("Use OS default browser (if supported)")
                .setValue("false"));
        // Both debug print helpers read this setting on every call.
        params.add(new Parameter(param_boolean)
                .setTag("debugMessages")
                ._recordedMAC("Debug messages")
                .setValue("false"));
        // These read-only entries carry folder paths taken from AppConstants at the moment the
        // defaults are built.
        params.add(new Parameter(param_readOnlyString)
                .setTag("logDirectory")
                ._recordedMAC("Logs directory")
                .setValue(AppConstants.logsDir));
        params.add(new Parameter(param_readOnlyString)
                .setTag("customThemeseDir")
                ._recordedMAC("Custom themes directory")
                .setValue(AppConstants.customThemesDir));
        return params;
    }
    
    /**
     * Replaces MainApp.appSettings with either the saved list from FileName or a fresh default
     * list; the two are never merged. A missing file, an IOException while reading, a different
     * entry count or a different SettingsFileVer all select the defaults. For example, a saved
     * file with 17 entries loses against the 18 defaults. Only IOException is caught here, so
     * other exceptions raised while parsing the JSON reach the caller with appSettings unchanged.
     */
    public static void loadSettings(String FileName){
        ArrayList<Parameter> defParams = getDefaultSettingsParameters();
        if(fileExists(FileName)){
            try{
                // The cast relies on Gson building an ArrayList when the target type is a
                // Collection, which is Gson's default collection handling.
                ArrayList<Parameter> savedParams = (ArrayList<Parameter>) readJsonCollection(FileName, new TypeToken<Collection<Parameter>>(){}.getType());
                if (savedParams.size() != defParams.size()){                    
                    MainApp.appSettings = defParams;                    
                }
                else{                    
                    // Only the version value is compared, not the tags or their order, so a
                    // same-size file with the same version is taken as it is.
                    if(!ParameterUtils.findValue(savedParams, "SettingsFileVer").toString().equalsIgnoreCase(ParameterUtils.findValue(defParams, "SettingsFileVer").toString())){
                        MainApp.appSettings = defParams;                        
                    }
                    else{
                        MainApp.appSettings = savedParams;                        
                    }
                }
            }
            catch (IOException ex){
                MainApp.appSettings = defParams;                
            }
        }
        else{
            MainApp.appSettings = defParams;            
        }
    }
    
    /**
     * Loads MainApp.sessionParameters by the same rules as loadSettings, checked against the four
     * defaults from getLicenseParameters. The saved list from FileName is used only when it has
     * the same size and the same SettingsFileVer value; otherwise the defaults are used.
     */
    public static void loadLicense(String FileName){
        try{
            ArrayList<Parameter> defParams = getLicenseParameters();
            if(fileExists(FileName)){
                 try{
                    ArrayList<Parameter> savedParams = (ArrayList<Parameter>) readJsonCollection(FileName, new TypeToken<Collection<Parameter>>(){}.getType());

                    if (savedParams.size() != defParams.size()){                        
                        MainApp.sessionParameters = defParams;                        
                    }
                    else{                        
                        if(!ParameterUtils.findValue(savedParams, "SettingsFileVer").toString().equalsIgnoreCase(ParameterUtils.findValue(defParams, "SettingsFileVer").toString())){
                            MainApp.sessionParameters = defParams;                            
                        }
                        else{                            
                            MainApp.sessionParameters = savedParams;                            
                        }
                    }
                }
                catch (IOException ex){
                    MainApp.sessionParameters = defParams;                    
                }
            }
            else{
                MainApp.sessionParameters = defParams;                
            }
        } catch (Exception ee) {
            try {
                System.in.read();
            } catch (IOException e) {
            }
        }
    }
    /**
     * Deletes a file or a whole folder tree depth-first, children before parents, because
     * File.delete removes only empty folders. listFiles returns null for a plain file, which ends
     * the recursion. Only the top-level result is returned. A failed inner delete leaves its
     * folder non-empty, so the top-level delete then fails too.
     */
    static boolean deleteRecursively(File directoryToBeDeleted){
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteRecursively(file);
            }
        }
        return directoryToBeDeleted.delete();
    }
    /**
     * Rebuilds the data folders and extracts bundled resources, guarded by a lock file that is
     * created before the copying and deleted as the last step. If the lock file exists on entry,
     * an earlier run stopped between those two points, so the whole root folder is deleted and
     * rebuilt. MainApp.sessionParameters must be loaded first because the theme is read from it,
     * and MainApp.appSettings too because the debug printer reads it. An I/O failure after the
     * lock is created propagates and leaves the lock in place, so the next start wipes and
     * retries.
     */
    public static void initializeResources() throws Exception{
        File tempFile = new File(AppConstants.initLockFilePath);
        if(tempFile.exists()){
            deleteRecursively(new File(AppConstants.rootDir));
        }
        // ensureDirectory creates only one level, so any folder in this sequence whose parent is
        // also in it relies on that parent being created by an earlier step.
        if (!fileExists(AppConstants.rootDir)){
            ensureDirectory(AppConstants.rootDir);
        }       
        if (!fileExists(AppConstants.devicesDbRootDir)){
            ensureDirectory(AppConstants.devicesDbRootDir);
        }         
        if (!fileExists(AppConstants.builtInDevicesDbDir)){
            ensureDirectory(AppConstants.builtInDevicesDbDir);
        }
        if (!fileExists(AppConstants.imagesDir)){
            ensureDirectory(AppConstants.imagesDir);
        }
        if (!fileExists(AppConstants.logsDir)){
            ensureDirectory(AppConstants.logsDir);
        }
        if (!fileExists(AppConstants.ioImagesDir)){
            ensureDirectory(AppConstants.ioImagesDir);
        }
        if (!fileExists(AppConstants.dataDir)){
            ensureDirectory(AppConstants.dataDir);
        }
        if (!fileExists(AppConstants.themesDir)){
            ensureDirectory(AppConstants.themesDir);
        }
        if (!fileExists(AppConstants.customThemesDir)){
            ensureDirectory(AppConstants.customThemesDir);
        }
        //copy default 
        tempFile.createNewFile();
        // The built-in device file is regenerated from code on every run, overwriting the previous
        // copy in builtInDevicesDbDir.
        DeviceFileModel_sys model = new DeviceFileModel_sys();
        model.setDate("10.08.2023");
        model.setVersion("3.8");
        model.setSource(DeviceFileSourceType.app.toString());
        ArrayList<Device> devs = new com.alvotro.drm_30.Security7.DeviceTemplates().createTemplates();
        model.setDevices(devs);
        // This overload serialises model as JSON with the shared Gson settings and replaces
        // devices.json in the built-in folder.
        _checkDevice(new TypeToken<DeviceFileModel_sys>(){}, model, AppConstants.builtInDevicesDbDir + System.getProperty("file.separator") + "devices.json");

        // Each template names an image that must exist under img/device_images/ on the classpath;
        // the copy overwrites any file of the same name in imagesDir.
        for (int i = 0; i < devs.size(); i++) {
            _checkDevice(devs.get(i).getDevImage());

            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            InputStream is = classloader.getResourceAsStream("img/device_images/"+ devs.get(i).getDevImage());
            File dest = new File(AppConstants.imagesDir + System.getProperty("file.separator") + devs.get(i).getDevImage());                
            FileUtils.copyInputStreamToFile(is, dest);                
        }
                 
        // Picks the newest devices database folder into MainApp.devicesDbDir and reads its
        // devices.json. deviceTemplates may therefore come from a newer folder rather than from
        // the file just written.
        DeviceFileModel_sys model1 = _IsItAlvotroDevice();            
        MainApp.deviceTemplates = new ArrayList<>(model1.getDevices());
	
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
    
        // The bundled _cssMap resource is a JSON array of stylesheet file names. Its lines are
        // joined without separators, which keeps the JSON valid as long as no token is split
        // across lines.
        InputStream is = classloader.getResourceAsStream("styles/_cssMap");
        Scanner sc = new Scanner(is);
        StringBuilder sb = new StringBuilder();

        while(sc.hasNext()){
            sb.append(sc.nextLine());
        }    
        
        ArrayList<String> cssFiles = new Gson().fromJson(sb.toString(), (new TypeToken<Collection<String>>(){}).getType());

        // themeFiles is rebuilt on every call and holds names only, in map order. Each named
        // stylesheet is copied into themesDir, overwriting older copies.
        MainApp.themeFiles = new ArrayList<>(); 
        for (int i = 0; i < cssFiles.size(); i++) {
            MainApp.themeFiles.add(cssFiles.get(i));
			
            is = classloader.getResourceAsStream("styles/" + cssFiles.get(i));
            File dest = new File(AppConstants.themesDir + System.getProperty("file.separator") + cssFiles.get(i));
            FileUtils.copyInputStreamToFile(is, dest); 
        }

        // Custom theme names are collected recursively by the directory-listing overload as file
        // names only, so identical names in different subfolders appear more than once.
        MainApp.customThemeFiles = new ArrayList<>();
        _checkDevice(AppConstants.customThemesDir, MainApp.customThemeFiles);   

        MainApp.themeUrl = ParameterUtils.findValue(MainApp.sessionParameters, "selectedLookAndFeelTheme").toString();
        File themeFile = new File(MainApp.themeUrl.replace("file:///", ""));
        if(!themeFile.exists()){
            MainApp.themeUrl = "file:///" + AppConstants.themesDir + System.getProperty("file.separator") + "Default.css";
        }
        MainApp.themeUrl = MainApp.themeUrl.replace("\\", "/");
        MainApp.themeUrl = MainApp.themeUrl.replace(" ", "%20");

        tempFile.delete();            
    }
    
    /**
     * Installs keyboard control of digital outputs on scene. On each key event, every device in
     * MainApp.devices is scanned. Each digital output with keys enabled whose ON or OFF key name
     * equals the event's KeyCode name, ignoring case, is switched and given a manual write
     * request. Every device must have a DigitalOutput entry in its io map, because the lookup
     * result is used without a null check.
     */
    public static void _checkDevice(Scene scene){
        // Registered as a filter, so it runs in the capture phase even if a focused control later
        // consumes the release. Only outputs whose ON and OFF keys are the same and whose mode is
        // MOMENTARY react: they drop to "0", ending the press begun in the pressed handler.
        scene.addEventFilter(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>(){
            @Override
            public void handle(KeyEvent event)
            {
                for (int j = 0; j < MainApp.devices.size(); j++){
                    
                    Device dev = MainApp.devices.get(j);
                    if (dev.getIoPorts().get(IoType.DigitalOutput).getIo().isEmpty()){}
                    else
                    {
                        ioGroup ioGroup1 = dev.getIoPorts().get(IoType.DigitalOutput);
                        
                        for (int i = 0; i < ioGroup1.getIo().size(); i++){
                           
                            io curr_io = ioGroup1.getIo().get(i);
                            
                            if(curr_io.isEnableKeys() && (curr_io.getKeyON().equalsIgnoreCase(event.getCode().toString()) || curr_io.getKeyOFF().equalsIgnoreCase(event.getCode().toString()))){
                                String keyON = curr_io.getKeyON();
                                String keyOFF = curr_io.getKeyOFF();
                                if(keyON.equalsIgnoreCase(keyOFF) && curr_io.getKeyMode() == KeyMode.MOMENTARY){
                                    curr_io.setState("0", dev.isAutoRefresh());
                                    curr_io.setRequestForWriteState(RequestType.manual);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Handles key presses. With one shared key, TOGGLE flips the state between "1" and "0",
        // and MOMENTARY sets "1" unless the output is already "1". With separate keys, the ON key
        // gives "1" and the OFF key gives "0". A shared key in any other mode falls through with
        // "0".
        scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event){
                for (int j = 0; j < MainApp.devices.size(); j++){
                    Device dev = MainApp.devices.get(j);
                    if (dev.getIoPorts().get(IoType.DigitalOutput).getIo().isEmpty()){}
                    else
                    {
                        ioGroup ioGroup1 = dev.getIoPorts().get(IoType.DigitalOutput);
                        for (int i = 0; i < ioGroup1.getIo().size(); i++){
                            io curr_io = ioGroup1.getIo().get(i);
                            if(curr_io.isEnableKeys() && (curr_io.getKeyON().equalsIgnoreCase(event.getCode().toString()) || curr_io.getKeyOFF().equalsIgnoreCase(event.getCode().toString()))){
                                String keyON = curr_io.getKeyON();
                                String keyOFF = curr_io.getKeyOFF();
                                String state = "0";
                                if(keyON.equalsIgnoreCase(keyOFF)){
                                    if(curr_io.getKeyMode() == KeyMode.TOGGLE){
                                        if (curr_io.getState().equalsIgnoreCase("1")){
                                            state = "0"; 
                                        }
                                        else{
                                            state = "1"; 
                                        }
                                    }
                                    else if (curr_io.getKeyMode() == KeyMode.MOMENTARY){
                                        // Auto-repeat sends repeated presses while a key is held,
                                        // and returning here ignores them. The return leaves the
                                        // whole handler, however, so outputs and devices later in
                                        // the scan are not examined for this event.
                                        if (curr_io.getState().equalsIgnoreCase("1")){
                                            return;
                                        }
                                        else{
                                            state = "1";
                                        }
                                    }
                                }
                                else{
                                    if(keyON.equalsIgnoreCase(event.getCode().toString())){
                                        state = "1";
                                    }
                                    // Here the two keys differ, and the outer test guarantees that
                                    // one of them equals the event's key, so exactly one of the
                                    // two assignments runs.
                                    if(keyOFF.equalsIgnoreCase(event.getCode().toString())){
                                        state = "0";
                                    }
                                }
                                // The device's auto-refresh flag is passed along with the new
                                // state, and the output is given a manual write request.
                                curr_io.setState(state, dev.isAutoRefresh());
                                curr_io.setRequestForWriteState(RequestType.manual);
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Registers a cron job on the Quartz scheduler of the device's connection, looked up in
     * MainApp.deviceConnections by dev.getMyID(). The trigger takes the model's ID as its identity
     * and the job takes the model's key. The device and model travel in the JobDataMap for the job
     * class to read. An invalid cron expression makes cronSchedule throw before anything is
     * scheduled, and an existing job key makes scheduleJob throw SchedulerException. In both cases
     * the model's next value is left untouched.
     */
    public static void _checkDevice(ScheduleModel model, Device dev) throws SchedulerException{
        ScheduleJob myjob = new ScheduleJob();
        JobDataMap jdm = new JobDataMap();
        jdm.put("Device", dev);
        jdm.put("Model", model);
        Trigger trigger = newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(model.getCronExpr())).withIdentity(model.getID()).build();
        
        // Only the class of myjob is used; Quartz creates its own job instance each time the
        // trigger fires.
        JobDetail job = newJob(myjob.getClass()).withIdentity(model.getKey()).setJobData(jdm).build();
        MainApp.deviceConnections.get(dev.getMyID()).getScheduler().scheduleJob(job, trigger);;        
        model.setNext("");        
    }
    /**
     * Appends the names, not paths, of every file under directoryName to files, descending into
     * each subfolder depth-first. directoryName and every subfolder reached must be existing,
     * readable folders, because the listFiles result is iterated directly. The order follows
     * listFiles, which the JDK does not guarantee to be sorted.
     */
    public static void _checkDevice(String directoryName, ArrayList<String> files) {
        File directory = new File(directoryName);

        File[] fList = directory.listFiles();
        for (File file : fList) {
            if (file.isFile()) {
                files.add(file.getName());                
            } else if (file.isDirectory()) {
                _checkDevice(file.getAbsolutePath(), files);
            }
        }
    }
    /**
     * Appends the absolute path of each direct subfolder of directoryName to files, one level deep
     * only; plain files are skipped. The folder must exist, for the same reason as in the
     * recursive listing above.
     */
    public static void collectSubdirectories(String directoryName, ArrayList<String> files) {
        File directory = new File(directoryName);

        File[] fList = directory.listFiles();
        for (File file : fList) {
            if (file.isDirectory()) {
                files.add(file.getAbsolutePath());                
            } 
        }
    }
    
    /**
     * Returns true for any existing path, whether folder or plain file.
     */
    public static boolean fileExists(String dir){
        return new File(dir).exists();
    }
    
    /**
     * Returns true when the path already exists, even as a plain file, or when mkdir creates it.
     * mkdir makes one level only, so a missing parent yields false rather than creating the chain.
     */
    public static boolean ensureDirectory(String dir){
        File file = new File(dir);
        if (!file.exists()) {
            if (file.mkdir()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike ensureDirectory, this returns false when the path already exists, because mkdir does
     * nothing in that case.
     */
    public static boolean makeDirectory(String dir){

        File file = new File(dir);
        if (file.mkdir()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the MD5 digest of s, taken from getBytes with the platform default charset, as 32
     * lowercase hex characters. Each byte is masked with 0xFF to get 0–255 and then padded to two
     * digits: byte -1 gives ff, and byte 10 gives a, padded to 0a. If MD5 is unavailable, the
     * result is an empty string.
     */
    public static String _link1(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String temp = Integer.toHexString(0xFF & messageDigest[i]);
                if (temp.length() == 1) {
                    hexString.append("0" + temp);
                } else {
                    hexString.append(temp);
                }
                
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            return "";
        }
    }

    /**
     * Converts a JavaFX Color to #rrggbb in lowercase hex, ignoring opacity. Each channel in
     * 0.0–1.0 is multiplied by 255 and truncated, so 0.5 gives 127.5, then 127, written as 7f; a
     * full channel gives ff.
     */
    public static String _checkDevice(Color in){
        String webFormat = String.format(
                    "#%02x%02x%02x",
                        (int)(in.getRed() * 255),
                        (int)(in.getGreen()*255),
                        (int)(in.getBlue()*255));
        return webFormat;
    }
    
    /**
     * Lets the region fill spare GridPane space in both directions. The grow priority alone is not
     * enough, because a region is never stretched past its maximum size, so both maxima are raised
     * to Double.MAX_VALUE.
     */
    public static void _checkDevice(Region in){
        GridPane.setHgrow(in, Priority.ALWAYS);
        GridPane.setVgrow(in, Priority.ALWAYS);
        in.setMaxHeight(Double.MAX_VALUE);
        in.setMaxWidth(Double.MAX_VALUE);
    }    
    /**
     * Horizontal-only form of the method above; the height keeps its normal limits.
     */
    public static void _deviceCheck(Region in){
        GridPane.setHgrow(in, Priority.ALWAYS);
        in.setMaxWidth(Double.MAX_VALUE);
    }
    /**
     * Formats the current time with the pattern in the GlobalDateTimeFormat setting. The setting
     * is read on each call, so a changed pattern applies to the next call without a restart.
     */
    public static String _CanWeUseIt(){
        SimpleDateFormat sdfDate = new SimpleDateFormat(ParameterUtils.findValue(MainApp.appSettings, "GlobalDateTimeFormat").toString());        
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }
    
    /**
     * Formats the current time shifted by offset calendar months, going back for a negative
     * offset. Calendar clamps the day when the target month is shorter, so adding 1 to the 31st of
     * a month followed by a 30-day month gives the 30th. format is a SimpleDateFormat pattern, and
     * an invalid pattern throws IllegalArgumentException.
     */
    public static String _checkDevice(String format, int offset){
        SimpleDateFormat sdfDate = new SimpleDateFormat(format);        
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.MONTH, offset);
        String strDate = sdfDate.format(c.getTime());
        return strDate;
    }
        
    /**
     * Sets the notifications tab title from the number of unread entries in MainApp.notifications.
     * For example, it shows "Notifications (3)" when three are unread and plain "Notifications"
     * when none are. It changes a JavaFX control, so it must run on the JavaFX application thread.
     */
    public static void _WindowAlertscControler(){
        int count = 0;
        for (int i = 0; i < MainApp.notifications.size(); i++){
            if(!MainApp.notifications.get(i).isRead()){                
                count++;                
            }
        }
        if(count > 0){            
            MainApp.getMainWindowController().NotificationsTab.setText("Notifications (" + count + ")");            
        }
        else{
            MainApp.getMainWindowController().NotificationsTab.setText("Notifications");            
        }
    }
    
    /**
     * Returns 1 when bit bitNo of value is set and 0 otherwise, with bitNo 0–31 addressing the
     * bits of the int. For example, value 5 (binary 101) with bitNo 2 masks with 4, and 5 & 4 is
     * 4, giving 1. With bitNo 1 the mask is 2 and the result is 0.
     */
    public static int _checkDevice(int value, int bitNo){
        if ((value & (1L << bitNo)) != 0){
             return 1;
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Returns value with bit bitNo set when bitStat is 1, and cleared for any other bitStat; the
     * argument itself is not changed. For example, value 5 with bitNo 1 and bitStat 1 gives 7, and
     * value 5 with bitNo 0 and bitStat 0 gives 4. The shift uses int arithmetic, so Java takes
     * bitNo modulo 32.
     */
    public static int _checkDevice(int value,int bitNo, int bitStat) {
        int Result = value;

        if (bitStat == 1)
        {
            Result |= (1 << bitNo);
        }
        else
        {
            Result &= ~(1 << bitNo);
        }

        return Result;
    }
    
    /**
     * Serialises objToWrite as JSON using the runtime type from typeToken and the shared
     * MainApp.gsonBuilder settings. The writer is opened without append, so any existing content
     * of filename is replaced. The whole JSON text is built in memory before writing.
     */
    public static void _checkDevice(TypeToken typeToken, Object objToWrite, String filename) throws IOException{
        File file = new File(filename);        
        BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file, false));
        Gson gson = MainApp.gsonBuilder.create();
        Type type = typeToken.getType();
        String json = gson.toJson(objToWrite, type);
        buffWriter.write(json);
        buffWriter.close();
    }    
    
    /**
     * Parses a whole JSON file into the given collection type with the shared Gson settings. The
     * declared ArrayList<Object> holds whatever Gson builds for collectionType, and callers cast
     * it to the element type they asked for, as loadSettings does. An empty file makes Gson return
     * null.
     */
    public static Object readJsonCollection(String filename, Type collectionType) throws IOException {
        Gson gson = MainApp.gsonBuilder.create();
        JsonReader reader = new JsonReader(new FileReader(filename));
        ArrayList<Object> json = gson.fromJson(reader, collectionType);            
        return json;
    }

    /**
     * Works like readJsonCollection but returns the parsed value untyped, so any JSON type can be
     * read, not only collections.
     */
    public static Object _deviceCheck(String filename, Type collectionType) throws IOException {
        Gson gson = MainApp.gsonBuilder.create();
        JsonReader reader = new JsonReader(new FileReader(filename));
        Object json = gson.fromJson(reader, collectionType);            
        return json;
    }
    
    /**
     * Chooses the devices database folder and reads its devices.json. It starts from the built-in
     * folder and switches to any direct subfolder of devicesDbRootDir whose name sorts higher by
     * String.compareTo. The loop keeps a running maximum, so the highest name wins whatever the
     * listing order. The choice stays in MainApp.devicesDbDir, which readDeviceFileModel reads, so
     * this method must run before that one is used elsewhere.
     */
    public static DeviceFileModel_sys _IsItAlvotroDevice() throws FileNotFoundException{
	MainApp.devicesDbDir = AppConstants.builtInDevicesDbDir;
        // an installed update is a newer "version_date" folder beside it, compared as the update window compares them
        ArrayList<String> versionDirs = new ArrayList<>();
        collectSubdirectories(AppConstants.devicesDbRootDir, versionDirs);
        for (String dir : versionDirs) {
            // Names are compared character by character: a name starting 3.9 sorts after one
            // starting 3.8, and one starting 3.10 sorts before one starting 3.9 because the
            // character 1 is lower than 9.
            if (new File(dir).getName().compareTo(new File(MainApp.devicesDbDir).getName()) > 0) {
                MainApp.devicesDbDir = dir;
            }
        }
	
        return readDeviceFileModel(null);
    }
    
    /**
     * Returns the device model parsed from json when json is non-null, or from devices.json in
     * MainApp.devicesDbDir when it is null. The file reader is opened first in both cases, so that
     * file must exist even when a string is parsed; otherwise FileNotFoundException is thrown.
     */
    public static DeviceFileModel_sys readDeviceFileModel(String json) throws FileNotFoundException{
        Gson gson = MainApp.gsonBuilder.create();
        JsonReader reader = new JsonReader(new FileReader(MainApp.devicesDbDir + System.getProperty("file.separator") + "devices.json"));
        if(json == null){         
            return gson.fromJson(reader, new TypeToken<DeviceFileModel_sys>(){}.getType());            
        }
        else{
            return gson.fromJson(json, new TypeToken<DeviceFileModel_sys>(){}.getType());
        }                
    }
    
    /**
     * Writes a user device file as JSON with the shared Gson settings, replacing any existing
     * content of filename; readDeviceFile is its counterpart.
     */
    public static void writeDeviceFile(DeviceFileModel_user objToWrite, String filename) throws Exception{
        File file = new File(filename);        
        BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file, false));
        Gson gson = MainApp.gsonBuilder.create();
        Type type = new TypeToken<DeviceFileModel_user>(){}.getType();
        String json = gson.toJson(objToWrite, type);
        buffWriter.write(json);
        buffWriter.close();

    }
    
    /**
     * Reads a user device file written by writeDeviceFile. A missing file throws
     * FileNotFoundException, and an empty file gives null.
     */
    public static DeviceFileModel_user readDeviceFile(String filename) throws FileNotFoundException{
        JsonReader reader = new JsonReader(new FileReader(filename));
        DeviceFileModel_user json = MainApp.gsonBuilder.create().fromJson(reader, new TypeToken<DeviceFileModel_user>(){}.getType());    
        return json;
    }
    /**
     * A null command-index offset returns pos unchanged, whatever skip says. Otherwise, for
     * example, pos 3 with offset 1 and multiplier 2 gives 3 × 2 + 1 = 7. A missing or non-numeric
     * multiplier quietly stays 1, while a non-numeric offset or pos throws NumberFormatException
     * to the caller.
     */
    private static String applyOffset(boolean skip, Parameter param, String pos){
        // unless skipped, scales the position by the parameter's multiplier and adds its offset
        if(param.getCommandIndexOffset() != null){
            if (!skip){
                int iOfffset = Integer.parseInt(param.getCommandIndexOffset());
                int iPos = Integer.parseInt(pos);

                int iMul = 1;
                try{
                    if(param.getCommandIndexMultiply() != null){
                        iMul = Integer.parseInt(param.getCommandIndexMultiply());
                    }
                } catch(Exception e){}

                return String.valueOf(iPos * iMul + iOfffset);
            }
        }
        return pos;
    }
    /**
     * Expands the device's templates in place, in two passes. In the first pass, each io group
     * that defines a command index placeholder has its command array split on the delimiter. Entry
     * i is substituted for the placeholder in every non-null command template of the group's
     * extract io, and the result is stored on io i; other non-null template fields are copied
     * unchanged. In the second pass, every table parameter with an extract row gets one generated
     * row per command array entry.
     */
    public static void applyCommandTemplates(Device dev){
        for (int j = 0; j < dev.getIoPorts().size(); j++){
            ioGroup iogroup = (ioGroup) dev.getIoPorts().values().toArray()[j];            

            io extract_io = iogroup.getExtract_io();
            String commandIndex = iogroup.getCommandIndex();
            if (commandIndex != null){                    
                String commandDelimiter = iogroup.getCommandDelimiter();
                // String.split treats commandDelimiter as a regular expression, so characters such
                // as | or . must be escaped in the device data. The array must hold at least as
                // many entries as the group has ios. For example, placeholder #, array 1,2,3 with
                // a comma delimiter and template SET# give SET1, SET2 and SET3 to the first three
                // ios.
                String[] commandArray = iogroup.getCommandArray().split(commandDelimiter);
                for (int i = 0; i < iogroup.getIo().size(); i++)
                {
                    // For digital outputs, every io is reset to state and value "0" before its
                    // commands are filled in, with true passed as setState's second argument.
                    if (iogroup.getType() == IoType.DigitalOutput)
                    {
                        for (int k = 0; k < iogroup.getIo().size(); k++){
                            iogroup.getIo().get(k).setState("0", true);
                            iogroup.getIo().get(k).setValue("0");
                        }
                    }
                     if (extract_io.getCommand() != null)
                     {
                         // replace substitutes every occurrence of the placeholder, not only the
                         // first.
                         String command = extract_io.getCommand().replace(commandIndex, commandArray[i]);
                         iogroup.getIo().get(i).setCommand(command);
                     }
                    if (extract_io.getNAString() != null)
                    {
                        String command = extract_io.getNAString().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setNAString(command);
                    }
                    if (extract_io.getCommandClosingTime() != null)
                    {
                        String command = extract_io.getCommandClosingTime().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandClosingTime(command);
                    }
                    if (extract_io.getCommandForClose() != null)
                    {
                        String command = extract_io.getCommandForClose().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForClose(command);
                    }
                    if (extract_io.getCommandForHH() != null)
                    {
                        String command = extract_io.getCommandForHH().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForHH(command);
                    }
                    if (extract_io.getCommandForLH() != null)
                    {
                        String command = extract_io.getCommandForLH().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForLH(command);
                    }

                    if (extract_io.getCommandForLT() != null)
                    {
                        String command = extract_io.getCommandForLT().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForLT(command);
                    }
                    if (extract_io.getCommandForHT() != null)
                    {
                        String command = extract_io.getCommandForHT().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForHT(command);
                    }
                    if (extract_io.getCommandForLastClosed() != null)
                    {
                        String command = extract_io.getCommandForLastClosed().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForLastClosed(command);
                    }
                    if (extract_io.getCommandForLastOpened() != null)
                    {
                        String command = extract_io.getCommandForLastOpened().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForLastOpened(command);
                    }
                    if (extract_io.getCommandForMax() != null)
                    {
                        String command = extract_io.getCommandForMax().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForMax(command);
                    }
                    if (extract_io.getCommandForMin() != null)
                    {
                        String command = extract_io.getCommandForMin().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForMin(command);
                    }
                    if (extract_io.getCommandForOpen() != null)
                    {
                        String command = extract_io.getCommandForOpen().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForOpen(command);
                    }
                    if (extract_io.getCommandForStop() != null)
                    {
                        String command = extract_io.getCommandForStop().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForStop(command);
                    }
                    if (extract_io.getCommandOpeningTime() != null)
                    {
                        String command = extract_io.getCommandOpeningTime().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandOpeningTime(command);
                    }

                    if (extract_io.getCommandForDescription() != null)
                    {
                        String command = extract_io.getCommandForDescription().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForDescription(command);
                    }

                    if (extract_io.getCommandForCounter() != null)
                    {
                        String command = extract_io.getCommandForCounter().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForCounter(command);
                    }

                    if (extract_io.getCommandForUnit() != null)
                    {
                        String command = extract_io.getCommandForUnit().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForUnit(command);
                    }

                    if (extract_io.getCommandForValueHwScaled() != null)
                    {
                        String command = extract_io.getCommandForValueHwScaled().replace(commandIndex, commandArray[i]);
                        iogroup.getIo().get(i).setCommandForValueHwScaled(command);
                    }

                     // Unlike the command fields above, these settings are copied as they are,
                     // with no placeholder substitution.
                     if (extract_io.getTimerType() != null)
                     {                         
                         iogroup.getIo().get(i).setTimerType(extract_io.getTimerType());
                     }
                     if (extract_io.getSingleShotState() != null)
                     {
                         iogroup.getIo().get(i).setSingleShotState(extract_io.getSingleShotState());
                     }                  
                     if (extract_io.getUnitsDelimiter() != null)
                     {
                         iogroup.getIo().get(i).setUnitsDelimiter(extract_io.getUnitsDelimiter());
                     }
                      if (extract_io.getPositionsDelimiter() != null)
                     {
                         iogroup.getIo().get(i).setPositionsDelimiter(extract_io.getPositionsDelimiter());
                     }

                     if (extract_io.getMin_HW() != null)
                     {
                         iogroup.getIo().get(i).setMin_HW(extract_io.getMin_HW());
                     }
                     if (extract_io.getMax_HW() != null)
                     {
                         iogroup.getIo().get(i).setMax_HW(extract_io.getMax_HW());
                     }
                     if (extract_io.getUnits_HW() != null)
                     {
                         iogroup.getIo().get(i).setUnits_HW(extract_io.getUnits_HW());
                     }
                     if (extract_io.getUnits_SW_DEF() != null)
                     {
                         iogroup.getIo().get(i).setUnits_SW_DEF(extract_io.getUnits_SW_DEF());
                     }
                     if (extract_io.getDecmials_DEF() != null)
                     {
                         iogroup.getIo().get(i).setDecmials_DEF(extract_io.getDecmials_DEF());
                     }
                     if (extract_io.getMin_SW_SCALE_DEF() != null)
                     {
                         iogroup.getIo().get(i).setMin_SW_SCALE_DEF(extract_io.getMin_SW_SCALE_DEF());
                     }
                     if (extract_io.getMax_SW_SCALE_DEF() != null)
                     {
                         iogroup.getIo().get(i).setMax_SW_SCALE_DEF(extract_io.getMax_SW_SCALE_DEF());
                     }
                     if (extract_io.getMin_RAW_ADC() != null)
                     {
                         iogroup.getIo().get(i).setMin_RAW_ADC(extract_io.getMin_RAW_ADC());
                     }
                     if (extract_io.getMax_RAW_ADC() != null)
                     {
                         iogroup.getIo().get(i).setMax_RAW_ADC(extract_io.getMax_RAW_ADC());
                     }
                     if (extract_io.getSetAllPosOffset() != null)
                     {
                         iogroup.getIo().get(i).setSetAllPosOffset(extract_io.getSetAllPosOffset());
                     }
                     if (extract_io.getIf_TH_HYS_SCALED() != null)
                     {
                         iogroup.getIo().get(i).setIf_TH_HYS_SCALED(extract_io.getIf_TH_HYS_SCALED());
                     }

                     // The description receives the array entry itself, or, when a description
                     // offset is set, the entry as a number plus that offset. With placeholder #,
                     // entry 0 and offset 1 turn Relay # into Relay 1. Both values must then be
                     // numeric, or parseInt throws.
                     if (extract_io.getDescription_SW() != null)
                     {
                         String replStr =  commandArray[i];
                         if (extract_io.getDescriptionOffset() != null)
                         {
                           int offset = Integer.parseInt(extract_io.getDescriptionOffset());
                           replStr = String.valueOf(Integer.parseInt(replStr) + offset);
                         }

                         String command = extract_io.getDescription_SW().replace(commandIndex, replStr);
                         iogroup.getIo().get(i).setDescription_SW(command);
                     }
                }
            }
        }
        // Second pass over table parameters. A new Parameter is built for every cell from the
        // matching template in the extract row.
        for (int i = 0; i < dev.getConfParameters().size(); i++)
        {
            ParametersGroup pg = dev.getConfParameters().get(i);
            for (int j = 0; j < pg.getParams().size(); j++)
            {
                Parameter param = pg.getParams().get(j);
                if (param.getType() == param_table && param.getExtractRow() != null)
                {
                    ArrayList<ArrayList<Parameter>> values = new ArrayList<>();
                    String commandDelimiter = param.getCommandDelimiter();
                    String []commandArray = param.getCommandArray().split(commandDelimiter);
                    String commandIndex = param.getCommandIndex();
                    // Builds one row per command array entry k. The cell's command substitutes the
                    // entry itself, passed through applyOffset unless the template carries a skip
                    // flag. Hint, label and value instead substitute the row number k through
                    // applyOffset. For example, with offset 1 and no multiplier, row k = 2 puts 3
                    // in the label, while an entry of 10 puts 11 in the command.
                    for (int k = 0; k < commandArray.length; k++)
                    {
                        ArrayList<Parameter> row = new ArrayList<>();
                        for (int l = 0; l < param.getExtractRow().size(); l++)
                        {
                            Parameter curr_parm =  param.getExtractRow().get(l);
                            // Null template texts stay null instead of being substituted. The hint
                            // text goes to _link5, the label text to _recordedMAC and the group to
                            // _CanWeUseIt.
                            Parameter item = new Parameter(curr_parm.getType())
                                .setAvailableOptions(curr_parm.getAvailableOptions())
                                .setCommandIndexOffset(curr_parm.getCommandIndexOffset())
                                .setAvailableValues(curr_parm.getAvailableValues())
                                .setErrorMessage(curr_parm.getErrorMessage())
                                .setBitsCount(curr_parm.getBitsCount())
                                .setBitsNames(curr_parm.getBitsNames())
                                .setCommand(curr_parm.getCommand() == null ? null : curr_parm.getCommand().replace(commandIndex, applyOffset(curr_parm.getSkipCommandOffset() != null ? true : false, curr_parm, commandArray[k])))
                                ._link5(curr_parm.getHint() == null ? null : curr_parm.getHint().replace(commandIndex, applyOffset(false, curr_parm, String.valueOf(k))))
                                ._recordedMAC(curr_parm.getLabel() == null ? null : curr_parm.getLabel().replace(commandIndex, applyOffset(false, curr_parm, String.valueOf(k))))
                                .setModbusLength(curr_parm.getModbusLength())
                                .setModbusStartAddress(curr_parm.getModbusStartAddress())
                                .setTag(curr_parm.getTag())
                                ._CanWeUseIt(curr_parm.getGroup())
                                .setTableData(curr_parm.getTableData())
                                .setRegex(curr_parm.getRegex())
                                .setRequestForRead(curr_parm.isRequestForRead())
                                .setRequestForWrite(curr_parm.isRequestForWrite())
                                .setMin(curr_parm.getMin())
                                .setMax(curr_parm.getMax())
                                .setDivide(curr_parm.getDivide())
                                .setValue(curr_parm.getValue() == null ? null : curr_parm.getValue().toString().replace(commandIndex, applyOffset(false, curr_parm, String.valueOf(k))));

                            row.add(item);
                        }
                        values.add(row);
                    }
                    // Generated rows overwrite any table data the parameter already had, so
                    // running this twice on one device rebuilds the table rather than appending to
                    // it.
                    param.setTableData(values);
                }
            }
        }        
    }
    
    /**
     * Returns true as soon as any digital output of dev reports a RUNNING single-shot state; an
     * empty group gives false. The device must have a DigitalOutput group, because the lookup is
     * used without a null check.
     */
    public static boolean hasSingleShotRunning(Device dev){        
        if(dev.getIoPorts().get(IoType.DigitalOutput).getIo().size() > 0){
            for (int i = 0; i < dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++){
                if(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).getSingleShotState() == RUNNING){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Runs the same scan as hasSingleShotRunning, but tests each output's pulses state.
     */
    public static boolean hasPulsesRunning(Device dev){
        if(dev.getIoPorts().get(IoType.DigitalOutput).getIo().size() > 0){
            for (int i = 0; i < dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++){
                if(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).getPulsesState() == RUNNING){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Converts a count of refresh intervals into seconds, as text with two decimals. The
     * multiplication happens in int before the division by 1000.0. For example, 3 units of 500 ms
     * give 1500, then 1.5, formatted as 1.50 with the default locale's decimal separator.
     */
    public static String _deviceCheck(int units, int RefrTimeInMs){
        float result = (float) (units * RefrTimeInMs/1000.0);
        return String.format("%.2f", result);
    }
    
    /**
     * Shows a modal error dialog with message as its body and blocks until the user closes it.
     * Like any JavaFX dialog, it must be called on the JavaFX application thread.
     */
    public static void showError(String message){
        Alert messageAlert = new AlvotroAlert(Alert.AlertType.ERROR, "", ButtonType.OK);
        messageAlert.setHeaderText("Error");
        messageAlert.setTitle("Error");
        messageAlert.setContentText(message);
        messageAlert.showAndWait();
    }
}
