package com.alvotro.drm_30.Parameter;

import com.alvotro.drm_30.Enums.ParameterType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * ParameterUtils with a parameter that has no tag before tagged ones, as the settings panels lay them out
 * (a row of three cells each): a setting found by its tag, and each grouped parameter tied to its own control.
 */
class ParameterUtilsTest {

    static ArrayList<Parameter> untaggedFirst() {
        ArrayList<Parameter> list = new ArrayList<>();
        list.add(new Parameter(ParameterType.param_string)._recordedMAC("Note").setValue("note")._CanWeUseIt("G"));
        list.add(new Parameter(ParameterType.param_readOnlyString).setTag("R")._recordedMAC("Read only").setValue("r")._CanWeUseIt("G"));
        list.add(new Parameter(ParameterType.param_string).setTag("S")._recordedMAC("Name").setValue("s")._CanWeUseIt("G"));
        return list;
    }

    @Test
    void settingAndParameterAreFoundPastAnUntaggedOne() {
        ArrayList<Parameter> list = untaggedFirst();
        assertEquals("s", ParameterUtils.findValue(list, "S"));
        assertSame(list.get(2), ParameterUtils.findParameter(list, "S"));
    }

    @Test
    void groupedParametersShowReadAndRefreshTheirOwnControls() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        ArrayList<Parameter> list = untaggedFirst();
        FutureTask<List<String>> task = new FutureTask<>(() -> {
            GridPane gp = new GridPane();
            gp.add(new Accordion(), 0, 0);
            ParameterUtils.buildAccordion(gp, list);
            GridPane group = (GridPane) ((ScrollPane) ((TitledPane) ((Accordion) gp.getChildren().get(0)).getPanes().get(0)).getContent()).getContent();
            TextField name = (TextField) group.getChildren().get(3 * 2 + 1);
            Label readOnly = (Label) group.getChildren().get(3 + 1);

            list.get(2).setValue("from device");
            ParameterUtils.updateGroupNodes(gp, list);
            list.get(1).setValue("r2");
            ParameterUtils.refreshGroupNodes(gp, list);
            List<String> res = new ArrayList<>(List.of(name.getText(), readOnly.getText()));

            name.setText("typed");
            ParameterUtils.applyGroupParameters(gp, list);
            res.add(list.get(2).getValue().toString());
            res.add(list.get(0).getValue().toString());
            return res;
        });
        Platform.runLater(task);
        assertEquals(List.of("from device", "r2", "typed", "note"), task.get(30, TimeUnit.SECONDS));
    }
}
