/*
 * Groups the io points of one IoType shown under a tab name, together with group-wide commands and
 * delimiters and flags for reading or writing every point at once. The write-all request is a
 * Request object toggled by setRequestForWriteAll and clearRequestForWriteAll, while read-all is a
 * plain flag. Setters for the main configuration fields return this so they can be chained. The
 * no-argument constructor leaves extract_io and type null, while the other two create a spare io
 * for extract_io.
 */
package com.alvotro.drm_30.InputOutput;

import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.Models.Request;

import java.util.ArrayList;

public class ioGroup {
    ArrayList<String> commandsForAll;
    IoType type;
    String tabName;
    String commandIndex;
    String commandArray;
    String commandDelimiter;
    /**
     * Points of this group; every constructor creates the list, and setIo replaces it.
     */
    ArrayList<io> io;
    boolean requestForReadAll;
    /**
     * Initialized at declaration so every constructor gets one, letting isRequestForWriteAll skip
     * a null check.
     */
    Request requestForWriteAll = new Request();
    boolean enableIO;
    /**
     * Separate io held outside the list; null after the no-argument constructor.
     */
    io extract_io;

    boolean forceRefresh;

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public io getExtract_io() {
        return extract_io;
    }

    public void setExtract_io(io extract_io) {
        this.extract_io = extract_io;
    }

    public String getCommandIndex() {
        return commandIndex;
    }

    public void setCommandIndex(String commandIndex) {
        this.commandIndex = commandIndex;
    }

    public String getCommandArray() {
        return commandArray;
    }

    public void setCommandArray(String commandArray) {
        this.commandArray = commandArray;
    }

    public String getCommandDelimiter() {
        return commandDelimiter;
    }

    public void setCommandDelimiter(String commandDelimiter) {
        this.commandDelimiter = commandDelimiter;
    }

    public boolean isEnableIO() {
        return enableIO;
    }

    public ioGroup setEnableIO(boolean enableIO) {
        this.enableIO = enableIO;
        return this;
    }

    public String getTabName() {
        return tabName;
    }

    public ioGroup setTabName(String tabName) {
        this.tabName = tabName;
        return this;
    }

    /**
     * Returns the live list, so additions by callers change this group.
     */
    public ArrayList<io> getIo() {
        return io;
    }

    public ioGroup setIo(ArrayList<io> io) {
        this.io = io;
        return this;
    }

    public boolean isRequestForReadAll() {
        return requestForReadAll;
    }

    public ioGroup setRequestForReadAll(boolean requestForReadAll) {
        this.requestForReadAll = requestForReadAll;
        return this;
    }

    public Request getRequestForWriteAll() {
        return requestForWriteAll;
    }

    public boolean isRequestForWriteAll() {
        return requestForWriteAll.isEnabled();
    }

    /**
     * Enables the group's write request and records its type; calling again before clearing only
     * replaces the type.
     */
    public void setRequestForWriteAll(RequestType type) {
        this.requestForWriteAll.setEnabled(true);
        this.requestForWriteAll.setType(type);
    }

    public void clearRequestForWriteAll() {
        this.requestForWriteAll.setEnabled(false);
    }

    public ArrayList<String> getCommandsForAll() {
        return commandsForAll;
    }

    public ioGroup setCommandsForAll(ArrayList<String> commandsForAll) {
        this.commandsForAll = commandsForAll;
        return this;
    }

    public IoType getType() {
        return type;
    }

    public ioGroup setType(IoType type) {
        this.type = type;
        return this;
    }

    public ioGroup() {
        io = new ArrayList<>();
        commandsForAll = new ArrayList<>();
    }

    public ioGroup(IoType type) {
        this.type = type;
        io = new ArrayList<>();
        commandsForAll = new ArrayList<>();
        extract_io = new io();
    }

    /**
     * Fills the list with count fresh io objects, each with its default settings; a count of 0 or
     * below leaves it empty.
     */
    public ioGroup(int count, IoType type, String tabName) {
        this.type = type;
        this.tabName = tabName;
        commandsForAll = new ArrayList<>();
        io = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            io.add(new io());
        }
        extract_io = new io();
    }
}
