package com.alvotro.drm_30;

import com.alvotro.drm_30.Controllers.MainWindowController;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Test helper: starts the program once per test run through its own start path
 * (MainApp.init and MainApp.start, as App.main launches it) and runs code on the JavaFX thread.
 * Tests run under Xvfb (see .ci/run); user.home points into target/ (see pom.xml).
 */
public final class ProgramRunner {

    private static boolean started;

    private ProgramRunner() {
    }

    public static synchronized MainWindowController start() throws Exception {
        if (!started) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            onFx(() -> {
                MainApp app = new MainApp();
                app.init();
                app.start(new Stage());
                return null;
            });
            started = true;
        }
        waitFor(() -> MainApp.getMainWindowController() != null && MainApp.getMainWindowController().getStage().isShowing()
                && MainApp.requestHandler != null && MainApp.oneWireManager != null, 60000);
        return MainApp.getMainWindowController();
    }

    public static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(50);
        }
    }
}
