// Stands in for eu.hansolo.enzo.led.Led of Enzo 0.3.6, whose own Led cannot load on JavaFX 21
// (NoClassDefFoundError com.sun.javafx.css.converters). Same package and class name, so this class, compiled into
// target/classes, comes before the Enzo jar on the classpath and shadows it. A Control with a plain Region skin:
// the LED colour bright (with a glow) when on, dim when off. Only the members this program calls
// (Controllers/TimerWindowController.java, Security1/FTDI_Connector.java).
package eu.hansolo.enzo.led;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class Led extends Control {

    public enum LedType { ROUND, SQUARE, VERTICAL, HORIZONTAL }

    private final BooleanProperty on = new SimpleBooleanProperty(this, "on", false);
    private final ObjectProperty<Color> ledColor = new SimpleObjectProperty<>(this, "ledColor", Color.RED);
    private final ObjectProperty<LedType> ledType = new SimpleObjectProperty<>(this, "ledType", LedType.ROUND);

    public Led() {
        getStyleClass().add("led");
    }

    public final boolean isOn() { return on.get(); }
    public final void setOn(boolean value) { on.set(value); }
    public final BooleanProperty onProperty() { return on; }

    public final Color getLedColor() { return ledColor.get(); }
    public final void setLedColor(Color color) { ledColor.set(color); }
    public final ObjectProperty<Color> ledColorProperty() { return ledColor; }

    public final LedType getLedType() { return ledType.get(); }
    public final void setLedType(LedType type) { ledType.set(type); }
    public final ObjectProperty<LedType> ledTypeProperty() { return ledType; }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new LedSkin(this);
    }

    private static final class LedSkin extends SkinBase<Led> {
        private final Region body = new Region();
        private final DropShadow glow = new DropShadow();

        LedSkin(Led led) {
            super(led);
            body.setBorder(new Border(new BorderStroke(Color.rgb(40, 40, 40), BorderStrokeStyle.SOLID,
                    CornerRadii.EMPTY, new BorderWidths(1))));
            getChildren().add(body);
            led.onProperty().addListener(o -> redraw());
            led.ledColorProperty().addListener(o -> redraw());
            led.ledTypeProperty().addListener(o -> { redraw(); led.requestLayout(); });
            redraw();
        }

        private void redraw() {
            Led led = getSkinnable();
            Color c = led.getLedColor() == null ? Color.RED : led.getLedColor();
            Color fill = led.isOn() ? c.brighter() : c.deriveColor(0, 0.6, 0.3, 1);
            body.setShape(led.getLedType() == LedType.ROUND ? new Circle(1) : null);
            body.setBackground(new Background(new BackgroundFill(fill, CornerRadii.EMPTY, Insets.EMPTY)));
            glow.setColor(c);
            body.setEffect(led.isOn() ? glow : null);
        }

        @Override
        protected void layoutChildren(double x, double y, double w, double h) {
            double size = Math.min(w, h);
            double bw = size;
            double bh = size;
            LedType type = getSkinnable().getLedType();
            if (type == LedType.HORIZONTAL) {
                bh = size / 2;
            } else if (type == LedType.VERTICAL) {
                bw = size / 2;
            }
            glow.setRadius(size / 4);
            body.resizeRelocate(x + (w - bw) / 2, y + (h - bh) / 2, bw, bh);
        }

        @Override
        protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
            return 32 + left + right;
        }

        @Override
        protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
            return 32 + top + bottom;
        }
    }
}
