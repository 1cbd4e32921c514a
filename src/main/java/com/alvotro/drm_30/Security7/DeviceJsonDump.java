/*
 * Writes a list of devices to a fixed JSON file with a pretty-printing Gson. It also reads that
 * file back as a generic JSON value, whose class and text are passed to
 * OfflineDocument._checkDevice. Loading does not rebuild Device objects.
 */
package com.alvotro.drm_30.Security7;

import com.alvotro.drm_30.MainApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceJsonDump
{    
    /**
     * Both saving and loading use this one path.
     */
    public static final String FILE_PATH = "D:\\test.json" ;
      
    public static void saveDevices (ArrayList <com.alvotro.drm_30.Device.Device> devices) throws IOException {
        // try-with-resources closes the writer. Any failure, serialization errors included, is
        // rethrown wrapped in an IOException.
        try (Writer writer = new FileWriter(FILE_PATH)) {       
            Gson gson = new GsonBuilder().setPrettyPrinting().create();            
            gson.toJson(devices, writer);
        } catch (Exception e) { throw new IOException(e); }
    }
    
    public static void loadDevices () {        
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(FILE_PATH));
        } catch (FileNotFoundException ex) {
            // A missing file is logged at SEVERE and the method returns without parsing.
            Logger.getLogger(DeviceJsonDump.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }    
           
        // Uses the application's shared GsonBuilder. Parsing into Object.class gives Gson's
        // generic maps, lists, strings and numbers.
        Gson gson = MainApp.gsonBuilder.create();         
        Object json = gson.fromJson(bufferedReader, Object.class);
        
        OfflineDocument._checkDevice(json.getClass());
        OfflineDocument._checkDevice((Object) json.toString());

    }    
        
}
