/*
 * Shows one analog input as a Medusa gauge, a TilesFX tile, or an image with a text value, and
 * refreshes that view from the input's raw reading. The constructor registers every display
 * setting as a tagged Parameter, seeded from the io descriptor. The DISPLAYTYPE listener enables
 * only the parameter group that matches the chosen display. _checkDevice(Scene) builds the control
 * for that display type, and it must run before _LicenseOK: each update uses the gauge, tile,
 * caption tile or image view that it created. On every update _LicenseOK scales and formats the
 * reading, works out a trend arrow, and moves markers, sections and gradient stops only when their
 * cached string positions differ from the newly computed ones.
 */
package com.alvotro.drm_30.Security1;

import com.alvotro.drm_30.Enums.AiTiTypes.AiTiControlType;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterListener;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.drm_30.Security7.AppConstants;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.GaugeBuilder;
import eu.hansolo.medusa.LcdDesign;
import eu.hansolo.medusa.LcdFont;
import eu.hansolo.medusa.Marker;
import eu.hansolo.medusa.Section;
import eu.hansolo.medusa.TickMarkType;
import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.TileBuilder;

import java.io.FileInputStream;
import java.util.ArrayList;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.paint.Stop;
import javafx.scene.text.TextAlignment;

/**
 * Builds its controls into fields it gets from IoTile: _Unlock holds the Medusa gauge,
 * _UnlockDevice the TilesFX tile, _link5 the image/text grid, and _CheckMAC the io source. All
 * display settings are read back by tag from getParameters(), so every lookup below depends on the
 * tags the constructor registers.
 */
public class AnalogInputTile extends IoTile {
    Tile captionTile; //Shows the image and the trend symbol when Image/Text type is chosen
    Double scaleValue;
    
    //Stores the scaling limits; returns true if one of them changed
    @Override
    public boolean _checkDevice() {
        // Both limits are compared with the cached minText/maxText as case-insensitive strings, so
        // "10" and "10.0" count as a change. When both differ, one call stores only the minimum
        // and returns true. The maximum is stored, and true returned again, on the next call.
        boolean res = false;
        
        // Both tags are always added by the constructor, so these lookups find a parameter; the
        // value stays in the string form the user typed.
        String tempMin = ParameterUtils.findValue(getParameters().getParams(), Setting.swMinValue.toString()).toString();
        String tempMax = ParameterUtils.findValue(getParameters().getParams(), Setting.swMaxValue.toString()).toString();
        
        // Nothing changed: res is still false here. The very first call falls through to the next
        // branch, because minText starts out null.
        if (minText != null && minText.equalsIgnoreCase(tempMin) && 
            maxText != null && maxText.equalsIgnoreCase(tempMax)) {
                return res;
        } else if (minText == null || !minText.equalsIgnoreCase(tempMin)) {
            minText = tempMin;
            res = true;
        } else if (maxText == null || !maxText.equalsIgnoreCase(tempMax)){
            maxText = tempMax;
            res = true;
        }
        
        return res;
    }
    
    @Override
    public void _deviceCheck() {
        // Writes the edited software description back onto the io object. The displayed name and
        // the io descriptor then agree after the user renames the input.
        _CheckMAC.setDescription_SW(ParameterUtils.findValue(getParameters().getParams(),
                                    IoTile.Setting.SOFTWARE_DESCRIPTION.toString()).toString());
    }
    
    /**
     * The name of each constant, via toString(), is the tag under which its Parameter is stored
     * and looked up. The description and software-description settings come from IoTile.Setting
     * instead. The constant names have to stay stable, because renaming one changes the lookup
     * key.
     */
    enum Setting {
        SEP,
        IMAGE,
        TILETYPE,
        AVERAGE_PERIOD,
        DECIMALS,   
        
        DISPLAYTYPE,
        GAUGETYPE,
        VALUE_COLOR,
        BACKGROUND_COLOR,       
        LCD_TYPE,
        LCD_FONT,
        COLOR1,
        COLOR2,
        COLOR3,
        COLOR4,
        COLOR5,
        ANIMATION,
        NEEDLE_TYPE,
        KNOB_TYPE,
        NEEDLE_COLOR,
        KNOB_COLOR,
        NEEDLE_BORDER_COLOR,
        NEEDLE_SHAPE,
        NEEDLE_SIZE,
        MAJOR_TICK_MARK_TYPE,
        MAJOR_TICK_MARK_COLOR,
        MEDIUM_TICK_MARK_TYPE,
        MEDIUM_TICK_MARK_COLOR,
        MINOR_TICK_MARK_COLOR,
        MINOR_TICK_MARK_TYPE,
        TICK_LABEL_COLOR,
        ZERO_COLOR,
        ORIENTATION,
        TICK_MARK_COLOR,
        BAR_COLOR,
        BAR_BACKGROUND_COLOR,
        MARKER_TYPE,
        MARKER_COLOR,
        LCD_ENABLE,
        /**
         * These two hold the user scale that the raw ADC range is mapped onto in formatScaled, and
         * the min/max of every gauge and tile built here.
         */
        swMinValue,
        swMaxValue,
        SOFTWARE_UNITS,
        THRESHOLD_SPACEX,
        SECONDS_VISIBLE,
        SECONDS_MIN_MAX_COLOR,
        SECTIONS_VISIBLE,
        USE_SECTIONS_GRADIENT,
        RAW_VALUE_VISIBLE,
        RAW_VALUE_COLOR,
        TREND_VISIBLE,
        TREND_COLOR_UP,
        TREND_COLOR_DOWN,
        TREND_COLOR_EQUAL, 
        IMAGE1,
        IMAGE2,
        IMAGE3,
        IMAGE4,
        IMAGE5,
        BORDER_COLOR
        
    }
    //Used to determine the trend
    Double previousValue = 0.0;
    /**
     * Set on each _LicenseOK call while the trend is visible. When the trend is hidden,
     * trendSymbol becomes empty and trendColor keeps its last value.
     */
    Color trendColor;
    String trendSymbol; 
    /**
     * Created anew by buildImageText and wrapped in captionTile; _LicenseOK only swaps its Image
     * when the chosen file name changes.
     */
    ImageView imageView;
    
    /**
     * Cache used only by _checkDevice() to detect edits of the scaling limits. Both are null until
     * that method has run twice.
     */
    String minText;
    String maxText;
    //Last applied section starts and stops, marker values and gradient offsets
    ArrayList <String> sectionStartValues = new ArrayList<>();
    /**
     * The section bound caches are shared by the gauge path and the tile path. They hold
     * String.valueOf forms, which parse back to the exact same double, so later numeric
     * comparisons see unchanged bounds as equal.
     */
    ArrayList <String> sectionStopValues = new ArrayList<>();
    /**
     * Null until the first marker set is created on a gauge. After that it holds the LT and HT
     * positions at index 0 and 1.
     */
    ArrayList <String> markerValues;
    /**
     * Null until the first gradient is applied to a tile. It holds the stop offsets last passed to
     * setGradientStops.
     */
    ArrayList <String> gradientOffsets;
    //Used for image change
    String lastImage;
    

    public String getMinText() {
        return minText;
    }
    public void setMinText(String min) {
        minText=min;
    }
    public String getMaxText() {
        return maxText;
    }
    public void setMaxText(String max) {
        maxText=max;
    }

    /**
     * Returns whatever gauge buildGauge last produced. That is null if a gauge was never built,
     * and it is the previous gauge if the last build threw.
     */
    public Gauge getGauge() {
        return _Unlock;
    }

    public void setGauge(Gauge gauge) {
        _Unlock = gauge;
    }    

    @Override
    public void _checkDevice(ParametersGroup group) {
        // Hooks the DISPLAYTYPE list so that choosing a display enables exactly one of the
        // "Gauge", "Tile" and "Image and Text" groups and disables the other two. Those are the
        // same strings the constructor passes to _CanWeUseIt on each display-specific parameter.
        // For example, picking Tile enables TILETYPE, AVERAGE_PERIOD and the other parameters
        // tagged "Tile".
        ParameterUtils.findParameter(group.getParams(), Setting.DISPLAYTYPE.toString()).setParamListener(new ParameterListener() {
            @Override
            public void onValueChanged(String item) {
                try {
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AiTiControlType constant, and the catch below swallows it.
                    if (AiTiControlType.valueOf(item)==AiTiControlType.Gauge) {
                        ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Gauge", true);
                        ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Tile", false);
                        ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Image and Text", false);
                    } else if (AiTiControlType.valueOf(item)==AiTiControlType.Tile) {
                       ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Gauge", false);
                       ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Tile", true);
                       ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Image and Text", false);
                    } else {
                       // Image_Text, and any other constant besides Gauge and Tile, lands here.
                       ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Gauge", false);
                       ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Tile", false);
                       ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Image and Text", true);
                    }
                } catch (Exception ex) {
                    //Unknown display type: visibility stays unchanged
                }
            }
        });
    }
    
