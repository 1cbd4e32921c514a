/*
 * Starts the JavaFX application by passing MainApp's class to the launcher.
 */
package com.alvotro.drm_30;

/**
 * JavaFX App
 */
public class App{

    public static void main(String[] args) {
        MainApp.launch(MainApp.class);
    }
    
}
