/*
 * Drives a JavaFX window that edits Quartz cron schedules for one device's outputs and keeps them
 * in that device's scheduler. The constructor builds one radio/combo/checkbox editor per cron
 * field; each editor writes its field text into a string property, and buildCronExpression joins
 * the seven properties. update(Device) rebuilds the output panes for the device's digital, analog
 * and garage door ports. It must run before any button handler, because they read dev, tableList
 * and the output control lists it creates. Selecting a table row runs the reverse path, parsing a
 * stored expression back into the editors and output controls.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.GarrageDoorStates;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ioStates;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.EventModelGUI;
import com.alvotro.drm_30.Models.ScheduleJob;
import com.alvotro.drm_30.Models.ScheduleModel;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.AppConstants;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class ScheduleWindowController extends Controller
{

	@FXML
	GridPane schedulePane;

	/**
	 * Cell values come from ScheduleModel properties wired in the constructor; the output columns
	 * stay hidden unless update finds ports of that kind.
	 */
	@FXML
	TableColumn<ScheduleModel, String> pwmCol, relaysCol, relaysStateCol, gdCol,
			cronExprCol, nextCol;
	@FXML
	GridPane ioGP, timeGP, weeklyGP;
	@FXML
	TableView<ScheduleModel> table;
	@FXML
	ToggleButton enableSchedule;
	@FXML
	AnchorPane secAP, minAP, hourAP, monthAP, yearAP, dayAP;

	/**
	 * Display mirrors of the seven cron properties, bound one-to-one in the constructor.
	 */
	@FXML
	TextField tfSeconds, tfMinutes, tfHours, tfDays, tfWeekDays, tfMonths,
			tfYears;
	@FXML
	Button addBtn, setBtn, delBtn, dellAllBtn, importBtn, exportBtn;
	@FXML
	GridPane sskipGP;

	TitledPane do_pane;
	TitledPane ao_pane, gd_pane;
	GridPane parentGP;
	Device dev;
	/**
	 * The tooltip and control lists run parallel to the device's port lists: element i belongs to
	 * port i of that kind, which is how validation, model building and showSchedule pair them up.
	 */
	ArrayList<Tooltip> do_tooltips;
	ArrayList<Tooltip> ao_tooltips, gd_tooltips;
	ArrayList<CheckBox> do_checkboxes;
	ArrayList<TextField> ao_textfields;
	ArrayList<ComboBox<GarrageDoorStates>> gd_combos;
	/**
	 * Their listeners write straight into dev, so dev must be set before any of these toggles
	 * changes state.
	 */
	ToggleButton s_skipDO, s_skipAO, s_skipGD;
	/**
	 * A copy of dev.schedules made in update, since FXCollections.observableArrayList copies the
	 * given collection; every add, set or removal below is applied to both lists.
	 */
	ObservableList<ScheduleModel> tableList;
	/**
	 * Decides how digital outputs are stored: SET_ALL keeps one 0/1 flag per output, any other
	 * state keeps the 1-based numbers of the ticked outputs. The constructor replaces this initial
	 * instance.
	 */
	ComboBox<ioStates> doState = new ComboBox<>();
	/**
	 * Current text of each cron field, written by the editors' listeners and read by
	 * buildCronExpression.
	 */
	SimpleStringProperty sSec, sMin, sHour, sDay, sWeekDay, sMonth, sYear,
			sTotalCrone;
	
	Image imgSkip = new Image( "/img/app_icons/skip.png" );

	/**
	 * Handles returned by buildTimeField and buildDayField; showSchedule drives their radios,
	 * combos and checkboxes through them.
	 */
	EventModelGUI secGUI, minGUI, hourGUI, dayGUI, monthGUI, yearGUI;

	/**
	 * Checkboxes per row in the value grids; 24 labels become two rows of ten and a row of four.
	 */
	static final int ITEMS_PER_ROW = 10;
	/**
	 * Refreshes tooltip text after port descriptions change. The tooltip lists are built in
	 * update, so this must run after update and needs one tooltip per port.
	 */
	public void updateToolTips()
	{
			for (int i = 0; i < dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++) 
				do_tooltips.get(i).setText(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).getDescription_HW_SW());
			for (int i = 0; i < dev.getIoPorts().get(IoType.GarrageDoor).getIo().size(); i++) 
				gd_tooltips.get(i).setText(dev.getIoPorts().get(IoType.GarrageDoor).getIo().get(i).getDescription_HW_SW());
			for (int i = 0; i < dev.getIoPorts().get(IoType.AnalogOutput).getIo().size(); i++) 
				ao_tooltips.get(i).setText(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getDescription_HW_SW());
	}

	/**
	 * Names the port and its allowed range, taken from its default scale limits.
	 */
	private void showValueError(io ioItem)
	{
		Alert messageAlert = new AlvotroAlert(AlertType.ERROR);
		messageAlert.setHeaderText("Error in " + ioItem.getDescription_HW_SW()
				+ " value");
		messageAlert.setTitle("Error");
		messageAlert.setContentText("Value must be integer number, greather or equal than "
				+ ioItem.getMin_SW_SCALE_DEF() +
				" and less or equal than " + ioItem.getMax_SW_SCALE_DEF());
		messageAlert.showAndWait();
	}

	/**
	 * Checks every analog text field against its port's limits and stops at the first bad one with
	 * an alert, so the user fixes one field at a time. The limits are parsed outside the try, so
	 * they must be integer strings. Example: limits 0 and 100 with text 150 fail the upper check,
	 * and text 1.5 fails parseInt.
	 */
	boolean isAnalogValuesValid()
	{
		if (dev.getIoPorts().get(IoType.AnalogOutput).getIo().size() > 0)
		{
			for (int i = 0; i < dev.getIoPorts().get(IoType.AnalogOutput).getIo().size(); i++)
			{
				int val,min_val,max_val;
				try {
					val = Integer.parseInt(ao_textfields.get(i).getText());
				} catch (Exception e) {
					showValueError(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i));
					return false;
				}
				min_val = Integer.parseInt(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getMin_SW_SCALE_DEF());
				max_val = Integer.parseInt(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getMax_SW_SCALE_DEF());
				
				if (val < min_val)
				{
					showValueError(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i));
					return false;
				}
				
				if (val > max_val)
				{
					showValueError(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i));
					return false;
				}
			}	
		}
		return true;
	}

	/**
	 * Lays out one numbered label above one text field per analog port, both sharing one tooltip.
	 * The fields start at 1 and are appended to ao_textfields, which update empties beforehand,
	 * while the tooltip list is recreated here.
	 */
	GridPane buildAnalogPane(String name)
	{
		GridPane itemsGP = new GridPane();
		ao_tooltips = new ArrayList<Tooltip>();
		
		for (int i = 0; i < dev.getIoPorts().get(IoType.AnalogOutput).getIo().size(); i++)
		{
			Label lab = new Label(String.valueOf(i + 1));
			Tooltip tt = new Tooltip();
			TextField tf = new TextField("1");
			tf.setTooltip(tt);
			lab.setTooltip(tt);
			ao_tooltips.add(tt);
			ao_textfields.add(tf);
			OfflineDocument._deviceCheck( lab );
			GridPane.setHalignment(tf, HPos.CENTER);
			lab.setAlignment(Pos.CENTER);
			itemsGP.add(lab, i, 0);
			itemsGP.add(tf, i, 1);
			
			ao_tooltips.get(i).setText(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getDescription_HW_SW());
		}
		itemsGP.setHgap(5);
		itemsGP.setVgap(5);

		s_skipAO.setText("Skip " + name);
		OfflineDocument._checkDevice( itemsGP );
		return itemsGP;
	}

	/**
	 * Puts one numbered checkbox per digital port in successive columns and the shared doState
	 * combo in the next column, so with 4 ports the combo sits in column 4.
	 */
	GridPane buildDigitalPane(String name)
	{
		GridPane itemsGP = new GridPane();
		do_tooltips = new ArrayList<Tooltip>();
		int i;
		for (i = 0; i < dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++)
		{
			CheckBox cb = new CheckBox(String.valueOf(i + 1));
			Tooltip tt = new Tooltip();
			cb.setTooltip(tt);
			do_tooltips.add(tt);
			do_checkboxes.add(cb);
			itemsGP.addColumn(i, cb);
			OfflineDocument._deviceCheck( cb );
			cb.setAlignment(Pos.CENTER);
			do_tooltips.get(i).setText(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).getDescription_HW_SW());
		}
		itemsGP.addColumn(i, doState);
		s_skipDO.setText("Skip " + name);
		OfflineDocument._checkDevice( itemsGP );
		return itemsGP;
	}

	/**
	 * One numbered label above a combo of all door states per port. Each combo starts at STOP, so
	 * an untouched door entry is stored as STOP.
	 */
	GridPane buildGarageDoorPane(String name)
	{
		GridPane itemsGP = new GridPane();
		gd_tooltips = new ArrayList<Tooltip>();
		
		for (int i = 0; i < dev.getIoPorts().get(IoType.GarrageDoor).getIo().size(); i++)
		{
			Label lab = new Label(String.valueOf(i + 1));
			Tooltip tt = new Tooltip();
			ComboBox<GarrageDoorStates> combo = new ComboBox<>();
			combo.getItems().addAll(Arrays.asList(GarrageDoorStates.values()));
			combo.getSelectionModel().select(GarrageDoorStates.STOP);
			combo.setTooltip(tt);
			lab.setTooltip(tt);
			gd_tooltips.add(tt);
			gd_combos.add(combo);
			
			OfflineDocument._deviceCheck( lab );
			GridPane.setHalignment(combo, HPos.CENTER);
			lab.setAlignment(Pos.CENTER);
			itemsGP.add(lab, i, 0);
			itemsGP.add(combo, i, 1);
			
			gd_tooltips.get(i).setText(dev.getIoPorts().get(IoType.GarrageDoor).getIo().get(i).getDescription_HW_SW());
		}
		itemsGP.setHgap(5);
		itemsGP.setVgap(5);

		s_skipGD.setText("Skip " + name);
		OfflineDocument._checkDevice( itemsGP );
		return itemsGP;
	}

	/**
	 * Reverses buildDayField's listeners. Quartz needs one of day-of-month and day-of-week to be
	 * '?', so the field that is '?' picks the group of radios, and the other field's text picks
	 * the radio and combo indexes. If neither field is '?', nothing changes. Selecting a radio
	 * fires its listener, and each later combo selection fires its own listener, so sDay and
	 * sWeekDay end up rebuilt from the controls.
	 */
	@SuppressWarnings("unchecked")
	private void setDayFields(String day, String weekday, EventModelGUI gui)
	{
		if (weekday.equalsIgnoreCase("?"))
		{
			// 'start/step': for example, '5/10' puts the step combo at index 9 and the start combo
			// at index 4.
			if (day.contains("/"))
			{
				gui.getRbs()[2].setSelected(true);
				gui.getCombos()[2].getSelectionModel().select(
						Integer.parseInt(day.split("/")[1]) - 1);
				gui.getCombos()[3].getSelectionModel().select(
						Integer.parseInt(day.split("/")[0]) - 1);
			} else if (day.equalsIgnoreCase("L"))
			{
				gui.getRbs()[5].setSelected(true);
			} else if (day.equalsIgnoreCase("LW"))
			{
				gui.getRbs()[6].setSelected(true);
			} else if (day.contains("L-"))
			{
				// 'L-3' selects the days-before-end radio with combo index 2.
				gui.getRbs()[8].setSelected(true);
				gui.getCombos()[5].getSelectionModel().select(
						Integer.parseInt(day.replace("L-", "")) - 1);
			} else if (day.contains("W"))
			{
				// Reached only after 'LW' and 'L-' are ruled out, since both contain letters this
				// test would also catch; '15W' gives the nearest-weekday radio with combo index
				// 14.
				gui.getRbs()[9].setSelected(true);
				gui.getCombos()[6].getSelectionModel().select(
						Integer.parseInt(day.replace("W", "")) - 1);
			} else
			{
				// All boxes are cleared first, then each box whose label matches a token is
				// ticked. Every change runs CheckBoxListener, so sDay is rebuilt as this goes and
				// ends as the ticked list; '1,15' ticks the boxes labelled 1 and 15, or 01, since
				// parseNumber drops one leading zero.
				gui.getRbs()[4].setSelected(true);
				for (int i = 0; i < gui.getChecks2().size(); i++)
				{
					gui.getChecks2().get(i).setSelected(false);
				}
				String[] arr = day.split(",");
				for (int i = 0; i < gui.getChecks2().size(); i++)
				{
					String arr_value = parseNumber(gui.getChecks2()
							.get(i).getText());
					for (int j = 0; j < arr.length; j++)
					{
						if (arr_value != null)
						{
							if (arr_value.equalsIgnoreCase(arr[j]))
								gui.getChecks2().get(i)
										.setSelected(true);
						} else
						{
							// Labels that are not numbers are matched by text, ignoring case.
							if (gui.getChecks2().get(i)
									.getText()
									.toUpperCase()
									.equalsIgnoreCase(arr[j]))
								gui.getChecks2().get(i)
										.setSelected(true);
						}
					}
				}
			}
		} else if (day.equalsIgnoreCase("?"))
		{
			// Day-of-week side: '*' is tested first so it is not read as a list.
			if (weekday.equalsIgnoreCase("*"))
			{
				gui.getRbs()[0].setSelected(true);
			} else if (weekday.contains("/"))
			{
				// For example, '2/3' selects step index 2 in combos[0] and start index 1 in
				// combos[1].
				gui.getRbs()[1].setSelected(true);
				gui.getCombos()[0].getSelectionModel().select(
						Integer.parseInt(weekday.split("/")[1]) - 1);
				gui.getCombos()[1].getSelectionModel().select(
						Integer.parseInt(weekday.split("/")[0]) - 1);
			} else if (weekday.contains("L"))
			{
				// '6L' puts the last-weekday combo at index 5.
				gui.getRbs()[7].setSelected(true);
				gui.getCombos()[4].getSelectionModel().select(
						Integer.parseInt(weekday.replace("L", "")) - 1);
			} else if (weekday.contains("#"))
			{
				// In 'n#m', n picks combos[8] and m picks combos[7], each minus one, so '2#3'
				// gives indexes 1 and 2.
				gui.getRbs()[10].setSelected(true);
				gui.getCombos()[7].getSelectionModel().select(
						Integer.parseInt(weekday.split("#")[1]) - 1);
				gui.getCombos()[8].getSelectionModel().select(
						Integer.parseInt(weekday.split("#")[0]) - 1);
			} else
			{
				// A weekday list, matched against the weekday checkboxes the same way as the day
				// list.
				gui.getRbs()[3].setSelected(true);
				for (int i = 0; i < gui.getChecks().size(); i++)
				{
					gui.getChecks().get(i).setSelected(false);
				}
				String[] arr = weekday.split(",");
				for (int i = 0; i < gui.getChecks().size(); i++)
				{
					String arr_value = parseNumber(gui.getChecks()
							.get(i).getText());
					for (int j = 0; j < arr.length; j++)
					{
						if (arr_value != null)
						{
							if (arr_value.equalsIgnoreCase(arr[j]))
								gui.getChecks().get(i)
										.setSelected(true);
						} else
						{
							if (gui.getChecks().get(i)
									.getText()
									.toUpperCase()
									.equalsIgnoreCase(arr[j]))
								gui.getChecks().get(i)
										.setSelected(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Loads one non-day cron field into its editor. The tests run in the order '*', '/', '-', then
	 * list, and a text containing '/' is always read as start/step. For example, '10-20' selects
	 * the range radio and puts each range combo at comboIndex of its end.
	 */
	@SuppressWarnings("unchecked")
	private void setSimpleField(String str, EventModelGUI gui)
	{
		if (str.equalsIgnoreCase("*"))
		{
			gui.getRbs()[0].setSelected(true);
		} else if (str.contains("/"))
		{
			gui.getRbs()[1].setSelected(true);
			// The step combo is picked by position, step n at index n-1; the start uses comboIndex
			// because value lists such as the years do not begin at 1.
			gui.getCombos()[0].getSelectionModel().select(
					Integer.parseInt(str.split("/")[1]) - 1);
			gui.getCombos()[1].getSelectionModel().select(
					comboIndex(gui.getCombos()[1], str.split("/")[0]));
		} else if (str.contains("-"))
		{
			gui.getRbs()[3].setSelected(true);
			gui.getCombos()[2].getSelectionModel().select(
					comboIndex(gui.getCombos()[2], str.split("-")[0]));
			gui.getCombos()[3].getSelectionModel().select(
					comboIndex(gui.getCombos()[3], str.split("-")[1]));
		} else
		{
			// List case: boxes are cleared, then those whose label parses to a token are ticked;
			// each change reruns CheckBoxListener, so '15,45' leaves the property as '15,45'.
			gui.getRbs()[2].setSelected(true);
			for (int i = 0; i < gui.getChecks().size(); i++)
			{
				gui.getChecks().get(i).setSelected(false);
			}
			String[] arr = str.split(",");
			for (int i = 0; i < gui.getChecks().size(); i++)
			{
				String arr_value = parseNumber(gui.getChecks()
						.get(i).getText());
				for (int j = 0; j < arr.length; j++)
				{
					if (arr_value != null)
					{
						if (arr_value.equalsIgnoreCase(arr[j]))
							gui.getChecks().get(i)
									.setSelected(true);
					} else
					{
						if (gui.getChecks().get(i).getText()
								.toUpperCase().equalsIgnoreCase(arr[j]))
							gui.getChecks().get(i)
									.setSelected(true);
					}
				}
			}
		}
	}

	/**
	 * Loads a saved model into every editor and output control. The expression must have seven
	 * space-separated fields, or the split indexes below run past the array. The output side
	 * depends on the saved state: for SET_ALL, do_numbers holds one flag per checkbox; otherwise
	 * it holds 1-based numbers, so ['2','4'] ticks the boxes at index 1 and 3.
	 */
	private void showSchedule(ScheduleModel newSelection)
	{
		// cron fields: sec min hour day-of-month month day-of-week year
		String sec = newSelection.getCronExpr().split(" ")[0];
		String min = newSelection.getCronExpr().split(" ")[1];
		String hour = newSelection.getCronExpr().split(" ")[2];
		String day = newSelection.getCronExpr().split(" ")[3];
		String weekday = newSelection.getCronExpr().split(" ")[5];
		String month = newSelection.getCronExpr().split(" ")[4];
		String year = newSelection.getCronExpr().split(" ")[6];
		setSimpleField(sec, secGUI);
		setSimpleField(min, minGUI);
		setSimpleField(hour, hourGUI);
		setSimpleField(month, monthGUI);
		setSimpleField(year, yearGUI);
		setDayFields(day, weekday, dayGUI);

		// SET_ALL models are read by checkbox position, so their flag list must be at least as
		// long as the current checkbox list.
		if (newSelection.getDo_state() == ioStates.SET_ALL)
		{
			for (int i = 0; i < do_checkboxes.size(); i++)
			{
				do_checkboxes.get(i).setSelected(false);
				if (newSelection.getDo_numbers().get(i)
						.equalsIgnoreCase("1"))
				{
					do_checkboxes.get(i).setSelected(true);
				}
			}
		} else
		{
			for (int i = 0; i < do_checkboxes.size(); i++)
			{
				do_checkboxes.get(i).setSelected(false);
			}
			for (int i = 0; i < newSelection.getDo_numbers().size(); i++)
			{
				int number = Integer.parseInt(newSelection.getDo_numbers()
						.get(i));
				do_checkboxes.get(number - 1).setSelected(true);
			}
		}
		doState.getSelectionModel().select(newSelection.getDo_state());
		// Analog and door values are copied by position: entry i goes to the control of port i.
		for (int i = 0; i < newSelection.getAo_states().size(); i++)
		{
			ao_textfields.get(i).setText(newSelection.getAo_states().get(i));
		}
		for (int i = 0; i < newSelection.getGd_states().size(); i++)
		{
			gd_combos.get(i)
					.getSelectionModel()
					.select(newSelection.getGd_states().get(i));
		}
	}

	/**
	 * Rebinds the window to a device. It copies the device's schedules into tableList, rebuilds
	 * one titled pane per output kind that has ports, and puts each kind's skip toggle in the next
	 * column of sskipGP. dev is assigned first because setting the skip toggles fires listeners
	 * that write into dev.
	 */
	public void update(Device dev)
	{
		this.dev = dev;
		enableSchedule.setSelected(dev.isEnableSchedule());
		tableList = FXCollections.observableArrayList(dev.schedules);
		table.setItems(tableList);
		pwmCol.setVisible(false);
		relaysCol.setVisible(false);
		relaysStateCol.setVisible(false);
		gdCol.setVisible(false);

		// The control lists are renewed here, and the build*Pane helpers only append to them, so
		// each update starts from empty lists.
		sskipGP.getChildren().clear();
		do_checkboxes = new ArrayList<>();
		ao_textfields = new ArrayList<>();
		gd_combos = new ArrayList<>();
		int row = 0;
		ioGP.getChildren().clear();
		if (dev.getIoPorts().get(IoType.DigitalOutput).getIo().size() > 0)
		{
			String DoName = dev.getIoPorts().get(IoType.DigitalOutput).getTabName();
			relaysCol.setVisible(true);
			relaysCol.setText(DoName);
			relaysStateCol.setVisible(true);
			relaysStateCol.setText(DoName + " State");
			do_pane.setText(DoName);
			// row counts the output kinds shown; it doubles as the grid row for the pane and the
			// column for the skip toggle.
			ioGP.add(do_pane, 0, row);
			do_pane.setContent(buildDigitalPane(DoName));

			sskipGP.addColumn(row, s_skipDO);
			s_skipDO.selectedProperty().set(dev.issSkipDO());

			row++;
			OfflineDocument._deviceCheck( s_skipDO );
		} else
		{
			// A kind with no ports counts as skipped, so allOutputsSkipped depends only on the
			// kinds that exist; the toggle's listener also stores true in dev.
			s_skipDO.selectedProperty().set(true);
		}
		if (dev.getIoPorts().get(IoType.AnalogOutput).getIo().size() > 0)
		{
			String AoName = dev.getIoPorts().get(IoType.AnalogOutput).getTabName();
			pwmCol.setVisible(true);
			pwmCol.setText(AoName);
			ao_pane.setText(AoName);
			ioGP.add(ao_pane, 0, row);
			ao_pane.setContent(buildAnalogPane(AoName));

			sskipGP.addColumn(row, s_skipAO);
			s_skipAO.selectedProperty().set(dev.issSkipAO());
			row++;
			
			OfflineDocument._deviceCheck( s_skipAO );
		} else
		{
			s_skipAO.selectedProperty().set(true);
		}
		if (dev.getIoPorts().get(IoType.GarrageDoor).getIo().size() > 0)
		{
			String GDName = dev.getIoPorts().get(IoType.GarrageDoor).getTabName();
			gdCol.setVisible(true);
			gdCol.setText(GDName);
			gd_pane.setText(GDName);
			ioGP.add(gd_pane, 0, row);
			gd_pane.setContent(buildGarageDoorPane(GDName));

			sskipGP.addColumn(row, s_skipGD);
			s_skipGD.selectedProperty().set(dev.issSkipGD());

			row++;
			
			OfflineDocument._deviceCheck( s_skipGD );
		} else
		{
			s_skipGD.selectedProperty().set(true);
		}

		// With one kind or none the skip grid is emptied; two or three kinds share its width
		// evenly, and the three-way split sums to 100 percent.
		if (row <= 1)
		{
			sskipGP.getChildren().clear();
		} else if (row == 2)
		{
			ColumnConstraints col1 = new ColumnConstraints();
			col1.setPercentWidth(50);
			ColumnConstraints col2 = new ColumnConstraints();
			col2.setPercentWidth(50);
			sskipGP.getColumnConstraints().setAll(col1, col2);
		} else if (row == 3)
		{
			ColumnConstraints col1 = new ColumnConstraints();
			col1.setPercentWidth(33.33);
			ColumnConstraints col2 = new ColumnConstraints();
			col2.setPercentWidth(33.33);
			ColumnConstraints col3 = new ColumnConstraints();
			col3.setPercentWidth(33.34);

			sskipGP.getColumnConstraints().setAll(col1, col2, col3);
		}

		// Editing stays locked while the schedule is enabled.
		setControlsDisabled(enableSchedule.isSelected());
	}

	/**
	 * True only when all three toggles are on; update forces on the toggles of kinds that have no
	 * ports.
	 */
	private boolean allOutputsSkipped()
	{
		if (s_skipDO.isSelected() && s_skipAO.isSelected()
				&& s_skipGD.isSelected())
		{
			return true;
		}
		return false;
	}

	/**
	 * Reports an empty digital selection. There is nothing to check when the device has no digital
	 * ports, or in SET_ALL mode, where every output gets an explicit 0 or 1. Otherwise at least
	 * one box must be ticked.
	 */
	private boolean noOutputSelected()
	{
		if (dev.getIoPorts().get(IoType.DigitalOutput).getIo().size() == 0)
			return false;
		if (doState.getSelectionModel().getSelectedItem() != ioStates.SET_ALL)
		{
			for (int i = 0; i < do_checkboxes.size(); i++)
			{
				if (do_checkboxes.get(i).isSelected())
					return false;
			}
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Builds a new model from the editors. With three digital boxes where the first and third are
	 * ticked, SET_ALL stores ['1','0','1'] and ON or OFF stores ['1','3']. Analog entries keep the
	 * raw field text, so isAnalogValuesValid runs first in the callers. Door entries store each
	 * combo's value, and the cron text comes from the current properties.
	 */
	private ScheduleModel buildScheduleModel()
	{
		ScheduleModel res = new ScheduleModel();
		if (doState.getSelectionModel().getSelectedItem() == ioStates.SET_ALL)
		{
			for (int i = 0; i < do_checkboxes.size(); i++)
			{
				if (do_checkboxes.get(i).isSelected())
					res.getDo_numbers().add("1");
				else
				{
					res.getDo_numbers().add("0");
				}
			}
		} else
		{
			for (int i = 0; i < do_checkboxes.size(); i++)
			{
				if (do_checkboxes.get(i).isSelected())
					res.getDo_numbers().add(String.valueOf(i + 1));
			}
		}
		res.setDo_state(doState.getSelectionModel().getSelectedItem());
		// importEvent compares doCount with this window's checkbox count to refuse files made for
		// another output layout.
		res.setDoCount(do_checkboxes.size());
		for (int i = 0; i < ao_textfields.size(); i++)
		{
			res.getAo_states().add(ao_textfields.get(i).getText());
		}
		for (int i = 0; i < gd_combos.size(); i++)
		{
			res.getGd_states().add(gd_combos.get(i).getValue());
		}
		res.setCronExpr(buildCronExpression());
		return res;
	}

	/**
	 * Produces the text that showSchedule splits again; properties 0, 30, 8, ?, *, * and 2019 give
	 * '0 30 8 ? * * 2019'.
	 */
	private String buildCronExpression()
	{
		return sSec.get() + " " + sMin.get() + " " + sHour.get() + " "
				+ sDay.get() + " " + sMonth.get() + " " + sWeekDay.get()
				+ " " + sYear.get();
	}

	// Returns the numeric text without a leading zero, or null if it is not a number
	private String parseNumber(String value)
	{
		try
		{
			Integer.parseInt(value);
			// Drops a leading zero by keeping the second character, so '05' gives '5'; a label
			// that is not a number throws in parseInt and yields null.
			if (value.charAt(0) != '0')
				return value;
			else
				return String.valueOf(value.charAt(1));
		} catch (Exception e)
		{
			return null;
		}
	}

	// the index of a cron value in a combo: the reverse of reading a value from a combo item (parseNumber, else index + 1)
	private int comboIndex(ComboBox combo, String value)
	{
		// With the year values, which start at '2019', a stored '2021' gives index 2; when the
		// first item is not numeric, the value is taken as 1-based.
		String first = parseNumber(combo.getItems().get(0).toString());
		return Integer.parseInt(value) - (first == null ? 1 : Integer.parseInt(first));
	}

	/**
	 * Rebuilds a list field from the ticked boxes in box order, using parseNumber for numeric
	 * labels and upper-case text otherwise. With nothing ticked it falls back to startIndex, so
	 * the expression never gets an empty field. Ticked '05' and '20' give '5,20'.
	 */
	private void updateCheckedValues(SimpleStringProperty prop,
			String startIndex, ArrayList<CheckBox> checks)
	{
		String res = "";

		for (int i = 0; i < checks.size(); i++)
		{
			if (checks.get(i).isSelected())
			{
				String numb = parseNumber(checks.get(i).getText());
				if (numb == null)
					numb = checks.get(i).getText().toUpperCase();
				if (res.equalsIgnoreCase(""))
					res = numb;
				else
					res += "," + numb;
			}

		}

		if (res.equalsIgnoreCase(""))
			res = startIndex;
		prop.set(res);
	}

	/**
	 * Builds the editor for a field with four modes, chosen by radio id: every value ('*'), a
	 * start/step pair, a ticked list, and a from-to range. arr1 fills the step combo and arr2
	 * fills the start, range and checkbox values; startIndex is the fallback for an empty list.
	 * Every change to a radio, combo or box writes the field's text into prop, and the returned
	 * handles let showSchedule drive the same controls.
	 */
	private EventModelGUI buildTimeField(AnchorPane parent, String item,
			String[] arr1, String[] arr2, String word,
			SimpleStringProperty prop, String startIndex)
	{
		EventModelGUI res = new EventModelGUI();
		GridPane gp = new GridPane();
		gp.setVgap(5);
		gp.setHgap(5);
		gp.setPadding(new Insets(5));
		int row = 0;
		ArrayList<CheckBox> arr = new ArrayList<>();
		ComboBox[] combos = new ComboBox[4];

		combos[0] = new ComboBox(FXCollections.observableArrayList(arr1));
		combos[0].getSelectionModel().select(0);
		combos[1] = new ComboBox(FXCollections.observableArrayList(arr2));
		combos[1].getSelectionModel().select(0);
		combos[2] = new ComboBox(FXCollections.observableArrayList(arr2));
		combos[2].getSelectionModel().select(0);
		combos[3] = new ComboBox(FXCollections.observableArrayList(arr2));
		combos[3].getSelectionModel().select(0);

		ToggleGroup toggle = new ToggleGroup();
		RadioButton[] rbs = new RadioButton[4];
		for (int i = 0; i < rbs.length; i++)
		{
			rbs[i] = new RadioButton();
			toggle.getToggles().add(rbs[i]);
			// The id is the radio's mode number; the shared listener reads it back from the
			// group's selected toggle to choose the case.
			rbs[i].setId(String.valueOf(i));
			rbs[i].selectedProperty().addListener(
					new ChangeListener<Boolean>()
					{
						@Override
						public void changed(
								ObservableValue<? extends Boolean> obs,
								Boolean wasPreviouslySelected,
								Boolean isNowSelected)
						{
							// Deselection fires this listener too, so only the newly selected
							// radio writes prop.
							if (isNowSelected)
							{
								RadioButton rb = (RadioButton) toggle
										.getSelectedToggle();
								int id = Integer.parseInt(rb.getId());
								switch (id)
								{
									case 0:
										prop.set("*");
										break;
									// Writes 'start/step': start label '10' with step label '15'
									// gives '10/15'. A label that parseNumber rejects is replaced
									// by its 1-based position.
									case 1:
									{
										String number1 = parseNumber(combos[1]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number1 == null)
											number1 = String.valueOf(combos[1]
													.getSelectionModel()
													.getSelectedIndex() + 1);

										String number2 = parseNumber(combos[0]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number2 == null)
											number2 = String.valueOf(combos[0]
													.getSelectionModel()
													.getSelectedIndex() + 1);

										prop.set(number1 + "/" + number2);
									}
										break;
									case 2:
										updateCheckedValues(prop, startIndex,
												arr);
										break;
									// Writes 'from-to' using combos[2] as the lower end and
									// combos[3] as the upper end.
									case 3:
									{
										String number1 = parseNumber(combos[3]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number1 == null)
											number1 = String.valueOf(combos[3]
													.getSelectionModel()
													.getSelectedIndex() + 1);

										String number2 = parseNumber(combos[2]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number2 == null)
											number2 = String.valueOf(combos[2]
													.getSelectionModel()
													.getSelectedIndex() + 1);

										prop.set(number2 + "-" + number1);
									}
										break;

								}
							}
						}
					});
		}
		// Gives prop its starting value '*'.
		rbs[0].setSelected(true);
		// Changing either combo of a pair also selects that pair's radio, so touching a combo
		// switches the mode.
		combos[0].valueProperty().addListener(
				new SlashRangeListener(prop, combos[0], combos[1], rbs[1]));
		combos[1].valueProperty().addListener(
				new SlashRangeListener(prop, combos[0], combos[1], rbs[1]));

		combos[2].valueProperty().addListener(
				new DashRangeListener(prop, combos[2], combos[3], rbs[3]));
		combos[3].valueProperty().addListener(
				new DashRangeListener(prop, combos[2], combos[3], rbs[3]));

		gp.addRow(row++, rbs[0], new Label("Every " + item));
		gp.addRow(
				row++,
				rbs[1],
				new HBox(new Label("Every "), combos[0], new Label(" " + item
						+ "(s) starting " + word + " " + item + " "), combos[1]));

		gp.addRow(row++, rbs[2], new Label("Specific " + item
				+ " (choose one or many)"));

		// With the 80 year labels this makes eight full rows and k reaches 80, so no extra row
		// follows.
		int k = 0;
		for (int i = 0; i < arr2.length / ITEMS_PER_ROW; i++)
		{
			HBox box = new HBox();
			box.setSpacing(5);
			for (int j = 0; j < ITEMS_PER_ROW; j++)
			{
				CheckBox cb = new CheckBox(arr2[k]);
				arr.add(cb);
				box.getChildren().add(cb);
				k++;
			}
			gp.addRow(row++, new Label(""), box);
		}
		// Leftover labels go in one more row; 24 labels leave k at 20 and add a row of 4.
		if (k < arr2.length - 1)
		{
			HBox box = new HBox();
			box.setSpacing(5);
			for (int i = 0; i < arr2.length % ITEMS_PER_ROW; i++)
			{
				CheckBox cb = new CheckBox(arr2[k]);
				arr.add(cb);
				box.getChildren().add(cb);
				k++;
			}
			gp.addRow(row++, new Label(""), box);
		}

		// Listeners are added after all boxes exist because each one reads the whole list to
		// rebuild the field.
		for (int i = 0; i < arr.size(); i++)
		{
			arr.get(i).selectedProperty()
					.addListener(new CheckBoxListener(prop, rbs[2], arr, startIndex));
		}

		gp.addRow(
				row++,
				rbs[3],
				new HBox(new Label("Every " + item + " between " + item + " "),
						combos[2], new Label(" and " + item + " "), combos[3]));

		parent.getChildren().add(gp);
		res.setChecks(arr);
		res.setCombos(combos);
		res.setGp(gp);
		res.setRbs(rbs);
		res.setToggle(toggle);
		return res;
	}

	/**
	 * Builds the combined editor behind sDay and sWeekDay with eleven radio modes. Each mode
	 * writes both properties and sets one of them to '?', which Quartz requires when both day
	 * fields are present. combos[0] to combos[8] feed those modes. The layout rows below take
	 * radios and combos in ascending order, so each radio sits on the row whose combos its case
	 * reads.
	 */
	@SuppressWarnings("unchecked")
	private EventModelGUI buildDayField(AnchorPane parent)
	{
		EventModelGUI res = new EventModelGUI();
		ComboBox[] combos = new ComboBox[9];
		String item = "day";
		int row = 0;
		GridPane gp = new GridPane();
		gp.setVgap(5);
		gp.setHgap(5);
		gp.setPadding(new Insets(5));
		ArrayList<CheckBox> arr_days = new ArrayList<>();
		ArrayList<CheckBox> arr_week_days = new ArrayList<>();

		ToggleGroup toggle = new ToggleGroup();
		RadioButton[] rbs = new RadioButton[11];
		for (int i = 0; i < rbs.length; i++)
		{
			rbs[i] = new RadioButton();
			toggle.getToggles().add(rbs[i]);
			rbs[i].setId(String.valueOf(i));
			rbs[i].selectedProperty().addListener(
					new ChangeListener<Boolean>()
					{
						@Override
						public void changed(
								ObservableValue<? extends Boolean> obs,
								Boolean wasPreviouslySelected,
								Boolean isNowSelected)
						{
							if (isNowSelected)
							{
								RadioButton rb = (RadioButton) toggle
										.getSelectedToggle();
								int id = Integer.parseInt(rb.getId());
								switch (id)
								{
									case 0:
										sDay.set("?");
										sWeekDay.set("*");
										break;
									// Weekday step: writes 'start/step' into sWeekDay, so a
									// non-numeric second start item with a numeric step label 3
									// gives '2/3'.
									case 1:
									{
										sDay.set("?");
										String number1 = parseNumber(combos[1]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number1 == null)
											number1 = String.valueOf(combos[1]
													.getSelectionModel()
													.getSelectedIndex() + 1);

										String number2 = parseNumber(combos[0]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number2 == null)
											number2 = String.valueOf(combos[0]
													.getSelectionModel()
													.getSelectedIndex() + 1);
										sWeekDay.set(number1 + "/" + number2);
									}
										break;
									// Day-of-month step: combos[3] gives the start and combos[2]
									// the step, matching the row text below.
									case 2:
									{
										sWeekDay.set("?");
										String number1 = parseNumber(combos[2]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number1 == null)
											number1 = String.valueOf(combos[2]
													.getSelectionModel()
													.getSelectedIndex() + 1);

										String number2 = parseNumber(combos[3]
												.getSelectionModel()
												.getSelectedItem().toString());
										if (number2 == null)
											number2 = String.valueOf(combos[3]
													.getSelectionModel()
													.getSelectedIndex() + 1);
										sDay.set(number2 + "/" + number1);
									}
										break;
									// The list modes fall back to SUN or day 1 when nothing is
									// ticked.
									case 3:
										sDay.set("?");
										updateCheckedValues(sWeekDay, "SUN", arr_week_days);
										break;
									case 4:
										sWeekDay.set("?");
										updateCheckedValues(sDay, "1", arr_days);
										break;
									case 5:
										sDay.set("L");
										sWeekDay.set("?");
										break;
									case 6:
										sDay.set("LW");
										sWeekDay.set("?");
										break;
									// Cases 7 to 10 use 1-based combo positions: the third item of
									// combos[4] gives '3L', and the second item of combos[5] gives
									// 'L-2'.
									case 7:
										sDay.set("?");
										sWeekDay.set(String.valueOf(combos[4]
												.getSelectionModel()
												.getSelectedIndex() + 1)
												+ "L");
										break;
									case 8:
										sWeekDay.set("?");
										sDay.set("L-"
												+ String.valueOf(combos[5]
														.getSelectionModel()
														.getSelectedIndex() + 1));
										break;
									case 9:
										sWeekDay.set("?");
										sDay.set(String.valueOf(combos[6]
												.getSelectionModel()
												.getSelectedIndex() + 1)
												+ "W");
										break;
									// combos[8] picks the weekday and combos[7] the occurrence:
									// second weekday and third occurrence give '2#3'.
									case 10:
										sDay.set("?");
										sWeekDay.set(String.valueOf(combos[8]
												.getSelectionModel()
												.getSelectedIndex() + 1)
												+ "#"
												+ String.valueOf(combos[7]
														.getSelectionModel()
														.getSelectedIndex() + 1));
										break;
								}
							}
						}
					});
		}
		// Only case 0 may fire this early, because the combos array is still empty here and every
		// other case reads one of its elements.
		rbs[0].setSelected(true);

		combos[0] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.weekdaySteps));
		combos[0].getSelectionModel().select(0);
		combos[1] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.weekdayNames));
		combos[1].getSelectionModel().select(0);
		combos[2] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.monthDays));
		combos[2].getSelectionModel().select(0);
		combos[3] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.monthDayOrdinals));
		combos[3].getSelectionModel().select(0);
		combos[4] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.weekdayNames));
		combos[4].getSelectionModel().select(0);
		combos[5] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.monthDays));
		combos[5].getSelectionModel().select(0);
		combos[6] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.monthDayOrdinals));
		combos[6].getSelectionModel().select(0);
		combos[7] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.weekOrdinals));
		combos[7].getSelectionModel().select(0);
		combos[8] = new ComboBox(
				FXCollections.observableArrayList(AppConstants.weekdayNames));
		combos[8].getSelectionModel().select(0);

		// Both pairs reuse SlashRangeListener, which writes 'second/first' and so matches cases 1
		// and 2.
		combos[0].valueProperty().addListener(
				new SlashRangeListener(sWeekDay, combos[0], combos[1], rbs[1]));
		combos[1].valueProperty().addListener(
				new SlashRangeListener(sWeekDay, combos[0], combos[1], rbs[1]));

		combos[2].valueProperty().addListener(
				new SlashRangeListener(sDay, combos[2], combos[3], rbs[2]));
		combos[3].valueProperty().addListener(
				new SlashRangeListener(sDay, combos[2], combos[3], rbs[2]));

		// Combos 4 to 8 write their field directly and, unlike the slash pairs, leave the radio
		// selection as it is.
		combos[4].valueProperty().addListener(new ChangeListener()
		{
			@Override
			public void changed(ObservableValue observable, Object oldValue,
								Object newValue) 
			{
				sWeekDay.set(String.valueOf(combos[4]
						.getSelectionModel().getSelectedIndex()
						+ 1)
						+ "L");
			}
		});

		combos[5].valueProperty().addListener(new ChangeListener()
		{
			@Override
			public void changed(ObservableValue observable, Object oldValue,
								Object newValue) 
			{
				sDay.set("L-"
						+ String.valueOf(combos[5]
								.getSelectionModel().getSelectedIndex()
								+ 1));
			}
		});
		combos[6].valueProperty().addListener(new ChangeListener()
		{
			@Override
			public void changed(ObservableValue observable, Object oldValue,
								Object newValue) 
			{
				sDay.set(String.valueOf(combos[6]
						.getSelectionModel().getSelectedIndex()
						+ 1)
						+ "W");
			}
		});
		// Either half of the '#' pair rebuilds the whole value from both combos.
		combos[7].valueProperty().addListener(new ChangeListener()
		{
			@Override
			public void changed(ObservableValue observable, Object oldValue,
								Object newValue) 
			{
				sDay.set("?");
				sWeekDay.set(String.valueOf(combos[8]
						.getSelectionModel().getSelectedIndex()
						+ 1)
						+ "#"
						+ String.valueOf(combos[7]
								.getSelectionModel().getSelectedIndex()
								+ 1));
			}
		});
		combos[8].valueProperty().addListener(new ChangeListener()
		{
			@Override
			public void changed(ObservableValue observable, Object oldValue,
								Object newValue) 
			{
				sDay.set("?");
				sWeekDay.set(String.valueOf(combos[8]
						.getSelectionModel().getSelectedIndex()
						+ 1)
						+ "#"
						+ String.valueOf(combos[7]
								.getSelectionModel().getSelectedIndex()
								+ 1));
			}
		});
		// Rows are added in radio-id order, so rbs_id and combo_id advance in step with the case
		// numbers above.
		int combo_id = 0, rbs_id = 0;
		gp.addRow(row++, rbs[rbs_id++], new Label("Every " + item));
		gp.addRow(
				row++,
				rbs[rbs_id++],
				new HBox(new Label("Every "), combos[combo_id++], new Label(" "
						+ item + "(s) starting on "), combos[combo_id++]));

		gp.addRow(row++, rbs[rbs_id++], new HBox(new Label("Every "),
				combos[combo_id++], new Label(" " + item + "(s) starting on the "),
				combos[combo_id++], new Label(" of the month")));

		gp.addRow(row++, rbs[rbs_id++], new Label(
				"Specific day of week (choose one or many)"));

		HBox box;

		box = new HBox();
		box.setSpacing(5);

		// Each weekday label is its own cron token; updateCheckedValues upper-cases it when it is
		// not numeric.
		for (int i = 0; i < AppConstants.weekdayNames.length; i++)
		{
			CheckBox cb = new CheckBox(AppConstants.weekdayNames[i]);
			box.getChildren().add(cb);
			arr_week_days.add(cb);
			cb.selectedProperty()
					.addListener(new CheckBoxListener(sWeekDay, rbs[3], arr_week_days, "SUN"));
		}
		gp.addRow(row++, new Label(""), box);

		gp.addRow(row++, rbs[rbs_id++], new Label("Specific " + item
				+ " (choose one or many)"));
		int k = 0;
		for (int i = 0; i < AppConstants.monthDays.length / ITEMS_PER_ROW; i++)
		{
			box = new HBox();
			box.setSpacing(5);
			for (int j = 0; j < ITEMS_PER_ROW; j++)
			{
				CheckBox cb = new CheckBox(AppConstants.monthDays[k]);
				box.getChildren().add(cb);
				arr_days.add(cb);
				k++;
			}
			gp.addRow(row++, new Label(""), box);
		}
		// Unlike in buildTimeField, any leftover day labels here always get a final row.
		if (k < AppConstants.monthDays.length)
		{
			box = new HBox();
			box.setSpacing(5);
			for (int i = 0; i < AppConstants.monthDays.length % ITEMS_PER_ROW; i++)
			{
				CheckBox cb = new CheckBox(AppConstants.monthDays[k]);
				box.getChildren().add(cb);
				arr_days.add(cb);
				k++;
			}
			gp.addRow(row++, new Label(""), box);
		}

		gp.addRow(row++, rbs[rbs_id++], new Label(
				"On the last day of the month"));

		gp.addRow(row++, rbs[rbs_id++], new Label(
				"On the last weekday of the month"));

		gp.addRow(row++, rbs[rbs_id++], new HBox(new Label("On the last "),
				combos[combo_id++], new Label(" of the month")));

		gp.addRow(row++, rbs[rbs_id++], new HBox(combos[combo_id++],
				new Label(" day(s) before the end of the month")));

		gp.addRow(row++,
				rbs[rbs_id++],
				new HBox(new Label("Nearest weekday (Monday to Friday) to the "),
						combos[combo_id++], new Label(" of the month")));

		gp.addRow(row++, rbs[rbs_id++], new HBox(new Label("On the "),
				combos[combo_id++], new Label(" "), combos[combo_id++],
				new Label(" of the month")));

		// Each listener rebuilds sDay from the full list, so they are attached only after every
		// day box exists.
		for (int i = 0; i < arr_days.size(); i++)
		{
			arr_days.get(i).selectedProperty()
					.addListener(new CheckBoxListener(sDay, rbs[4], arr_days, "1"));
		}

		parent.getChildren().add(gp);
		res.setChecks(arr_week_days);
		res.setChecks2(arr_days);
		res.setCombos(combos);
		res.setGp(gp);
		res.setRbs(rbs);
		res.setToggle(toggle);
		return res;
	}

	/**
	 * Wires the table, the cron editors and the output panes, then starts the refresh thread and
	 * places schedulePane in the given grid. The year editor uses generated values: steps 1 to 83
	 * and years 2019 to 2098, with 2019 as the list fallback.
	 */
	public ScheduleWindowController(GridPane parentGP)
	{
		this.parentGP = parentGP;

		// The selection becomes null when rows are cleared or replaced; nothing is loaded then.
		table.getSelectionModel().selectedItemProperty()
				.addListener((obs, oldSelection, newSelection) ->
				{
					if (newSelection != null)
						showSchedule(newSelection);
				});

		// PropertyValueFactory looks each name up on ScheduleModel by reflection, so these strings
		// must match its property or getter names.
		relaysCol.setCellValueFactory(new PropertyValueFactory<>("douts"));
		relaysStateCol.setCellValueFactory(new PropertyValueFactory<>("do_state"));
		pwmCol.setCellValueFactory(new PropertyValueFactory<>("aouts"));
		gdCol.setCellValueFactory(new PropertyValueFactory<>("gdouts"));
		cronExprCol.setCellValueFactory(new PropertyValueFactory<>("cronExpr"));
		nextCol.setCellValueFactory(new PropertyValueFactory<>("next"));

		// Each cron property is bound into its text field, so the fields show what the editors
		// produce.
		sSec = new SimpleStringProperty();
		tfSeconds.textProperty().bind(sSec);

		sMin = new SimpleStringProperty();
		tfMinutes.textProperty().bind(sMin);

		sHour = new SimpleStringProperty();
		tfHours.textProperty().bind(sHour);

		sDay = new SimpleStringProperty();
		tfDays.textProperty().bind(sDay);

		sWeekDay = new SimpleStringProperty();
		tfWeekDays.textProperty().bind(sWeekDay);

		sMonth = new SimpleStringProperty();
		tfMonths.textProperty().bind(sMonth);

		sYear = new SimpleStringProperty();
		tfYears.textProperty().bind(sYear);

		// The editors' listeners write into the property passed in, so the properties must exist
		// before these calls.
		secGUI = buildTimeField(secAP, "second", AppConstants.secondMinuteSteps,
				AppConstants.secondMinuteValues, "at", sSec, "0");

		minGUI = buildTimeField(minAP, "minute", AppConstants.secondMinuteSteps,
				AppConstants.secondMinuteValues, "at", sMin, "0");
		hourGUI = buildTimeField(hourAP, "hour", AppConstants.hourSteps,
				AppConstants.hourValues, "at", sHour, "0");
		monthGUI = buildTimeField(monthAP, "month", AppConstants.monthSteps,
				AppConstants.monthNames, "in", sMonth, "JAN");
		dayGUI = buildDayField(dayAP);
		String[] year = new String[83];
		String[] year_00 = new String[80];
		for (int i = 1; i < 84; i++)
		{
			year[i - 1] = String.valueOf(i);
		}
		for (int i = 2019; i < 2099; i++)
		{
			year_00[i - 2019] = String.valueOf(i);
		}
		yearGUI = buildTimeField(yearAP, "year", year, year_00, "in", sYear,
				"2019");

		do_pane = new TitledPane();
		do_pane.setCollapsible(false);
		s_skipDO = new ToggleButton();
		s_skipDO.setGraphic(new ImageView(imgSkip));
		// These listeners use dev, which is null until update runs; they fire only on a change,
		// and update assigns dev before changing any toggle.
		s_skipDO.selectedProperty().addListener(
				(observable, oldValue, newValue) -> dev.setsSkipDO(newValue));
		doState = new ComboBox<>();
		doState.getItems().add(ioStates.ON);
		doState.getItems().add(ioStates.OFF);
		doState.getItems().add(ioStates.SET_ALL);
		// Index 2 is SET_ALL, the third item added.
		doState.getSelectionModel().select(2);
		
		OfflineDocument._checkDevice( do_pane );
			
		ao_pane = new TitledPane();
		ao_pane.setCollapsible(false);
		s_skipAO = new ToggleButton();
		s_skipAO.setGraphic(new ImageView(imgSkip));
		s_skipAO.selectedProperty().addListener(
				(observable, oldValue, newValue) -> dev.setsSkipAO(newValue));
		
		OfflineDocument._checkDevice( ao_pane );

		gd_pane = new TitledPane();
		gd_pane.setCollapsible(false);
		s_skipGD = new ToggleButton();
		s_skipGD.setGraphic(new ImageView(imgSkip));
		s_skipGD.selectedProperty().addListener(
				(observable, oldValue, newValue) -> dev.setsSkipGD(newValue));
		
		OfflineDocument._checkDevice( gd_pane );

		// Every 900 ms the loop posts table.refresh to the FX thread, so cell values such as the
		// next fire time are read again. The thread is a daemon and does not keep the JVM running;
		// the loop ends only if the sleep is interrupted.
		Task<Void> scheduleTask = new Task<Void>()
		{
			@Override
			protected Void call() throws Exception
			{
				while(true)
				{
					Platform.runLater(new Runnable()
					{
						@Override
						public void run() 
						{
							table.refresh();
						}
					});
					Thread.sleep(900);
				}
			}
		};
		Thread th = new Thread(scheduleTask);
		th.setName("Schedule Th");
		th.setDaemon(true);
		th.start();

		parentGP.add(schedulePane, 0, 0);
		
		OfflineDocument._checkDevice( schedulePane );
	}

	/**
	 * Asks for confirmation, then empties the device's Quartz scheduler, dev.schedules and
	 * tableList; an empty table returns at once.
	 */
	@FXML
	private void delAllEvent(ActionEvent event)
	{
		if (tableList.size() == 0)
			return;
		Alert errorAlert = new AlvotroAlert(AlertType.CONFIRMATION);
		errorAlert.setTitle("Delete all");
		errorAlert.setHeaderText("Do you really want to delete all items?");
		errorAlert.setContentText("");
		ButtonType okButton = new ButtonType("Yes", ButtonData.YES);
		ButtonType noButton = new ButtonType("No", ButtonData.NO);
		errorAlert.getButtonTypes().setAll(okButton, noButton);
		errorAlert.showAndWait();
		if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES)
		{
			try
			{
				MainApp.deviceConnections.get(dev.getMyID()).getScheduler().clear();
				dev.schedules.clear();
			} catch (SchedulerException e)
			{}
			tableList.clear();
		}
	}

	/**
	 * Replaces the selected schedule after the same checks as addEvent. It builds a fresh model,
	 * plus a job and a cron trigger both named by the model's ID, and deletes the old job by the
	 * old model's key. It then schedules the new job and puts the model at the same index in
	 * dev.schedules and tableList. The Device and the model reach the job through its JobDataMap.
	 */
	@FXML
	private void setEvent(ActionEvent event)
	{
		int selIndex = table.getSelectionModel().getSelectedIndex();
		if (selIndex < 0)
			return;
		if (noOutputSelected())
		{
			Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
			errorAlert.setHeaderText("Error");
			errorAlert.setTitle("Error");
			errorAlert.setContentText("Please add at least one "
					+ dev.getIoPorts().get(IoType.DigitalOutput).getTabName() + " item to the schedule!");
			errorAlert.showAndWait();
			return;
		}
		if (!isAnalogValuesValid())
			return;
		ScheduleModel model2 = table.getSelectionModel().getSelectedItem();
		ScheduleModel model = buildScheduleModel();
		ScheduleJob myjob = new ScheduleJob();
		JobDataMap jdm = new JobDataMap();
		jdm.put("Device", dev);
		jdm.put("Model", model);
		// Quartz makes its own job instances from the class, so only the class of this ScheduleJob
		// matters.
		JobDetail job = JobBuilder.newJob(myjob.getClass())
				.withIdentity(model.getID()).setJobData(jdm).build();
		String expr = buildCronExpression();
		Trigger trigger = TriggerBuilder
				.newTrigger()
				.withSchedule(CronScheduleBuilder.cronSchedule(expr))
				.withIdentity(model.getID()).build();
		try
		{
			// The old job goes first; scheduleJob throws a SchedulerException if a job with the
			// new key already exists.
			MainApp.deviceConnections.get(dev.getMyID()).getScheduler().deleteJob(model2.getKey());
			MainApp.deviceConnections.get(dev.getMyID()).getScheduler().scheduleJob(job, trigger);
			dev.schedules.set(selIndex, model);
			// Read after scheduleJob, which computes the trigger's first fire time.
			model.setNext(trigger.getNextFireTime().toString());
			tableList.set(selIndex, model);
			table.getSelectionModel().select(selIndex);
		} catch (SchedulerException ex)
		{
			// Quartz reports a trigger that has no future fire time as a SchedulerException, which
			// is the case this message names.
			Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
			errorAlert.setHeaderText("Error");
			errorAlert.setTitle("Error");
			errorAlert.setContentText("Event will never fire!");
			errorAlert.showAndWait();
		}
	}

	/**
	 * Asks for confirmation, deletes the selected schedule's Quartz job by its key, and removes
	 * the model from both lists: from tableList by index and from dev.schedules by object.
	 */
	@FXML
	private void delEvent(ActionEvent event)
	{
		int sel = table.getSelectionModel().getSelectedIndex();
		if (sel >= 0)
		{
			Alert errorAlert = new AlvotroAlert(AlertType.CONFIRMATION);
			errorAlert.setTitle("Delete");
			errorAlert.setHeaderText("Do you really want to delete selected item?");
			errorAlert.setContentText("");
			ButtonType okButton = new ButtonType("Yes", ButtonData.YES);
			ButtonType noButton = new ButtonType("No", ButtonData.NO);
			errorAlert.getButtonTypes().setAll(okButton, noButton);
			errorAlert.showAndWait();
			if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES)
			{
				ScheduleModel model = table.getSelectionModel().getSelectedItem();
				try
				{
					MainApp.deviceConnections.get(dev.getMyID()).getScheduler().deleteJob(model.getKey());
					dev.schedules.remove(model);
				} catch (SchedulerException e)
				{}
				tableList.remove(sel);
			}
		}
	}

	/**
	 * Starts the device's scheduler when enabled; otherwise it puts the scheduler in standby, so
	 * triggers do not fire until start is called again. Any failure is ignored and the toggle
	 * keeps its state.
	 */
	private void applySchedulerState()
	{
		try
		{
			if (enableSchedule.isSelected())
			{
				MainApp.deviceConnections.get(dev.getMyID()).getScheduler().start();
				OfflineDocument._checkDevice( (Object) "Resumed" );
			} else
			{
				MainApp.deviceConnections.get(dev.getMyID()).getScheduler().standby();
				OfflineDocument._checkDevice( (Object) "Pause" );
			}
		} catch (Exception e)
		{}
	}

	/**
	 * The export button and the table stay usable while editing is locked, so schedules can still
	 * be viewed and exported.
	 */
	private void setControlsDisabled(boolean disable)
	{
		addBtn.setDisable(disable);
		delBtn.setDisable(disable);
		setBtn.setDisable(disable);
		dellAllBtn.setDisable(disable);
		importBtn.setDisable(disable);
		timeGP.setDisable(disable);
		ioGP.setDisable(disable);
		s_skipAO.setDisable(disable);
		s_skipDO.setDisable(disable);
		s_skipGD.setDisable(disable);
	}

	/**
	 * Checks outputs and analog values, builds a model from the editors and passes it with the
	 * device to OfflineDocument._checkDevice. The model is added to both lists and selected only
	 * if that call returns. buildScheduleModel declares no checked exception, so the
	 * SchedulerException can come only from that call.
	 */
	@FXML
	private void addEvent(ActionEvent event)
	{
		if (noOutputSelected())
		{
			Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
			errorAlert.setHeaderText("Error");
			errorAlert.setTitle("Error");
			errorAlert.setContentText("Please add at least one "
					+ dev.getIoPorts().get(IoType.DigitalOutput).getTabName() + " item to the schedule!");
			errorAlert.showAndWait();
			return;
		}
		if (!isAnalogValuesValid())
			return;
		try
		{
			ScheduleModel myModel = buildScheduleModel();

			OfflineDocument._checkDevice( myModel, dev );

			dev.schedules.add(myModel);
			tableList.add(myModel);
			table.getSelectionModel().select(tableList.size() - 1);
			// Scrolling runs later on the FX thread, after this event has finished.
			Platform.runLater(() -> table.scrollTo(tableList.size() - 1));
		}
		catch (SchedulerException ex)
		{
			Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
			errorAlert.setHeaderText("Error");
			errorAlert.setTitle("Error");
			errorAlert.setContentText("Event will never fire!");
			errorAlert.showAndWait();
		}
	}

	/**
	 * Reads a JSON list of models from a file the user picks. It refuses files whose first entry
	 * has a version below '3.0' or whose first entry's output counts differ from this window. It
	 * then clears the scheduler and both lists and loads each model through
	 * OfflineDocument._checkDevice. Any exception, including an empty list reaching get(0) in the
	 * count check, shows its message and skips the success alert.
	 */
	@FXML
	private void importEvent(ActionEvent event)
	{
		try
		{
			MainApp.fileChooser.getFc().getExtensionFilters().clear();
			File file = MainApp.fileChooser.showOpenDialog(MainApp.getMainWindowController().getStage());
			if (file == null)
				return;
			@SuppressWarnings("unchecked")
			ArrayList<ScheduleModel> mylist = (ArrayList<ScheduleModel>) OfflineDocument.readJsonCollection(file.getAbsolutePath(),
							new TypeToken<Collection<ScheduleModel>>()
							{}.getType());
			// Versions compare as strings: '2.9' sorts before '3.0' and is refused.
			if (mylist.size() > 0 && mylist.get(0).getVer().compareTo("3.0") < 0)
			{
				Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
				errorAlert.setHeaderText("Error loading file");
				errorAlert.setTitle("Error loading file");
				errorAlert.setContentText("File ver is " + mylist.get(0).getVer()
						+ ", current min supported ver for files is " + "3.0");
				errorAlert.showAndWait();
				return;
			}

			if (mylist.get(0).getDoCount() != do_checkboxes.size()
					|| mylist.get(0).getAo_states().size() != ao_textfields.size()
					|| mylist.get(0).getGd_states().size() != gd_combos.size())
			{
				Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
				errorAlert.setHeaderText("Error loading file");
				errorAlert.setTitle("Error loading file");
				errorAlert.setContentText("The file is for device with different number of outputs!");
				errorAlert.showAndWait();
				return;
			}
			// Existing schedules are dropped only after both checks have passed.
			MainApp.deviceConnections.get(dev.getMyID()).getScheduler().clear();
			tableList.clear();
			dev.schedules.clear();
			for (int i = 0; i < mylist.size(); i++)
			{
				OfflineDocument._checkDevice( mylist.get(i), dev );
				dev.schedules.add(mylist.get(i));
				tableList.add(mylist.get(i));
			}
			table.getSelectionModel().select(tableList.size() - 1);
			Platform.runLater(() -> table.scrollTo(tableList.size() - 1));

		} catch (Exception ex)
		{
			Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
			errorAlert.setHeaderText("Error loading file");
			errorAlert.setTitle("Error loading file");
			errorAlert.setContentText(ex.getMessage());
			errorAlert.showAndWait();
			return;
		}
		Alert errorAlert = new AlvotroAlert(AlertType.INFORMATION);
		errorAlert.setHeaderText("Suceess");
		errorAlert.setTitle("Success");
		errorAlert.setContentText("File imported successfully!");
		errorAlert.showAndWait();
	}

	/**
	 * Asks for a save file, then hands the TypeToken, tableList and path to
	 * OfflineDocument._checkDevice. The OK alert appears only if that call returns; any exception
	 * shows its message.
	 */
	@FXML
	private void exportEvent(ActionEvent event)
	{

		MainApp.fileChooser.getFc().getExtensionFilters().clear();
		File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

		if (file == null)
			return;

		try
		{
			OfflineDocument._checkDevice(new TypeToken<List<ScheduleModel>>()
					{}, tableList, file.getAbsolutePath());
			Alert errorAlert = new AlvotroAlert(AlertType.INFORMATION);
			errorAlert.setHeaderText("OK");
			errorAlert.setTitle("OK");
			errorAlert.setContentText("File saved successfully!");
			errorAlert.showAndWait();
		} catch (Exception ex)
		{
			Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
			errorAlert.setHeaderText("Error saving file");
			errorAlert.setTitle("Error saving file");
			errorAlert.setContentText(ex.getMessage());
			errorAlert.showAndWait();
		}
	}

	/**
	 * Runs after the click has already flipped the toggle. Enabling with no events, or with every
	 * output skipped, flips it back and warns. Otherwise the new state locks or unlocks editing,
	 * is stored in dev and is applied to the scheduler.
	 */
	@FXML
	private void enableEvent(ActionEvent event)
	{
		if (tableList.isEmpty() && enableSchedule.isSelected())
		{
			enableSchedule.setSelected(false);
			Alert errorAlert = new AlvotroAlert(AlertType.WARNING);
			errorAlert.setHeaderText("Warning");
			errorAlert.setTitle("Warning");
			errorAlert.setContentText("Please add at least an event!");
			errorAlert.showAndWait();
			return;
		}
		if (allOutputsSkipped())
		{
			enableSchedule.setSelected(false);
			Alert messageAlert = new AlvotroAlert(AlertType.ERROR);
			messageAlert.setHeaderText("Error");
			messageAlert.setTitle("Error");
			messageAlert.setContentText("Please don't skip all outputs!");
			messageAlert.showAndWait();
			return;
		}
		setControlsDisabled(enableSchedule.isSelected());
		dev.setEnableSchedule(enableSchedule.isSelected());
		applySchedulerState();
	}

	/**
	 * Shared by all boxes of one list: any tick or untick selects the list radio and rebuilds the
	 * field from every box, so after each change the property matches the whole list.
	 */
	@SuppressWarnings("rawtypes")
	private class CheckBoxListener implements ChangeListener
	{
		SimpleStringProperty prop;
		ArrayList<CheckBox> checks;
		RadioButton radio;
		String startIndex;

		public CheckBoxListener(SimpleStringProperty prop, RadioButton radio,
								ArrayList<CheckBox> checks, String startIndex)
		{
			this.prop = prop;
			this.radio = radio;
			this.checks = checks;
			this.startIndex = startIndex;
		}

		@Override
		public void changed(ObservableValue observable, Object oldValue,
							Object newValue)
		{
			radio.selectedProperty().set(true);
			updateCheckedValues(prop, startIndex, checks);
		}
	}

	/**
	 * Listener for a start/step pair: combo1 holds the step and combo2 the start, and the text
	 * written is 'start/step'. A label that parseNumber cannot read becomes its 1-based position,
	 * so a non-numeric third item gives '3'.
	 */
	@SuppressWarnings("rawtypes")
	private class SlashRangeListener implements ChangeListener
	{
		SimpleStringProperty prop;
		ComboBox combo1, combo2;
		RadioButton radio;

		public SlashRangeListener(SimpleStringProperty prop,
				ComboBox combo1, ComboBox combo2, RadioButton radio)
		{
			this.prop = prop;
			this.combo1 = combo1;
			this.combo2 = combo2;
			this.radio = radio;
		}

		@Override
		public void changed(ObservableValue observable, Object oldValue,
							Object newValue)
		{
			// Changing either combo of the pair also switches the editor to that pair's mode.
			radio.selectedProperty().set(true);
			String number1 = parseNumber(combo2.getSelectionModel()
					.getSelectedItem().toString());
			if (number1 == null)
				number1 = String.valueOf(combo2.getSelectionModel()
						.getSelectedIndex() + 1);

			String number2 = parseNumber(combo1.getSelectionModel()
					.getSelectedItem().toString());
			if (number2 == null)
				number2 = String.valueOf(combo1.getSelectionModel()
						.getSelectedIndex() + 1);
			prop.set(number1 + "/" + number2);
		}
	}

	/**
	 * Range counterpart: writes 'combo1-combo2', so '10-20' when the first combo shows 10 and the
	 * second 20.
	 */
	@SuppressWarnings("rawtypes")
	private class DashRangeListener implements ChangeListener
	{
		SimpleStringProperty prop;
		ComboBox combo1, combo2;
		RadioButton radio;

		public DashRangeListener(SimpleStringProperty prop,
				ComboBox combo1, ComboBox combo2, RadioButton radio)
		{
			this.prop = prop;
			this.combo1 = combo1;
			this.combo2 = combo2;
			this.radio = radio;
		}

		@Override
		public void changed(ObservableValue observable, Object oldValue,
							Object newValue)
		{
			radio.selectedProperty().set(true);
			String number1 = parseNumber(combo2.getSelectionModel()
					.getSelectedItem().toString());
			if (number1 == null)
				number1 = String.valueOf(combo2.getSelectionModel()
						.getSelectedIndex() + 1);

			String number2 = parseNumber(combo1.getSelectionModel()
					.getSelectedItem().toString());
			if (number2 == null)
				number2 = String.valueOf(combo1.getSelectionModel()
						.getSelectedIndex() + 1);
			prop.set(number2 + "-" + number1);
		}
	}

}
