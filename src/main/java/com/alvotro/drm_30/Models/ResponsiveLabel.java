/*
 * A Label whose font size follows the sum of two size properties, with an inline style that joins
 * an optional text colour to that size. makeBindings stores the width, height and column count,
 * and binds fontSize to (width+height)/(divide*cols), clamped between the min and max font sizes.
 * It then binds the style property to the colour text plus the current fontSize. setColor rebuilds
 * the colour text and rebinds the style, so it works before or after makeBindings.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.AppConstants;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

public class ResponsiveLabel extends Label {
    //=========================================================
    //=========================================================
    //Fields
    Color color;
    //Bindings
    ReadOnlyDoubleProperty wp;
    ReadOnlyDoubleProperty hp;
    int minFontSize = AppConstants.labelMinFontSize;
    int maxFontSize = AppConstants.labelMaxFontSize;
    IntegerProperty fontSize;
    /**
     * This is the divisor for the size sum. With the default 32, a width of 800, a height of 480
     * and 2 columns give 1280/64=20 before clamping.
     */
    int divide = 32;
    int cols;
    String style;


    //=========================================================
    //=========================================================
    //Constructor

    public ResponsiveLabel() {
        // Until makeBindings runs, fontSize holds the fixed minimum, and any style bound through
        // setColor uses that value.
        fontSize = new SimpleIntegerProperty(AppConstants.labelMinFontSize);
    }

    public ResponsiveLabel(Color in_c) {
        color = in_c;
        fontSize = new SimpleIntegerProperty(AppConstants.labelMinFontSize);
    }

    //=========================================================
    //=========================================================
    //Methods

    /**
     * 1. add bindings
     * 2. get style
     * 3. make binding for style
     * @param in_wp
     * @param in_hp
     * @param in_cols
     */
    public void makeBindings(ReadOnlyDoubleProperty in_wp, ReadOnlyDoubleProperty in_hp, int in_cols){
        //step1
        wp = in_wp;
        hp = in_hp;
        cols = in_cols;
        // min, max, divide and cols go in as plain ints, so setters called later leave this
        // binding unchanged. The clamped double is truncated into the IntegerProperty; for
        // example, 1280/96=13.33 becomes 13. With cols at 0 and a positive size sum, the quotient
        // is infinite and the maximum is used.
        fontSize.bind(Bindings.when(wp.add(hp).divide(divide*cols).lessThanOrEqualTo(minFontSize)).then(minFontSize).otherwise(
                Bindings.when(wp.add(hp).divide(divide*cols).greaterThanOrEqualTo(maxFontSize)).then(maxFontSize).otherwise(wp.add(hp).divide(divide*cols))
        ));
       //step2
        if(color != null){
            style = "-fx-text-fill: "+OfflineDocument._checkDevice(color)+"; ";
        }else {
            // Without a colour, only the font size goes into the style.
            style = "";
        }
        //step3
        styleProperty().bind(Bindings.concat(style," -fx-font-size: ",fontSize.asString(),";"));
    }
    //---------------------------------------------------------
    //Properties

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        style = "-fx-text-fill: "+OfflineDocument._checkDevice(color)+"; ";
        // The earlier style binding captured the old colour text by value, so the style is unbound
        // here and rebound with the new string.
        styleProperty().unbind();
        styleProperty().bind(Bindings.concat(style," -fx-font-size: ",fontSize.asString(),";"));
    }

    public ReadOnlyDoubleProperty getWp() {
        return wp;
    }

    public void setWp(ReadOnlyDoubleProperty wp) {
        this.wp = wp;
    }

    public ReadOnlyDoubleProperty getHp() {
        return hp;
    }

    public void setHp(ReadOnlyDoubleProperty hp) {
        this.hp = hp;
    }

    public int getMinFontSize() {
        return minFontSize;
    }

    public void setMinFontSize(int minFontSize) {
        this.minFontSize = minFontSize;
    }

    public int getMaxFontSize() {
        return maxFontSize;
    }

    public void setMaxFontSize(int maxFontSize) {
        this.maxFontSize = maxFontSize;
    }

    public IntegerProperty getFontSize() {
        return fontSize;
    }

    public void setFontSize(IntegerProperty fontSize) {
        // The style binding keeps the property that existed when it was bound; after a
        // replacement, makeBindings or setColor must run again to use the new one.
        this.fontSize = fontSize;
    }

    public int getDivide() {
        return divide;
    }

    public void setDivide(int divide) {
        this.divide = divide;
    }
}