    /**
     * Registers the parameters in display order; the io descriptor s supplies defaults such as the
     * scaling limits, units and decimals. The same io is kept as the value source for updates, and
     * p as the owning group pane.
     */
    public AnalogInputTile(com.alvotro.drm_30.Security3.IoGroupPane p, io s) {
        _CheckMAC = s;
        _EnableDevice = p;
        
        // Which of the LT, HT, LH and HH commands exist decides how many sections are offered. All
        // four give five sections (COLOR1-5, IMAGE1-5). LT and HT alone give three. Otherwise no
        // section, gradient or section-image parameters are added at all, which is why later code
        // tests for their absence.
        String cLT = s.getCommandForLT();
        String cHT = s.getCommandForHT();
        String cLH = s.getCommandForLH();
        String cHH = s.getCommandForHH();
        
        
        
        // Gauge is the default display, so a new input starts with the gauge group enabled.
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.DISPLAYTYPE.toString())
                ._recordedMAC("Display type").setAvailableOptions(AiTiControlType.values())
                .setValue(AiTiControlType.Gauge.toString()));
        
        
        // The regex rejects an empty or whitespace-only description: the lookahead fails when the
        // whole string is blank, and ".+" needs at least one character.
        getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(IoTile.Setting.SOFTWARE_DESCRIPTION.toString())
                ._recordedMAC("Software description").setValue(s.getDescription_SW())
                ._link5("Software io description").setRegex("^(?!\\s*$).+").setErrorMessage("must be at least one symbol"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(IoTile.Setting.DESCRIPTION_COLOR.toString())
                .setValue(MainApp.defaultTile.getDescriptionColor().toString())
                ._recordedMAC("Description color"));
        
        // The label shows the raw ADC value this scale point maps to. The regex accepts forms like
        // "-1.5", ".5" and "10" but not "1." or "1e3", so Double.parseDouble later always gets a
        // plain decimal.
        getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(Setting.swMinValue.toString())
                ._recordedMAC("Scaling value at "+s.getMin_RAW_ADC())
                .setValue(s.getMin_SW_SCALE_DEF())
                ._link5("Scaling value at "+s.getMin_RAW_ADC())
                .setRegex("[+-]?([0-9]*[.])?[0-9]+").setErrorMessage("must be float number"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(Setting.swMaxValue.toString())
                ._recordedMAC("Scaling value at "+s.getMax_RAW_ADC())
                .setValue(s.getMax_SW_SCALE_DEF())
                ._link5("Scaling value at "+s.getMax_RAW_ADC())
                .setRegex("[+-]?([0-9]*[.])?[0-9]+").setErrorMessage("must be float number"));
       
        getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(Setting.SOFTWARE_UNITS.toString())
                ._recordedMAC("Software units")
                .setValue(s.getUnits_SW_DEF())
                ._link5("Software units"));
        
        // Stored as the string "true"/"false". _checkDevice(Scene) tests it case-insensitively to
        // decide whether the raw value and its color are shown.
        getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.RAW_VALUE_VISIBLE.toString())
                ._recordedMAC("Raw value visible")
                .setValue(String.valueOf(true))
                ._link5("Raw value visible"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.RAW_VALUE_COLOR.toString())
                .setValue(MainApp.defaultTile.getValueColor().toString())
                ._recordedMAC("Raw value color"));
        
        // The io may not supply a decimals default, in which case 0 is used. The 0-6 range is also
        // the precision placed into the String.format pattern in formatScaled.
        if (s.getDecmials_DEF() != null) {
            getParameters().getParams().add(new Parameter(ParameterType.param_int).setTag(Setting.DECIMALS.toString())
            .setValue(s.getDecmials_DEF())._link5("Decimals (0-6)")._recordedMAC("Decimals").setRegex("^\\d+$").setMin("0").setMax("6").setErrorMessage("must be integer number from 0 to 6"));
        } else {
            getParameters().getParams().add(new Parameter(ParameterType.param_int).setTag(Setting.DECIMALS.toString())
            .setValue("0")._link5("Decimals (0-6)")._recordedMAC("Decimals").setRegex("^\\d+$").setMin("0").setMax("6").setErrorMessage("must be integer number from 0 to 6"));
        }
        
        // Read into both the gauge and the tile builder, so changing it takes effect only when the
        // control is rebuilt.
        getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.ANIMATION.toString())
                ._recordedMAC("Animation")
                .setValue(String.valueOf(true))
                ._link5("Disable for better performance, enable for better experience"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.VALUE_COLOR.toString())
                .setValue(MainApp.defaultTile.getValueColor().toString())
                ._recordedMAC("Value color"));
        
        // Transparent background and border by default, so the surrounding pane shows through
        // unless the user picks a color.
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.BACKGROUND_COLOR.toString())
                .setValue(Color.TRANSPARENT.toString())
                ._recordedMAC("Background color"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.BORDER_COLOR.toString())
                .setValue(Color.TRANSPARENT.toString())
                ._recordedMAC("Border color"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(IoTile.Setting.DESCRIPTION_COLOR.toString())
                .setValue(MainApp.defaultTile.getDescriptionColor().toString())
                ._recordedMAC("Description color"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.BAR_COLOR.toString())
                ._recordedMAC("Bar color")
                .setValue(MainApp.defaultTile.getBarColor().toString()));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.BAR_BACKGROUND_COLOR.toString())
                ._recordedMAC("Bar background color")
                .setValue("#666666"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.NEEDLE_COLOR.toString())
                ._recordedMAC("Needle color")
                .setValue("#990000"));
        
        // When enabled, _LicenseOK places an arrow in the title of the gauge or tile, or in the
        // caption tile of the image view, colored by one of the three trend colors below.
        getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.TREND_VISIBLE.toString())
                ._recordedMAC("Trend visible")
                .setValue(String.valueOf(true))
                ._link5("Trend visible"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.TREND_COLOR_UP.toString())
                ._recordedMAC("Trend color up")
                .setValue(MainApp.defaultTile.getValueColor().toString()));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.TREND_COLOR_DOWN.toString())
                ._recordedMAC("Trend color down")
                .setValue(MainApp.defaultTile.getValueColor().toString()));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.TREND_COLOR_EQUAL.toString())
                ._recordedMAC("Trend color same")
                .setValue(MainApp.defaultTile.getValueColor().toString()));
        
        // Five-section layout: the labels give each color's value range. The bands are bounded by
        // LT and HT widened by their hysteresis, LH and HH, on both sides.
        if(cLT != null && cHT != null && cLH != null && cHH != null) {
            getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.SECTIONS_VISIBLE.toString())
                ._recordedMAC("Sections visible")
                .setValue(String.valueOf(true))
                ._link5("Sections visible"));
        
            // COLOR1, COLOR3 and COLOR5 default to the bar color and COLOR2 and COLOR4 to a
            // highlight, so only the bands around each threshold stand out by default.
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR1.toString())
                ._recordedMAC("Section color 1")
                .setValue(MainApp.defaultTile.getBarColor().toString())
                ._link5("Value <= LT - LH"));
        
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR2.toString())
                ._recordedMAC("Section color 2")
                .setValue("#fa77b4")
                ._link5("LT - LH < Value <= LT + LH"));
        
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR3.toString())
                ._recordedMAC("Section color 3")
                .setValue(MainApp.defaultTile.getBarColor().toString())
                ._link5("LT + LH < Value <= HT - HH"));
        
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR4.toString())
                ._recordedMAC("Section color 4")
                .setValue("#fa77b4")
                ._link5("HT - HH < Value <= HT + HH"));
        
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR5.toString())
                ._recordedMAC("Section color 5")
                .setValue(MainApp.defaultTile.getBarColor().toString())
                ._link5("HT + HH < Value"));
            
        } else if(cLT != null && cHT != null) {
            // Three-section layout, used when hysteresis commands are missing. Bands split at LT
            // and HT exactly, and only COLOR1-3 exist.
            getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.SECTIONS_VISIBLE.toString())
                ._recordedMAC("Sections visible")
                .setValue(String.valueOf(true))
                ._link5("Sections visible"));
            
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR1.toString())
                ._recordedMAC("Section color 1")
                .setValue(MainApp.defaultTile.getBarColor().toString())
                ._link5("Value <= LT"));
        
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR2.toString())
                    ._recordedMAC("Section color 2")
                    .setValue("#fa77b4")
                    ._link5("LT < Value <= HT"));
        
            getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR3.toString())
                    ._recordedMAC("Section color 3")
                    .setValue(MainApp.defaultTile.getBarColor().toString())
                    ._link5("HT < Value"));
        
        }
        
        // Only the listed skins are offered. buildGauge turns the stored name back into the enum
        // with valueOf, so the value must stay one of these names.
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.GAUGETYPE.toString())
                ._recordedMAC("Gauge type")
                .setAvailableOptions(new Object[] {Gauge.SkinType.AMP,Gauge.SkinType.PLAIN_AMP,Gauge.SkinType.SPACE_X,
                            Gauge.SkinType.BATTERY,Gauge.SkinType.DASHBOARD,Gauge.SkinType.DIGITAL,Gauge.SkinType.FLAT,Gauge.SkinType.GAUGE,
                            Gauge.SkinType.HORIZONTAL,Gauge.SkinType.LCD,Gauge.SkinType.LEVEL,Gauge.SkinType.LINEAR,Gauge.SkinType.MODERN,Gauge.SkinType.QUARTER,Gauge.SkinType.SIMPLE_DIGITAL,
                            Gauge.SkinType.SLIM,Gauge.SkinType.VERTICAL})
                .setValue(Gauge.SkinType.GAUGE.toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.ORIENTATION.toString())
                ._recordedMAC("Orientation")
                .setAvailableOptions(Orientation.values())
                .setValue(MainApp.defaultGauge.getOrientation().toString())._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.MARKER_TYPE.toString())
                ._recordedMAC("Markers type")
                .setAvailableOptions(Marker.MarkerType.values())
                .setValue(Marker.MarkerType.STANDARD.toString())._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.MARKER_COLOR.toString())
                ._recordedMAC("Marker/threshold color")
                .setValue(com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(Tile.LIGHT_RED))
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.TICK_LABEL_COLOR.toString())
                ._recordedMAC("Tick label color")
                .setValue(MainApp.defaultTile.getValueColor().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.TICK_MARK_COLOR.toString())
                ._recordedMAC("Tick mark color")
                .setValue(MainApp.defaultGauge.getTickMarkColor().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.ZERO_COLOR.toString())
                ._recordedMAC("Zero color")
                .setValue(MainApp.defaultTile.getValueColor().toString())
                ._CanWeUseIt("Gauge"));
        
        // Percentage of the user scale at which the gauge threshold sits. With a scale of 0-200
        // and the default 90, buildGauge places the threshold at 180.
        getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(Setting.THRESHOLD_SPACEX.toString())
                ._recordedMAC("Threshold %(for SpaceX)")
                .setMin("70").setMax("100")
                .setValue("90")
                .setRegex("^\\d+$").setErrorMessage("must be integer number from 0 to 100")
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.NEEDLE_TYPE.toString())
                ._recordedMAC("Needle type")
                .setAvailableOptions(Gauge.NeedleType.values())
                .setValue(MainApp.defaultGauge.getNeedleType().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.NEEDLE_SHAPE.toString())
                ._recordedMAC("Needle shape")
                .setAvailableOptions(Gauge.NeedleShape.values())
                .setValue(MainApp.defaultGauge.getNeedleShape().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.NEEDLE_SIZE.toString())
                ._recordedMAC("Needle size")
                .setAvailableOptions(Gauge.NeedleSize.values())
                .setValue(MainApp.defaultGauge.getNeedleSize().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.MAJOR_TICK_MARK_TYPE.toString())
                ._recordedMAC("Major tick type")
                .setAvailableOptions(TickMarkType.values())
                .setValue(MainApp.defaultGauge.getMajorTickMarkType().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.MAJOR_TICK_MARK_COLOR.toString())
                ._recordedMAC("Major tick color")
                .setValue("#2742b0")
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.MEDIUM_TICK_MARK_TYPE.toString())
                ._recordedMAC("Medium tick type")
                .setAvailableOptions(TickMarkType.values())
                .setValue(MainApp.defaultGauge.getMediumTickMarkType().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.MEDIUM_TICK_MARK_COLOR.toString())
                ._recordedMAC("Medium tick color")
                .setValue("#2742b0")
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.MINOR_TICK_MARK_TYPE.toString())
                ._recordedMAC("Minor tick type")
                .setAvailableOptions(TickMarkType.values())
                .setValue(MainApp.defaultGauge.getMinorTickMarkType().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.MINOR_TICK_MARK_COLOR.toString())
                ._recordedMAC("Minor tick color")
                .setValue("#2742b0")
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.KNOB_TYPE.toString())
                ._recordedMAC("Knob type")
                .setAvailableOptions(Gauge.KnobType.values())
                .setValue(MainApp.defaultGauge.getKnobType().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.KNOB_COLOR.toString())
                ._recordedMAC("Knob color")
                .setValue(com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(Tile.BLUE))
                ._CanWeUseIt("Gauge"));
        
        // Off by default; the LCD type and font below only matter once this is true.
        getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.LCD_ENABLE.toString())
                ._recordedMAC("LCD visible")
                .setValue("false")
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.LCD_TYPE.toString())
                ._recordedMAC("LCD type")
                .setAvailableOptions(LcdDesign.values())
                .setValue(MainApp.defaultGauge.getLcdDesign().toString())
                ._CanWeUseIt("Gauge"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.LCD_FONT.toString())
                ._recordedMAC("LCD font")
                .setAvailableOptions(LcdFont.values())
                .setValue(MainApp.defaultGauge.getLcdFont().toString())
                ._CanWeUseIt("Gauge"));
        //Tile
        
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.TILETYPE.toString())
                ._recordedMAC("Tile type")
                .setAvailableOptions(new Object[] {Tile.SkinType.GAUGE,Tile.SkinType.GAUGE_SPARK_LINE,Tile.SkinType.SPARK_LINE,
                                                Tile.SkinType.PERCENTAGE,Tile.SkinType.CIRCULAR_PROGRESS,Tile.SkinType.BAR_GAUGE,Tile.SkinType.NUMBER,
                                                Tile.SkinType.TEXT})
                .setValue(Tile.SkinType.GAUGE_SPARK_LINE.toString())
                ._CanWeUseIt("Tile"));
        
        // Passed to TileBuilder.averagingPeriod; the 1-100 bound is enforced by the parameter's
        // min/max, and "^\d+$" rejects signs and fractions.
        getParameters().getParams().add(new Parameter(ParameterType.param_int).setTag(Setting.AVERAGE_PERIOD.toString())
                .setValue(String.valueOf(MainApp.defaultTile.getAveragingPeriod()))
                ._link5("Average period (1-100)")
                ._recordedMAC("Average period")
                ._CanWeUseIt("Tile").
                setRegex("^\\d+$").setMin("1").setMax("100").setErrorMessage("must be integer number from 1 to 100"));
        
        // buildTile shows the tile text only when this is false, so turning seconds on hides the
        // text line.
        getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.SECONDS_VISIBLE.toString())
                .setValue("true")
                ._link5("Seconds visible")
                ._recordedMAC("Seconds visible")
                ._CanWeUseIt("Tile"));
        
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.SECONDS_MIN_MAX_COLOR.toString())
                ._recordedMAC("Seconds/Text color")
                .setValue(MainApp.defaultTile.getValueColor().toString())
                ._CanWeUseIt("Tile"));
        
        // Added only when sections exist. buildTile falls back to no gradient when the parameter
        // is absent.
        if(cLT != null && cHT != null && cLH != null && cHH != null) {
        getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.USE_SECTIONS_GRADIENT.toString())
                .setValue("true")
                ._link5("Use sections gradient")
                ._recordedMAC("Use sections gradient")
                ._CanWeUseIt("Tile"));
        
        } else if(cLT != null && cHT != null) {
        getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.USE_SECTIONS_GRADIENT.toString())
                .setValue("true")
                ._link5("Use sections gradient")
                ._recordedMAC("Use sections gradient")
                ._CanWeUseIt("Tile"));
        }
        
        //Image/Text
        
        getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE.toString())
                ._recordedMAC("Image")
                .setValue("image.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely());
        
        // Section images mirror the section colors: _LicenseOK picks IMAGE1-5 by the same bands
        // when sections are visible, and the plain IMAGE otherwise.
        if(cLT != null && cHT != null && cLH != null && cHH != null) {
            getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE1.toString())
                ._recordedMAC("Section image 1")
                .setValue("image1.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                ._link5("Value <= LT - LH"));
            
            getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE2.toString())
                ._recordedMAC("Section image 2")
                .setValue("image2.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                  ._link5("LT - LH < Value <= LT + LH"));
          
            getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE3.toString())
                ._recordedMAC("Section image 3")
                .setValue("image3.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                  ._link5("LT + LH < Value <= HT - HH"));
          
            getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE4.toString())
                ._recordedMAC("Section image 4")
                .setValue("image4.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                  ._link5("HT - HH < Value <= HT + HH"));
          
            getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE5.toString())
                ._recordedMAC("Section image 5")
                .setValue("image5.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                  ._link5("HT + HH < Value"));
            
        } else if (cLT != null && cHT != null) {
            // Three-section variant, split at LT and HT without hysteresis.
            getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE1.toString())
                ._recordedMAC("Section image 1")
                .setValue("image1.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                ._link5("Value <= LT"));
            
           getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE2.toString())
                ._recordedMAC("Section image 2")
                .setValue("image2.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                ._link5("LT < Value <= HT"));
            
            getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMAGE3.toString())
                ._recordedMAC("Section image 3")
                .setValue("image3.png")
                ._CanWeUseIt("Image and Text")
                .loadImageSafely()
                 ._link5("HT < Value"));
        }
    }
    
    /**
     * Replaces _Unlock with a new gauge built entirely from the current parameters, then shows it
     * in the outer container. Markers and sections are not set here. The new gauge starts with
     * none, so the next _LicenseOK takes its create branches.
     */
    private void buildGauge() {
        double tempMin = Double.parseDouble(ParameterUtils.findValue(getParameters().getParams(), Setting.swMinValue.toString()).toString());
        double tempMax = Double.parseDouble(ParameterUtils.findValue(getParameters().getParams(), Setting.swMaxValue.toString()).toString());        
        Gauge.SkinType GaugeSkinType = Gauge.SkinType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.GAUGETYPE.toString()).toString()); 
        // Threshold position on the user scale: min + (max - min) * percent / 100. For min 0, max
        // 10 and 90 percent, that is 0 + 10*90/100 = 9.0; the product is a double before dividing,
        // so no integer truncation occurs.
        double tempThreshold = tempMin+((tempMax-tempMin)*Integer.parseInt(ParameterUtils.findValue(getParameters().getParams(), Setting.THRESHOLD_SPACEX.toString()).toString()))/100;
        
        boolean autoscale = false;
        // autoScale is switched on for these skins only. Of the skins the GAUGETYPE list offers,
        // SPACE_X, BATTERY, DASHBOARD, FLAT, LEVEL and SLIM keep it off.
        if (GaugeSkinType==Gauge.SkinType.LINEAR || GaugeSkinType==Gauge.SkinType.AMP || GaugeSkinType==Gauge.SkinType.LCD || GaugeSkinType==Gauge.SkinType.PLAIN_AMP ||
                GaugeSkinType==Gauge.SkinType.BULLET_CHART || GaugeSkinType==Gauge.SkinType.TINY || GaugeSkinType==Gauge.SkinType.DIGITAL || GaugeSkinType==Gauge.SkinType.SIMPLE_DIGITAL ||
                GaugeSkinType==Gauge.SkinType.MODERN || GaugeSkinType==Gauge.SkinType.GAUGE || GaugeSkinType==Gauge.SkinType.QUARTER ||
                GaugeSkinType==Gauge.SkinType.HORIZONTAL || GaugeSkinType==Gauge.SkinType.VERTICAL) {
            autoscale = true;
        }
        try {
            // Any failure while building, for example a stored enum or color string that does not
            // parse, aborts the whole builder. _Unlock then keeps its previous gauge.
            _Unlock = GaugeBuilder.create()
                .minValue(tempMin)
                .maxValue(tempMax)
                .skinType(GaugeSkinType)
                .animated(Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.ANIMATION.toString()).toString()))
                .animationDuration(500)
                .decimals(Integer.parseInt(ParameterUtils.findValue(getParameters().getParams(), Setting.DECIMALS.toString()).toString()))
                .tickLabelDecimals(Integer.parseInt(ParameterUtils.findValue(getParameters().getParams(), Setting.DECIMALS.toString()).toString()))
                .markersVisible(true)
                .sectionsVisible(ParameterUtils.findParameter(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString())==null ? false : Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString()).toString()))
                .value(0)  //value is set on each update
                .orientation(Orientation.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.ORIENTATION.toString()).toString()))
                .valueColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()))
                .titleColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()))
                .unitColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()))
                .threshold(tempThreshold)
                .thresholdColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MARKER_COLOR.toString()).toString()))
                .ledVisible(false)
                .barColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BAR_COLOR.toString()).toString()))
                .barBackgroundColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BAR_BACKGROUND_COLOR.toString()).toString()))
                .lcdDesign(LcdDesign.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.LCD_TYPE.toString()).toString()))
                .lcdFont(LcdFont.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.LCD_FONT.toString()).toString()))
                .lcdVisible(Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.LCD_ENABLE.toString()).toString()))
                .needleType(Gauge.NeedleType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.NEEDLE_TYPE.toString()).toString()))
                .needleColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.NEEDLE_COLOR.toString()).toString()))
                .needleShape(Gauge.NeedleShape.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.NEEDLE_SHAPE.toString()).toString()))
                .needleSize(Gauge.NeedleSize.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.NEEDLE_SIZE.toString()).toString()))
                .knobType(Gauge.KnobType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.KNOB_TYPE.toString()).toString()))
                .knobColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.KNOB_COLOR.toString()).toString()))
                .tickMarkColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.TICK_MARK_COLOR.toString()).toString()))
                .tickLabelColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.TICK_LABEL_COLOR.toString()).toString()))
                .zeroColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.ZERO_COLOR.toString()).toString()))
                .majorTickMarksVisible(true)
                .majorTickMarkType(TickMarkType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MAJOR_TICK_MARK_TYPE.toString()).toString()))
                .majorTickMarkColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MAJOR_TICK_MARK_COLOR.toString()).toString()))
                .mediumTickMarksVisible(true)
                .mediumTickMarkType(TickMarkType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MEDIUM_TICK_MARK_TYPE.toString()).toString()))
                .mediumTickMarkColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MEDIUM_TICK_MARK_COLOR.toString()).toString()))
                .minorTickMarksVisible(true)
                .minorTickMarkColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MINOR_TICK_MARK_COLOR.toString()).toString()))
                .minorTickMarkType(TickMarkType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MINOR_TICK_MARK_TYPE.toString()).toString()))
                .autoScale(autoscale)
                .backgroundPaint(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BACKGROUND_COLOR.toString()).toString()))
                .borderPaint(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BORDER_COLOR.toString()).toString()))
                .styleClass("gauge")
                .build();
            
        } catch (Exception ex) {
            // The failure is only printed, and the container below is still given the old, or
            // null, gauge.
            ex.printStackTrace();
        }

        // The outer container switches to the CUSTOM skin so that it can host the gauge as its
        // graphic.
        _DeviceNotFromAlvotro.setSkinType(Tile.SkinType.CUSTOM);
        _DeviceNotFromAlvotro.setGraphic(_Unlock);
        
    }
    
    private void buildTile() {
        double tempMin = Double.parseDouble(ParameterUtils.findValue(getParameters().getParams(), Setting.swMinValue.toString()).toString());
        double tempMax = Double.parseDouble(ParameterUtils.findValue(getParameters().getParams(), Setting.swMaxValue.toString()).toString());
        // Like buildGauge, every setting is re-read from the parameters, so this method also
        // serves _LicenseOK for a full rebuild when the gradient stops change.
        Tile.SkinType TileSkinType = Tile.SkinType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.TILETYPE.toString()).toString());
        
        // sectionsVisible and strokeWithGradient fall back to false when their parameters were
        // never registered, because the io had no LT/HT commands.
        _UnlockDevice = TileBuilder.create()
            .skinType(TileSkinType)
            .minValue(tempMin)
            .maxValue(tempMax)
            .maxWidth(Double.MAX_VALUE)
            .maxHeight(Double.MAX_VALUE)
            .decimals(Integer.parseInt(ParameterUtils.findValue(getParameters().getParams(), Setting.DECIMALS.toString()).toString()))
            .tickLabelDecimals(Integer.parseInt(ParameterUtils.findValue(getParameters().getParams(), Setting.DECIMALS.toString()).toString()))
            .strokeWithGradient(ParameterUtils.findParameter(getParameters().getParams(), Setting.USE_SECTIONS_GRADIENT.toString())==null ? false : Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.USE_SECTIONS_GRADIENT.toString()).toString()))
            .sectionsVisible(ParameterUtils.findParameter(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString())==null ? false : Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString()).toString()))
            .textVisible(!Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.SECONDS_VISIBLE.toString()).toString()))
            .textColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.SECONDS_MIN_MAX_COLOR.toString()).toString()))
            .valueColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()))
            .unitColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()))
            .animated(Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.ANIMATION.toString()).toString()))
            .descriptionColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()))
            .averagingPeriod(Integer.parseInt(ParameterUtils.findValue(getParameters().getParams(), Setting.AVERAGE_PERIOD.toString()).toString()))
            .barBackgroundColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BAR_BACKGROUND_COLOR.toString()).toString()))
            .barColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BAR_COLOR.toString()).toString()))
            .needleColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.NEEDLE_COLOR.toString()).toString()))
            .backgroundColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BACKGROUND_COLOR.toString()).toString()))
            .borderColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.BORDER_COLOR.toString()).toString()))
            .build();
            
            // The new tile replaces the previous graphic. Sections and gradient stops on the old
            // tile are not carried over, and _LicenseOK reapplies them on its next pass.
            _DeviceNotFromAlvotro.setGraphic(_UnlockDevice);
    }

    
    private void buildImageText() {
        //GridPane is used for display. Left column is for image. Right column is for label and value
        _link5.getChildren().clear();
        _link5.setVgap(5);
        _link5.setHgap(5);
        // A fresh ImageView and caption tile on each build. Old children were cleared above, so
        // repeated rebuilds do not stack nodes in the grid.
        imageView =  new ImageView();
        captionTile = TileBuilder.create()
                .skinType(Tile.SkinType.CUSTOM)
                .backgroundColor(Color.TRANSPARENT)
                .textAlignment(TextAlignment.RIGHT)
                .graphic(imageView)
                .build();
        
        // Image tile in column 0, value label in column 1 of row 0.
        _link5.add(captionTile,0,0);
        _link5.add(checkVLabel,1,0);
        // Two 50 percent columns split the width evenly between image and value.
        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setPercentWidth(50);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setPercentWidth(50);
        _link5.getColumnConstraints().setAll(cc1,cc2);
        // The outer container takes the grid as its custom graphic, in the same way it hosts the
        // gauge.
        _DeviceNotFromAlvotro.setSkinType(Tile.SkinType.CUSTOM);
        _DeviceNotFromAlvotro.setGraphic(_link5);
        // Resetting lastImage makes the next update load an image into the empty new ImageView,
        // even when the file name is the same as before.
        lastImage = null;
    }

    //Recreating the GUI elements when switch from Tile to Gauge etc
    @Override
    public IoTile _checkDevice(Scene s) {
        //get user choice type for display(Gauge, Tile,Image_Text)
        AiTiControlType AiTiType = 
                AiTiControlType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.DISPLAYTYPE.toString()).toString());
        //Build the control for the chosen display type
        if (AiTiType== AiTiControlType.Gauge) {
            // Only one of the three controls is built per call. Fields from an earlier display
            // type stay set, but the container only shows the new graphic.
            buildGauge();
        } else if (AiTiType== AiTiControlType.Image_Text) {
            buildImageText();
        } else if (AiTiType== AiTiControlType.Tile) {
            buildTile();
        }
        //Let the container occupy all the space
        GridPane.setHgrow(_DeviceNotFromAlvotro, Priority.ALWAYS);
        // The container may grow in both directions and has no size cap, so it fills its grid
        // cell.
        GridPane.setVgrow(_DeviceNotFromAlvotro, Priority.ALWAYS);
        _DeviceNotFromAlvotro.setMaxHeight(Double.MAX_VALUE);
        _DeviceNotFromAlvotro.setMaxWidth(Double.MAX_VALUE);
        
        // A case-insensitive "true" shows the raw value through the inherited _checkDevice
        // overloads and applies RAW_VALUE_COLOR. Otherwise only false is passed, and the color is
        // left as it was.
        if (ParameterUtils.findValue(getParameters().getParams(), Setting.RAW_VALUE_VISIBLE.toString()).toString().equalsIgnoreCase("true")) {
            _checkDevice(2, true);
            _checkDevice(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.RAW_VALUE_COLOR.toString()).toString()));
        } else {
            _checkDevice(2, false);
        }
        // Runs last, after the new control and the raw-value settings are in place.
        _link2();
        
        return this;
    }

    //Update GUI elements
    @Override
    public void _LicenseOK() {
        // Runs once per update. It scales the raw reading, converts the thresholds, writes the
        // raw-value text, works out the trend, and then updates the control that matches
        // DISPLAYTYPE. It reads fields created by _checkDevice(Scene), so the same display type
        // must already have been built.
        AiTiControlType AiTiType = 
                AiTiControlType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.DISPLAYTYPE.toString()).toString());
        Tile.SkinType TileSkinType = Tile.SkinType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.TILETYPE.toString()).toString());
        
        // Value is the reading mapped to the user scale and formatted with DECIMALS digits and a
        // '.' separator. All later comparisons parse this rounded string, not the raw number.
        String Value = formatScaled(_CheckMAC.getValue());//Scale value
        // Units default to an empty string so that concatenations like Value+" "+Unit never print
        // "null".
        String Unit = ParameterUtils.findValue(getParameters().getParams(), Setting.SOFTWARE_UNITS.toString()).toString() == null ? "" : ParameterUtils.findValue(getParameters().getParams(), Setting.SOFTWARE_UNITS.toString()).toString();
        String MinValue = ParameterUtils.findValue(getParameters().getParams(), Setting.swMinValue.toString()).toString();
        String MaxValue = ParameterUtils.findValue(getParameters().getParams(), Setting.swMaxValue.toString()).toString();
        // Each threshold or hysteresis value is null when the io does not report it. Markers need
        // LT and HT, three sections need those two, and five sections need all four.
        String LT = convertLimit(_CheckMAC.getLT());
        String HT = convertLimit(_CheckMAC.getHT());
        String LH = convertLimit(_CheckMAC.getLH());
        String HH = convertLimit(_CheckMAC.getHH());
        
        String hwUnits = _CheckMAC.getUnits_HW();
        
        //Keep LT below HT
        if(LT!=null && HT!=null) {
            // The two thresholds are swapped when reversed, for example LT 80 and HT 20 become LT
            // 20 and HT 80, so the bands below always run upward. LH and HH keep their own values.
            Double ddLT = Double.parseDouble(LT);
            Double ddHT = Double.parseDouble(HT);
            if (ddLT>ddHT) {
                String temp = LT;
                LT = HT;
                HT = temp;
            }
        }
        
        String additionalInfo = "";
        // The raw reading is shown unscaled, with hardware units appended when the io has them.
        if (hwUnits!=null) {
            additionalInfo = "Raw value: "+_CheckMAC.getValue()+hwUnits;
        } else {
            additionalInfo = "Raw value: "+_CheckMAC.getValue();
        }

        
        // When the io also offers a hardware-scaled value it is appended after a slash, for
        // example "Raw value: 512/3.2".
        if (_CheckMAC.getValue_HW_SCALED()!=null) {
            additionalInfo +="/"+_CheckMAC.getValue_HW_SCALED();
        }
        _EEPROM_OK().setText(additionalInfo);
        
        if (ParameterUtils.findValue(getParameters().getParams(), Setting.TREND_VISIBLE.toString()).toString().equalsIgnoreCase("true")) {
            //Compare with the previous value to pick the trend symbol and color
            if (previousValue<Double.valueOf(Value)) {
                // The comparison uses the formatted value. With 0 decimals, 12.3 and 12.4 both
                // become "12", so the arrow shows equal. Because previousValue starts at 0.0, the
                // first positive reading shows the up arrow.
                trendSymbol = "\u2197";
                trendColor = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.TREND_COLOR_UP.toString()).toString());
            } else if (previousValue>Double.valueOf(Value)) {
                trendSymbol = "\u2198";
                trendColor = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.TREND_COLOR_DOWN.toString()).toString());
            } else {
                trendSymbol = "\u2192";
                trendColor = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.TREND_COLOR_EQUAL.toString()).toString());
            }
        } else {
            
            // Hidden trend clears only the symbol; later branches skip writing the title when the
            // trend is off.
            trendSymbol="";            
        }
        
        // Stored even while the trend is hidden, so turning it on compares against the latest
        // reading rather than a stale one.
        previousValue = Double.valueOf(Value);
        
        
        
        // Gauge update: markers and sections are created on the first pass after a build and moved
        // in place afterwards, only when a position changed.
        if (AiTiType== AiTiControlType.Gauge) {   

            if(LT != null && HT != null) {
                // Two markers, LT at index 0 and HT at index 1; the update branch below relies on
                // this order.
                ArrayList <Marker> markers = new ArrayList<>();
                markers.add(new Marker(Double.parseDouble(LT),"LT",
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MARKER_COLOR.toString()).toString()),
                        Marker.MarkerType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MARKER_TYPE.toString()).toString())));
                markers.add(new Marker(Double.parseDouble(HT),"HT",
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MARKER_COLOR.toString()).toString()),
                        Marker.MarkerType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.MARKER_TYPE.toString()).toString())));

                
                // A newly built gauge has no markers, so this size check sends it to the create
                // branch even though markerValues survives from the previous gauge.
                if (markerValues!=null && _Unlock.getMarkers().size()!=0) {
                    if (!markersMatch(markers, markerValues)) {
                        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"update markers");
                        _Unlock.getMarkers().get(0).setValue(Double.parseDouble(LT));
                        _Unlock.getMarkers().get(1).setValue(Double.parseDouble(HT));
                        markerValues.set(0, LT);
                        markerValues.set(1, HT);
                    }
                } else {
                    // First pass, or after a rebuild: the whole marker list is installed and its
                    // positions cached as strings.
                    com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"creat markers");
                    _Unlock.setMarkers(markers);
                    markerValues = markerValues(markers);
                }
            }

            if(LT != null && HT != null && LH != null && HH != null) {
                ArrayList <Section> sections = new ArrayList<Section>();
                // Five bands from the scale minimum to the maximum. With min 0, LT 20, LH 2, HT
                // 80, HH 5 and max 100 they are [0,18], [18,22], [22,75], [75,85] and [85,100].
                sections.add(new Section(Double.parseDouble(MinValue),Double.parseDouble(LT)-Double.parseDouble(LH), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString())));
                sections.add(new Section(Double.parseDouble(LT)-Double.parseDouble(LH),Double.parseDouble(LT)+Double.parseDouble(LH), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString())));
                sections.add(new Section(Double.parseDouble(LT)+Double.parseDouble(LH),Double.parseDouble(HT)-Double.parseDouble(HH), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString())));
                sections.add(new Section(Double.parseDouble(HT)-Double.parseDouble(HH),Double.parseDouble(HT)+Double.parseDouble(HH), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR4.toString()).toString())));
                sections.add(new Section(Double.parseDouble(HT)+Double.parseDouble(HH),Double.parseDouble(MaxValue), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR5.toString()).toString())));
                
                // The cache lists start out non-empty lists, so the decisive test is whether the
                // gauge already has sections. When positions differ, the existing five Section
                // objects are moved rather than replaced.
                if (sectionStartValues!=null && sectionStopValues!= null && _Unlock.getSections().size()!=0) {
                    if (!sectionStartsMatch(sections, sectionStartValues) || !sectionStopsMatch(sections, sectionStopValues) ) {
                        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"update sections2");
                        _Unlock.getSections().get(0).setStart(Double.parseDouble(MinValue));
                        _Unlock.getSections().get(0).setStop(Double.parseDouble(LT)-Double.parseDouble(LH));
                        _Unlock.getSections().get(1).setStart(Double.parseDouble(LT)-Double.parseDouble(LH));
                        _Unlock.getSections().get(1).setStop(Double.parseDouble(LT)+Double.parseDouble(LH));
                        _Unlock.getSections().get(2).setStart(Double.parseDouble(LT)+Double.parseDouble(LH));
                        _Unlock.getSections().get(2).setStop(Double.parseDouble(HT)-Double.parseDouble(HH));
                        _Unlock.getSections().get(3).setStart(Double.parseDouble(HT)-Double.parseDouble(HH));
                        _Unlock.getSections().get(3).setStop(Double.parseDouble(HT)+Double.parseDouble(HH));
                        _Unlock.getSections().get(4).setStart(Double.parseDouble(HT)+Double.parseDouble(HH));
                        _Unlock.getSections().get(4).setStop(Double.parseDouble(MaxValue));
                        // The minimum is cached as the raw parameter string and the others as
                        // String.valueOf(double). matching parses both with Double.valueOf, so "0"
                        // and "0.0" compare equal.
                        sectionStartValues.set(0,MinValue);
                        sectionStartValues.set(1,String.valueOf(Double.parseDouble(LT)-Double.parseDouble(LH)));
                        sectionStartValues.set(2,String.valueOf(Double.parseDouble(LT)+Double.parseDouble(LH)));
                        sectionStartValues.set(3,String.valueOf(Double.parseDouble(HT)-Double.parseDouble(HH)));
                        sectionStartValues.set(4,String.valueOf(Double.parseDouble(HT)+Double.parseDouble(HH)));

                        sectionStopValues.set(0,String.valueOf(Double.parseDouble(LT)-Double.parseDouble(LH)));
                        sectionStopValues.set(1,String.valueOf(Double.parseDouble(LT)+Double.parseDouble(LH)));
                        sectionStopValues.set(2,String.valueOf(Double.parseDouble(HT)-Double.parseDouble(HH)));
                        sectionStopValues.set(3,String.valueOf(Double.parseDouble(HT)+Double.parseDouble(HH)));
                        sectionStopValues.set(4,MaxValue);
                    }
                } else {
                    com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"creat sections2");
                    _Unlock.setSections(sections);

                    sectionStartValues = sectionStarts(sections);
                    sectionStopValues = sectionStops(sections);
                }

            } else if(LT != null && HT != null && MinValue!=null && MaxValue!=null) {
                
                // Three bands split exactly at LT and HT. With min 0, LT 20, HT 80 and max 100
                // they are [0,20], [20,80] and [80,100].
                ArrayList <Section> sections = new ArrayList<Section>();
                sections.add(new Section(Double.parseDouble(MinValue),Double.parseDouble(LT), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString())));
                sections.add(new Section(Double.parseDouble(LT),Double.parseDouble(HT), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString())));
                sections.add(new Section(Double.parseDouble(HT),Double.parseDouble(MaxValue), 
                        Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString())));
                
                // Same create-or-move rule as the five-band case, with three indices.
                if (sectionStartValues!=null && sectionStopValues!=null && _Unlock.getSections().size()!=0) {
                    if (!sectionStartsMatch(sections, sectionStartValues) || !sectionStopsMatch(sections, sectionStopValues)) {
                        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"update sections3");
                        _Unlock.getSections().get(0).setStart(Double.parseDouble(MinValue));
                        _Unlock.getSections().get(0).setStop(Double.parseDouble(LT));
                        _Unlock.getSections().get(1).setStart(Double.parseDouble(LT));
                        _Unlock.getSections().get(1).setStop(Double.parseDouble(HT));
                        _Unlock.getSections().get(2).setStart(Double.parseDouble(HT));
                        _Unlock.getSections().get(2).setStop(Double.parseDouble(MaxValue));
                        sectionStartValues.set(0,MinValue);
                        sectionStartValues.set(1,LT);
                        sectionStartValues.set(2,HT);
                        sectionStopValues.set(0,LT);
                        sectionStopValues.set(1,HT);
                        sectionStopValues.set(2,MaxValue);


                    }
                } else {
                    com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"creat sections3");
                    _Unlock.setSections(sections);
                    sectionStartValues = sectionStarts(sections);
                    sectionStopValues = sectionStops(sections);
                    
                }
            } 


            // The trend arrow replaces the gauge title and takes the trend color, overriding the
            // value color set as the title color at build time.
            if (ParameterUtils.findValue(getParameters().getParams(), Setting.TREND_VISIBLE.toString()).toString().equalsIgnoreCase("true")) {
                    _Unlock.setTitle(trendSymbol);
                    _Unlock.setTitleColor(trendColor);
                }
            // Setting the value last means the gauge animates to the new reading once markers and
            // sections are already in place.
            _Unlock.setValue(Double.valueOf(Value));
            _Unlock.setUnit(Unit);
            
            
        } else if (AiTiType== AiTiControlType.Image_Text) {
            // With the trend on, the value label takes the trend color too; with the trend off, it
            // uses VALUE_COLOR.
            if (ParameterUtils.findValue(getParameters().getParams(), Setting.TREND_VISIBLE.toString()).toString().equalsIgnoreCase("true")){
                captionTile.setText(trendSymbol);
                captionTile.setTextColor(trendColor);
                checkVLabel.setColor(trendColor);
            } else {
                checkVLabel.setColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()));
                
            }
            // The value and unit are separated by a space here, unlike the Tile TEXT skin, which
            // joins them directly.
            checkVLabel.setText(Value+" "+Unit);
            String image = null;
            // The image follows the value's section only when sections exist and are switched on;
            // in every other case the plain IMAGE is used.
            if (ParameterUtils.findValue(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString())!= null && 
                        ParameterUtils.findValue(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString()).toString().equalsIgnoreCase("true")) {
                if(LT != null && HT != null && LH != null && HH != null && MinValue!=null && MaxValue!=null) { 
                    double dLT = Double.parseDouble(LT);
                    double dHT = Double.parseDouble(HT);
                    double dLH = Double.parseDouble(LH);
                    double dHH = Double.parseDouble(HH);
                    double dValue = Double.parseDouble(Value);

                    // Each band's upper bound is inclusive. With LT 20 and LH 2, a value of 18
                    // picks IMAGE1, and 22 picks IMAGE2.
                    if (dValue<=(dLT-dLH)) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE1.toString()).toString();
                    } else if (dLT-dLH<dValue && dValue<=(dLT+dLH)) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE2.toString()).toString();
                    } else if (dLT+dLH<dValue && dValue<=(dHT-dHH)) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE3.toString()).toString();
                    } else if (dHT-dHH<dValue && dValue<=(dHT+dHH)) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE4.toString()).toString();
                    } else if (dHT+dHH<dValue) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE5.toString()).toString();
                    }
                } else if(LT != null && HT != null && MinValue!=null && MaxValue!=null) { 
                    double dLT = Double.parseDouble(LT);
                    double dHT = Double.parseDouble(HT);
                    double dValue = Double.parseDouble(Value);
                    // Three-band choice: a value equal to LT still picks IMAGE1, and one equal to
                    // HT still picks IMAGE2.
                    if (dValue<=dLT) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE1.toString()).toString();
                    }else if (dLT<dValue && dValue<=dHT) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE2.toString()).toString();
                    }else if (dHT<dValue) {
                        image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE3.toString()).toString();
                    }
                } else {
                    // Sections are on, but the io gives too few thresholds, so the single image is
                    // shown.
                    image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE.toString()).toString();
                }
            } else {
                image = ParameterUtils.findValue(getParameters().getParams(), Setting.IMAGE.toString()).toString();
            }
            // The file is looked up by name inside the io images directory, with the platform
            // separator. try-with-resources closes the stream even when decoding fails.
            try (FileInputStream imageStream = new FileInputStream(
                    AppConstants.ioImagesDir+
                                    System.getProperty("file.separator") +
                                    image)) {
                Image image2 = new Image(imageStream);
                // The image is decoded on each update but only put into the view when the file
                // name changes, compared case-insensitively. lastImage is reset to null after each
                // rebuild.
                if (lastImage==null || (lastImage!=null && !lastImage.equalsIgnoreCase(image))) {
                    lastImage = image;
                    imageView.setImage(image2);
                    com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"setting image");
                } 
                
            } catch (Exception ex) {
                //Image missing or unreadable: the current image stays
            }
        } else if (AiTiType==AiTiControlType.Tile) {
            // The tile title carries the trend arrow, as the gauge title does.
            if (ParameterUtils.findValue(getParameters().getParams(), Setting.TREND_VISIBLE.toString()).toString().equalsIgnoreCase("true")){
                _UnlockDevice.setTitle(trendSymbol);
                _UnlockDevice.setTitleColor(trendColor);
            }
            // The TEXT skin shows the formatted value and unit, joined without a space, as a
            // centered description in VALUE_COLOR. Numeric skins get setValue instead.
            if (TileSkinType==Tile.SkinType.TEXT) {
                _UnlockDevice.setDescription(Value+Unit);
                _UnlockDevice.setDescriptionAlignment(Pos.BASELINE_CENTER);
                _UnlockDevice.setDescriptionColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()));
            } else {
                _UnlockDevice.setValue(Double.valueOf(Value));
                _UnlockDevice.setUnit(Unit);

                if (LT != null && HT != null && LH != null && HH != null && MinValue!=null && MaxValue!=null) {

                    double dLT = Double.parseDouble(LT);
                    double dHT = Double.parseDouble(HT);
                    double dLH = Double.parseDouble(LH);
                    double dHH = Double.parseDouble(HH);
                    double dMin = Double.parseDouble(MinValue);
                    double dMax = Double.parseDouble(MaxValue);
                    ArrayList <Stop> stops = new ArrayList<Stop>();

                    // Gradient offsets are positions as fractions of the scale. With min 0, max
                    // 100, LT 20, LH 2, HT 80 and HH 5, the stops are 0, 0.18, 0.22, 0.75 and
                    // 0.85, carrying COLOR1 to COLOR5.
                    stops.add(new Stop(0,
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString())));
                    stops.add(new Stop((dLT-dLH-dMin)/(dMax-dMin), 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString())));
                    stops.add(new Stop((dLT+dLH-dMin)/(dMax-dMin), 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString())));
                    stops.add(new Stop((dHT-dHH-dMin)/(dMax-dMin), 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR4.toString()).toString())));
                    stops.add(new Stop((dHT+dHH-dMin)/(dMax-dMin),
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR5.toString()).toString())));
                    // A change of the offsets, or a tile with no stops yet, rebuilds the tile from
                    // scratch and applies the new stops to it. The rebuild leaves the new tile
                    // without sections, so the section block below then takes its create branch.
                    if (gradientOffsets==null || _UnlockDevice.getGradientStops().isEmpty() || !stopOffsetsMatch(stops, gradientOffsets)) {
                        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"creat stops 1");
                        //Rebuild the tile before applying the new gradient stops
                        buildTile();
                        _UnlockDevice.setGradientStops(stops);
                        gradientOffsets = stopOffsets(stops);

                    }

                    // TilesFX sections use the same five bands as the gauge, so band colors and
                    // gradient agree.
                    ArrayList <eu.hansolo.tilesfx.Section> sections = 
                            new ArrayList<eu.hansolo.tilesfx.Section>();
                    sections.add(new eu.hansolo.tilesfx.Section(dMin,dLT-dLH, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString())));
                    sections.add(new eu.hansolo.tilesfx.Section(dLT-dLH,dLT+dLH, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString())));
                    sections.add(new eu.hansolo.tilesfx.Section(dLT+dLH,dHT-dHH, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString())));
                    sections.add(new eu.hansolo.tilesfx.Section(dHT-dHH,dHT+dHH, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR4.toString()).toString())));
                    sections.add(new eu.hansolo.tilesfx.Section(dHT+dHH,dMax, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR5.toString()).toString())));
                    // The tile sections are moved in place when they already exist. A freshly
                    // built tile, from buildTile here or from _checkDevice(Scene), has none and
                    // gets the full list.
                    if (sectionStartValues!=null && sectionStopValues!=null && _UnlockDevice.getSections().size()!=0) {
                        if (!tileSectionStartsMatch(sections, sectionStartValues) || 
                                !tileSectionStopsMatch(sections, sectionStopValues)) {
                            com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"update sections 5");
                            _UnlockDevice.getSections().get(0).setStart(dMin);
                            _UnlockDevice.getSections().get(0).setStop(dLT-dLH);
                            _UnlockDevice.getSections().get(1).setStart(dLT-dLH);
                            _UnlockDevice.getSections().get(1).setStop(dLT+dLH);
                            _UnlockDevice.getSections().get(2).setStart(dLT+dLH);
                            _UnlockDevice.getSections().get(2).setStop(dHT-dHH);
                            _UnlockDevice.getSections().get(3).setStart(dHT-dHH);
                            _UnlockDevice.getSections().get(3).setStop(dHT+dHH);
                            _UnlockDevice.getSections().get(4).setStart(dHT+dHH);
                            _UnlockDevice.getSections().get(4).setStop(dMax);

                            sectionStartValues.set(0,MinValue);
                            sectionStartValues.set(1,String.valueOf(dLT-dLH));
                            sectionStartValues.set(2,String.valueOf(dLT+dLH));
                            sectionStartValues.set(3,String.valueOf(dHT-dHH));
                            sectionStartValues.set(4,String.valueOf(dHT+dHH));

                            sectionStopValues.set(0,String.valueOf(dLT-dLH));
                            sectionStopValues.set(1,String.valueOf(dLT+dLH));
                            sectionStopValues.set(2,String.valueOf(dHT-dHH));
                            sectionStopValues.set(3,String.valueOf(dHT+dHH));
                            sectionStopValues.set(4,String.valueOf(dMax));
                        }

                    } else {
                        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"creat sections 5");
                        _UnlockDevice.setSections(sections);
                        sectionStartValues = tileSectionStarts(sections);
                        sectionStopValues = tileSectionStops(sections);
                    }

                    // The NUMBER skin has no scale to show sections, so the value and unit are
                    // colored by the band that contains the reading instead. With the example
                    // bands, a reading of 50 takes COLOR3.
                    if (TileSkinType==Tile.SkinType.NUMBER && ParameterUtils.findValue(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString()).toString().equalsIgnoreCase("true")) {
                        Color c = null;
                        double dValue = Double.parseDouble(Value);
                        if (dValue<=dLT-dLH) {
                            c = Color.valueOf(
                                    ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString());
                        } else if (dLT-dLH<dValue && dValue<=dLT+dLH) {
                            c = Color.valueOf(
                                    ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString());
                        } else if (dLT+dLH<dValue && dValue<=dHT-dHH) {
                            c = Color.valueOf(
                                    ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString());
                        } else if (dHT-dHH<dValue && dValue<=dHT+dHH) {
                            c = Color.valueOf(
                                    ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR4.toString()).toString());
                        } else if (dHT+dHH<dValue) {
                            c = Color.valueOf(
                                    ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR5.toString()).toString());
                        }
                        // c stays null only if the reading matches no band, which can happen only
                        // when the parsed value is NaN.
                        _UnlockDevice.setValueColor(c);
                        _UnlockDevice.setUnitColor(c);
                    }

                } else if (LT != null && HT != null && MinValue!=null && MaxValue!=null ) {

                    // Three-band variant; with min 0, max 100, LT 20 and HT 80, the stops are 0,
                    // 0.2 and 0.8.
                    double dLT = Double.parseDouble(LT);
                    double dHT = Double.parseDouble(HT);
                    double dMin = Double.parseDouble(MinValue);
                    double dMax = Double.parseDouble(MaxValue);

                    ArrayList <Stop> stops = new ArrayList<Stop>();

                    stops.add(new Stop(0,
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString())));
                    stops.add(new Stop((dLT-dMin)/(dMax-dMin),
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString())));
                    stops.add(new Stop((dHT-dMin)/(dMax-dMin), 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString())));
                    // Same rebuild rule as the five-band case: new stops mean a new tile.
                    if (gradientOffsets==null || _UnlockDevice.getGradientStops().isEmpty() || !stopOffsetsMatch(stops, gradientOffsets)) {
                        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"creat stops 2");
                        buildTile();
                        _UnlockDevice.setGradientStops(stops);
                        gradientOffsets = stopOffsets(stops);
                    }

                    ArrayList <eu.hansolo.tilesfx.Section> sections = 
                            new ArrayList<eu.hansolo.tilesfx.Section>();
                    sections.add(new eu.hansolo.tilesfx.Section(dMin,dLT, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString())));
                    sections.add(new eu.hansolo.tilesfx.Section(dLT,dHT, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString())));
                    sections.add(new eu.hansolo.tilesfx.Section(dHT,dMax, 
                            Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString())));

                    // Create-or-move, as above, for three TilesFX sections.
                    if (sectionStartValues!=null && sectionStopValues!=null && _UnlockDevice.getSections().size()!=0) {
                        if (!tileSectionStartsMatch(sections, sectionStartValues) || !tileSectionStopsMatch(sections, sectionStopValues)) {
                            com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"update sections 4");
                            // The bound 3 matches the three sections built here. Each new
                            // start/stop is paired with its cached strings and passed to
                            // OfflineDocument._checkDevice.
                            for (int i=0;i<3;i++) {
                                com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)(sections.get(i).getStart()+","+sections.get(i).getStop()+" vs "+sectionStartValues.get(i)+","+sectionStopValues.get(i)));
                            }
                            _UnlockDevice.getSections().get(0).setStart(dMin);
                            _UnlockDevice.getSections().get(0).setStop(dLT);
                            _UnlockDevice.getSections().get(1).setStart(dLT);
                            _UnlockDevice.getSections().get(1).setStop(dHT);
                            _UnlockDevice.getSections().get(2).setStart(dHT);
                            _UnlockDevice.getSections().get(2).setStop(dMax);

                            sectionStartValues.set(0,MinValue);
                            sectionStartValues.set(1,LT);
                            sectionStartValues.set(2,HT);

                            sectionStopValues.set(0,LT);
                            sectionStopValues.set(1,HT);
                            sectionStopValues.set(2,MaxValue);
                        }
                    } else {
                        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object)"creat sections 4");
                        _UnlockDevice.setSections(sections);
                        sectionStartValues = tileSectionStarts(sections);
                        sectionStopValues = tileSectionStops(sections);
                    }

                    // Colors the NUMBER skin's value and unit by the three-band range, with the
                    // upper bounds inclusive.
                    if (TileSkinType==Tile.SkinType.NUMBER && ParameterUtils.findValue(getParameters().getParams(), Setting.SECTIONS_VISIBLE.toString()).toString().equalsIgnoreCase("true")) {
                        Color c = null;
                        double dValue = Double.parseDouble(Value);
                        if (dValue<=dLT) {
                            c = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR1.toString()).toString());
                        }else if (dLT<dValue && dValue<=dHT) {
                            c = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR2.toString()).toString());
                        }else if (dHT<dValue) {
                            c = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR3.toString()).toString());
                        }
                        _UnlockDevice.setValueColor(c);
                        _UnlockDevice.setUnitColor(c);
                    }

                }

            }
        }   
        
    }

    //Converts a threshold/hysteresis value to the display scale
     private String convertLimit(String inVal) {
        // A missing limit stays null, so callers skip the markers or sections that need it.
        if (inVal==null) {
            return null;
        }
        // When the io marks thresholds as hardware-scaled, they are first mapped from the hardware
        // range onto the raw ADC range. Without both hardware bounds that mapping is impossible,
        // and null is returned.
        if (_CheckMAC.getIf_TH_HYS_SCALED()!=null) {
            if (_CheckMAC.getMin_HW()==null) {
                return null;
            }
            if (_CheckMAC.getMax_HW()==null) {
                return null;
            }
            
            double dMin = Double.parseDouble(_CheckMAC.getMin_HW());
            double dMax = Double.parseDouble(_CheckMAC.getMax_HW());
            
            double dMinRaw = Double.parseDouble(_CheckMAC.getMin_RAW_ADC());
            double dMaxRaw = Double.parseDouble(_CheckMAC.getMax_RAW_ADC());
            
            double dInVal = Double.parseDouble(inVal);

            // Linear map from hardware units to ADC counts. With hardware 0-10 and raw 0-1000, an
            // input of 2.5 gives 1000*2.5/10 + 0 = 250, which formatScaled then maps onto the user
            // scale.
            double adc_units =((dMaxRaw-dMinRaw)*(dInVal-dMin))/(dMax-dMin) + dMinRaw;
            
            return formatScaled(String.valueOf(adc_units)); 
        }
        
        
        // Unscaled thresholds are treated as raw ADC values and go straight into the user-scale
        // mapping.
        return formatScaled(inVal);
    }
     
     //Scales a raw value to the user range and formats it with the configured decimals
     private String formatScaled(String inVal) {
        if (inVal==null) {
            return null;
        }
        
        // The raw range comes from the io, while the user range comes from the parameters, so
        // editing the scaling limits changes every displayed value on the next update.
        double dMinRaw = Double.parseDouble(_CheckMAC.getMin_RAW_ADC());
        double dMaxRaw = Double.parseDouble(_CheckMAC.getMax_RAW_ADC());
        
        double dMinScale = Double.parseDouble(ParameterUtils.findValue(getParameters().getParams(), Setting.swMinValue.toString()).toString());
        double dMaxScale = Double.parseDouble(ParameterUtils.findValue(getParameters().getParams(), Setting.swMaxValue.toString()).toString());
            
        double dInVal = Double.parseDouble(inVal);

        // Linear map from raw counts onto the user scale. With raw 0-4095, scale 0-100 and input
        // 2048, that is 100*2048/4095 + 0 ≈ 50.012.
        double res =(dMaxScale-dMinScale)*(dInVal-dMinRaw)/(dMaxRaw-dMinRaw)+dMinScale;
        
        // The precision comes from DECIMALS, so 50.012 with 1 decimal gives "50.0". Replacing ','
        // with '.' undoes locale decimal commas from String.format, so Double.parseDouble can read
        // the result back.
        return String.format("%." + ParameterUtils.findValue(getParameters().getParams(), Setting.DECIMALS.toString()).toString() + "f", res).replace(",", ".");
     }

     
     
    private boolean markersMatch(ArrayList<Marker> m1, ArrayList<String> m2) {
        // Compares the new marker positions with the cached strings by exact numeric value; one
        // side is a primitive double, so the Double is unboxed. The cache must hold at least as
        // many entries as the new list.
        for (int i=0;i<m1.size();i++) {
            if (m1.get(i).getValue()!=Double.valueOf(m2.get(i))) {
                return false;
            }
        }
        return true;
    }
     
    private boolean sectionStopsMatch(ArrayList<Section> s1, ArrayList<String> s2) {
        // The section comparators use the same rule: exact numeric equality per index, looping
        // over the new list's length. Since String.valueOf(double) round-trips exactly, unchanged
        // bounds always compare equal.
        for (int i=0;i<s1.size();i++) {
            if (s1.get(i).getStop()!=Double.valueOf(s2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    private boolean sectionStartsMatch(ArrayList<Section> s1, ArrayList<String> s2) {
        for (int i=0;i<s1.size();i++) {
            if (s1.get(i).getStart()!=Double.valueOf(s2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    private boolean tileSectionStopsMatch(ArrayList<eu.hansolo.tilesfx.Section> s1, ArrayList<String> s2) {
        for (int i=0;i<s1.size();i++) {
            if (s1.get(i).getStop()!=Double.valueOf(s2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    private boolean tileSectionStartsMatch(ArrayList<eu.hansolo.tilesfx.Section> s1, ArrayList<String> s2) {
        for (int i=0;i<s1.size();i++) {
            if (s1.get(i).getStart()!=Double.valueOf(s2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    private ArrayList <String> markerValues(ArrayList<Marker> in) {
        // The cache builders turn positions into strings with String.valueOf, in list order, which
        // matches the index order the comparators and in-place updates use.
        ArrayList <String> res = new ArrayList<>();
        for (int i=0;i<in.size();i++) {
            res.add(String.valueOf(in.get(i).getValue()));
        }
        return res;
    }
     
    private ArrayList <String> sectionStops(ArrayList<Section> in) {
        ArrayList <String> res = new ArrayList<>();
        for (int i=0;i<in.size();i++) {
            res.add(String.valueOf(in.get(i).getStop()));
        }
        return res;
    }
    
    private ArrayList <String> sectionStarts(ArrayList<Section> in) {
        ArrayList <String> res = new ArrayList<>();
        for (int i=0;i<in.size();i++) {
            res.add(String.valueOf(in.get(i).getStart()));
        }
        return res;
    }
    
    private ArrayList <String> tileSectionStops(ArrayList<eu.hansolo.tilesfx.Section> in) {
        ArrayList <String> res = new ArrayList<>();
        for (int i=0;i<in.size();i++) {
            res.add(String.valueOf(in.get(i).getStop()));
        }
        return res;
    }
    
    private ArrayList <String> tileSectionStarts(ArrayList<eu.hansolo.tilesfx.Section> in) {
        ArrayList <String> res = new ArrayList<>();
        for (int i=0;i<in.size();i++) {
            res.add(String.valueOf(in.get(i).getStart()));
        }
        return res;
    }
    

    
    private ArrayList <String> stopOffsets(ArrayList<Stop> in) {
        ArrayList <String> res = new ArrayList<>();
        for (int i=0;i<in.size();i++) {
            res.add(String.valueOf(in.get(i).getOffset()));
        }
        return res;
    }
    
    /**
     * Offsets are compared by index in the same way, so a new or reordered gradient with equal
     * offsets is treated as unchanged.
     */
    private boolean stopOffsetsMatch(ArrayList<Stop> s1, ArrayList<String> s2 ) {
        for (int i=0;i<s1.size();i++) {
            if (s1.get(i).getOffset()!=Double.valueOf(s2.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void _CanWeUseIt(String state) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void _checkDevice(String Value, String Units) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
