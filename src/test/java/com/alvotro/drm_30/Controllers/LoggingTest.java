package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security7.DeviceLogger;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.HttpDevice;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The outputs log (Security7.DeviceLogger) of an XML device switched from its tile, the log settings
 * that decide what is logged, and the logger pane (LoggerWindowController) of the XML device: its charts drawn
 * from a logger CSV file and "Download all files" from the HTTP stand-in (which has no stop: it runs on a free
 * port until the test JVM ends).
 */
class LoggingTest {

    @TempDir
    static Path deviceLogs;
    static int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpDevice.main(new String[]{String.valueOf(port), "admin", deviceLogs.toString()});
    }

    static String setting(String tag, String value) {
        String old = ParameterUtils.findValue(MainApp.appSettings, tag).toString();
        ParameterUtils.findParameter(MainApp.appSettings, tag).setValue(value);
        return old;
    }

    static String read(Path file) throws Exception {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    static Path logFile(DeviceLogger log) {
        return Paths.get(ParameterUtils.findValue(MainApp.appSettings, "logDirectory").toString(), log.getFileName());
    }

    @Test
    void relaySwitchedFromItsTileLandsInTheDevicesCsvLogAndTheLogText() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        String old = setting("logManual", "true");
        try {
            connect(mw, dev, port);
            ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.CONNECTED, 30000);
            Button on = relayTile(mw, dev, 0)._IsItAlvotroDevice();
            ProgramRunner.onFx(() -> { on.fire(); return null; });

            DeviceLogger log = MainApp.deviceConnections.get(dev.getMyID()).getLogger();
            String line = ",XML relay board,Relay 1,manual,turned into,1,OK";
            ProgramRunner.waitFor(() -> {
                try {
                    return read(logFile(log)).contains(line);
                } catch (Exception e) {
                    return false;
                }
            }, 20000);
            ProgramRunner.waitFor(() -> log.getLogText().get().contains(line), 10000);
        } finally {
            setting("logManual", old);
            dev.setDisconnect(true);
        }
    }

    @Test
    void eachLogSettingDecidesWhetherSwitchingsOfItsKindAreLogged() throws Exception {
        ProgramRunner.start();
        DeviceLogger log = ProgramRunner.onFx(() -> new DeviceLogger("test device"));
        String[] tags = {"logManual", "logPulses", "logSchedule", "logTimer"};
        for (RequestType type : RequestType.values()) {
            String tag = tags[type.ordinal()];
            String old = setting(tag, "false");
            log.logAction(type, "off " + type);
            setting(tag, "true");
            log.logAction(type, "on " + type);
            setting(tag, old);
        }
        String text = read(logFile(log));
        for (RequestType type : RequestType.values()) {
            assertTrue(text.contains(",on " + type), text);
            assertFalse(text.contains("off " + type), text);
        }
    }

    @Test
    void chartsAreDrawnFromALoggerCsvFile(@TempDir Path loggerFiles) throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        ParameterUtils.findParameter(dev.getConnSettings(), "LoggerFilePath").setValue(loggerFiles.toString());
        // the device logger's own format: a header, then the date and 16 digital, 8 analog, 8 temperature columns
        Date now = new Date();
        StringBuilder csv = new StringBuilder("Date/Time");
        for (int i = 1; i <= 32; i++) {
            csv.append(",C").append(i);
        }
        for (int row = 0; row < 3; row++) {
            csv.append("\r\n").append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(now.getTime() - 60000 * (3 - row))));
            for (int i = 1; i <= 32; i++) {
                csv.append(",").append(i <= 16 ? row % 2 : i <= 24 ? 100 * row + i : 20.5 + row);
            }
        }
        String name = new SimpleDateFormat("yyMMdd").format(now) + "00.CSV";
        Files.write(loggerFiles.resolve(name), csv.toString().getBytes(StandardCharsets.UTF_8));

        Parent pane = loggerPane(mw, dev);
        later(() -> nodes(pane, Button.class).stream().filter(b -> "Refresh list".equals(b.getText())).findFirst().get().fire());
        assertEquals("There were found 1 files!", answerAlert("There were found", ButtonBar.ButtonData.OK_DONE));
        @SuppressWarnings("unchecked")
        ListView<String> local = (ListView<String>) nodes(pane, ListView.class).get(0);
        // a cell of the list shows the file's name, and nothing once it is reused for no file
        ProgramRunner.onFx(() -> {
            ListCell<String> cell = local.getCellFactory().call(local);
            cell.updateListView(local);
            cell.updateIndex(0);
            assertEquals(name, cell.getText());
            cell.updateIndex(1);
            assertNull(cell.getText());
            assertNull(cell.getTooltip());
            return null;
        });
        ProgramRunner.onFx(() -> { local.getSelectionModel().select(name); return null; });
        answerAlert("Success File(s) opened successfully!", ButtonBar.ButtonData.OK_DONE);

        List<ChartViewer> charts = nodes(pane, ChartViewer.class);
        XYDataset ti1 = chart(charts, "Temperature").getXYPlot().getDataset(0);
        XYDataset di2 = chart(charts, "Digital inputs").getXYPlot().getDataset(1);
        XYDataset ai3 = chart(charts, "Analog inputs").getXYPlot().getDataset(2);
        assertEquals(3, ti1.getItemCount(0));
        assertEquals("C25", ti1.getSeriesKey(0));
        assertEquals(22.5, ti1.getYValue(0, 2));
        assertEquals(1.0, di2.getYValue(0, 1));
        assertEquals(119.0, ai3.getYValue(0, 1));

        // the chart menu's Range > Default: the hardware range of the device's analog inputs
        ChartViewer aiViewer = charts.stream().filter(v -> v.getChart() == chart(charts, "Analog inputs")).findFirst().get();
        Menu range = (Menu) aiViewer.getContextMenu().getItems().stream().filter(i -> "Range".equals(i.getText())).findFirst().get();
        ProgramRunner.onFx(() -> { range.getItems().get(1).fire(); return null; });
        assertEquals(1023.0, aiViewer.getChart().getXYPlot().getRangeAxis().getUpperBound());
    }

    @Test
    void downloadAllFilesFetchesTheDevicesLoggerFilesIntoLoggerFilePath(@TempDir Path loggerFiles) throws Exception {
        Files.write(deviceLogs.resolve("20010100.CSV"), "Date/Time,C1\r\n".getBytes(StandardCharsets.UTF_8));
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        // what Connect does with the connection settings typed in
        ParameterUtils.findParameter(dev.getConnSettings(), "Port").setValue(String.valueOf(port));
        ParameterUtils.findParameter(dev.getConnSettings(), "LoggerFilePath").setValue(loggerFiles.toString());

        Parent pane = loggerPane(mw, dev);
        MenuButton download = nodes(pane, MenuButton.class).get(0);
        MenuItem all = download.getItems().stream().filter(i -> "All files".equals(i.getText())).findFirst().get();
        ProgramRunner.onFx(() -> { all.fire(); return null; });
        answerAlert("Success Download complete", ButtonBar.ButtonData.OK_DONE);

        assertEquals("Date/Time,C1\r\n", read(loggerFiles.resolve("20010100.CSV")));

        // a file that can't be saved (its folder is missing) is an error, not a download
        ParameterUtils.findParameter(dev.getConnSettings(), "LoggerFilePath").setValue(loggerFiles.resolve("missing").toString());
        ProgramRunner.onFx(() -> { all.fire(); return null; });
        assertTrue(answerAlert("Error", ButtonBar.ButtonData.OK_DONE).startsWith("Error downloading file 20010100.CSV"));
    }

    @Test
    void remoteListOfAnUnreachableDeviceIsAnError() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ParameterUtils.findParameter(dev.getConnSettings(), "Port").setValue(String.valueOf(closed));

        Parent pane = loggerPane(mw, dev);
        Button refresh = nodes(pane, Button.class).stream().filter(b -> "Refresh list".equals(b.getText())).skip(1).findFirst().get();
        later(refresh::fire);
        assertTrue(answerAlert("Error", ButtonBar.ButtonData.OK_DONE).startsWith("Error loading remote files"));
    }

    /** the logger pane of the device, built as showing its Logger tab builds it */
    static Parent loggerPane(MainWindowController mw, Device dev) throws Exception {
        return ProgramRunner.onFx(() -> {
            if (mw.devData.get(dev.getMyID()).getMonPanelsMap().get(IoType.Logger) == null) {
                mw.devData.get(dev.getMyID()).getMonTabsMap().get(IoType.Logger).updatePanel();
            }
            return mw.devData.get(dev.getMyID()).getMonPanelsMap().get(IoType.Logger).getDeviceGrid();
        });
    }

    static JFreeChart chart(List<ChartViewer> charts, String title) {
        return charts.stream().map(ChartViewer::getChart).filter(c -> title.equals(c.getTitle().getText())).findFirst().get();
    }

    /** the nodes of a type under a node, also inside split panes, tabs and titled panes whose skins are not built */
    static <T> List<T> nodes(Node node, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        List<Node> children = new ArrayList<>();
        if (node instanceof SplitPane) {
            children.addAll(((SplitPane) node).getItems());
        } else if (node instanceof TabPane) {
            for (Tab t : ((TabPane) node).getTabs()) {
                children.add(t.getContent());
            }
        } else if (node instanceof TitledPane) {
            children.add(((TitledPane) node).getContent());
        } else if (node instanceof ScrollPane) {
            children.add(((ScrollPane) node).getContent());
        } else if (node instanceof Parent && !(node instanceof ChartViewer) && !(node instanceof ListView)) {
            children.addAll(((Parent) node).getChildrenUnmodifiable());
        }
        for (Node child : children) {
            found.addAll(nodes(child, type));
        }
        return found;
    }
}
