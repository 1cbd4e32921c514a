package com.alvotro.drm_30.Security7;

import java.io.File;

/**
 * Static constants of the program: the data directories and files (all under
 * one root in the user's home folder, each parent listed before its children
 * so that mkdir can create them in order), the value lists of the schedule
 * cron builder and the font size limits of ResponsiveLabel.
 */
public class AppConstants {

    //<editor-fold defaultstate="collapsed" desc="data directories and files">
    /**
     * program data root
     */
    public static final String rootDir = System.getProperty("user.home") + File.separator + "DRM_30";
    /**
     * devices database root, one folder per "version_date"
     */
    public static final String devicesDbRootDir = rootDir + File.separator + "DevicesDB";
    /**
     * devices database folder of the built-in devices.json
     */
    public static final String builtInDevicesDbDir = devicesDbRootDir + File.separator + "3.8" + "_" + "10.08.2023";
    /**
     * device images
     */
    public static final String imagesDir = builtInDevicesDbDir + File.separator + "Images";
    /**
     * log files
     */
    public static final String logsDir = rootDir + File.separator + "Logs";
    /**
     * user io images
     */
    public static final String ioImagesDir = rootDir + File.separator + "IOImages";
    /**
     * data folder
     */
    public static final String dataDir = rootDir + File.separator + "Data";
    /**
     * built-in themes
     */
    public static final String themesDir = rootDir + File.separator + "Themes";
    /**
     * custom themes
     */
    public static final String customThemesDir = rootDir + File.separator + "CustomThemes";
    /**
     * application settings file
     */
    public static final String settingsFilePath = rootDir + File.separator + "settings.json";
    /**
     * last session file
     */
    public static final String parametersFilePath = rootDir + File.separator + "parameters.json";
    /**
     * marker file: initialisation in progress
     */
    public static final String initLockFilePath = rootDir + File.separator + "init.lock";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="schedule cron builder">
    /**
     * every N seconds/minutes
     */
    public static final String[] secondMinuteSteps = numbers(1, 59, false);
    /**
     * seconds/minutes
     */
    public static final String[] secondMinuteValues = numbers(0, 59, true);
    /**
     * every N hours
     */
    public static final String[] hourSteps = numbers(1, 23, false);
    /**
     * hours
     */
    public static final String[] hourValues = numbers(0, 23, true);
    /**
     * every N months
     */
    public static final String[] monthSteps = numbers(1, 12, false);
    /**
     * months
     */
    public static final String[] monthNames = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    /**
     * every N days of week
     */
    public static final String[] weekdaySteps = numbers(1, 7, false);
    /**
     * days of week
     */
    public static final String[] weekdayNames = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    /**
     * days of month
     */
    public static final String[] monthDays = numbers(1, 31, true);
    /**
     * days of month as ordinals
     */
    public static final String[] monthDayOrdinals = {"1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th",
        "11th", "12th", "13th", "14th", "15th", "16th", "17th", "18th", "19th", "20th",
        "21st", "22nd", "23rd", "24th", "25th", "26th", "27th", "28th", "29th", "30th", "31st"};
    /**
     * weekday of the month
     */
    public static final String[] weekOrdinals = {"first", "second", "third", "fourth", "fifth"};
    //</editor-fold>

    /**
     * ResponsiveLabel minimum font size
     */
    public static final int labelMinFontSize = 10;
    /**
     * ResponsiveLabel maximum font size
     */
    public static final int labelMaxFontSize = 40;

    private static String[] numbers(int from, int to, boolean twoDigits) {
        String[] res = new String[to - from + 1];
        for (int i = from; i <= to; i++) {
            res[i - from] = twoDigits ? String.format("%02d", i) : String.valueOf(i);
        }
        return res;
    }
}
