/*
 * Small working replacement for a JavaFX binding helper that no package registry serves. It binds
 * a skin's variables to the controls of a JavaFX skin UI by their ids: syncUI puts the values into
 * the controls, getMap reads them back.
 */
package digfx.util;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

public class FXBinder {

    /** Puts each variable into the control whose id is the variable's name. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void syncUI(Map vars, Parent ui) {
        for (Node node : nodes(ui, new HashMap<>()).values()) {
            Object value = vars.get(node.getId());
            if (value == null) {
                continue;
            }
            String s = value.toString();
            if (node instanceof TextInputControl) {
                ((TextInputControl) node).setText(s);
            } else if (node instanceof CheckBox) {
                ((CheckBox) node).setSelected(Boolean.parseBoolean(s));
            } else if (node instanceof ToggleButton) {
                ((ToggleButton) node).setSelected(Boolean.parseBoolean(s));
            } else if (node instanceof ColorPicker) {
                ((ColorPicker) node).setValue(Color.web(s));
            } else if (node instanceof ComboBox) {
                ((ComboBox) node).setValue(value);
            } else if (node instanceof ChoiceBox) {
                ((ChoiceBox) node).setValue(value);
            } else if (node instanceof Slider) {
                ((Slider) node).setValue(Double.parseDouble(s));
            } else if (node instanceof Spinner) {
                ((Spinner) node).getValueFactory().setValue(
                        value instanceof Number ? value : ((Spinner) node).getValueFactory().getConverter().fromString(s));
            }
        }
    }

    /** Reads the values of the controls that have an id, keyed by the id. */
    public static Map<String, Object> getMap(Parent ui) {
        Map<String, Object> map = new HashMap<>();
        nodes(ui, new HashMap<>()).forEach((id, node) -> {
            Object value = null;
            if (node instanceof TextInputControl) {
                value = ((TextInputControl) node).getText();
            } else if (node instanceof CheckBox) {
                value = ((CheckBox) node).isSelected();
            } else if (node instanceof ToggleButton) {
                value = ((ToggleButton) node).isSelected();
            } else if (node instanceof ColorPicker) {
                Color c = ((ColorPicker) node).getValue();
                value = String.format("#%02x%02x%02x", Math.round(c.getRed() * 255),
                        Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
            } else if (node instanceof ComboBox) {
                value = ((ComboBox<?>) node).getValue();
            } else if (node instanceof ChoiceBox) {
                value = ((ChoiceBox<?>) node).getValue();
            } else if (node instanceof Slider) {
                value = ((Slider) node).getValue();
            } else if (node instanceof Spinner) {
                value = ((Spinner<?>) node).getValue();
            }
            if (value != null) {
                map.put(id, value);
            }
        });
        return map;
    }

    private static Map<String, Node> nodes(Parent parent, Map<String, Node> found) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node.getId() != null) {
                found.put(node.getId(), node);
            }
            if (node instanceof Parent) {
                nodes((Parent) node, found);
            }
        }
        return found;
    }
}
