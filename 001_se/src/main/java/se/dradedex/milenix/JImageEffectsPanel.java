package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;

/**
 * The effects page of the album settings: effects (the installed image filters) applied to every
 * image of the album, after scaling. The chosen effects are kept in the root folder's properties
 * and are given to the engine as filters when the settings are applied.
 */
public class JImageEffectsPanel extends ControlPanel {

    /** Root folder property holding the class names of the chosen effects, comma separated */
    static final String ALBUM_EFFECTS = "albumEffects";
    /** Engine stage of filters run on all scaled images */
    private static final int STAGE = 2;

    /**
     * Engine filter running one effect. Each image gets a fresh effect with default settings.
     */
    public static class EffectFilter implements JAFilter {

        private String effect;

        public EffectFilter() {
        }

        EffectFilter(String effect) {
            this.effect = effect;
        }

        public String getEffect() {
            return effect;
        }

        public void setEffect(String effect) {
            this.effect = effect;
        }

        @Override
        public BufferedImage filter(BufferedImage im, Map vars) {
            try {
                MileNixImageFilter f = (MileNixImageFilter) Class.forName(effect, true, MileNixImageFilter.class.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                f.init();
                return f.renderImage(im);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Effect " + effect + " not available", ex);
            }
        }

        @Override
        public String toString() {
            return effect;
        }
    }

    private final JSettingsWindow window;
    private final Map<String, JCheckBox> effects = new LinkedHashMap<>();
    private final List<EffectFilter> added = new ArrayList<>();
    private AlbumBean addedTo;
    private AlbumObject root;

    public JImageEffectsPanel(JSettingsWindow window) {
        this.window = window;
        add(new JLabel(Msg.get("ui.albumEffectsInfo")));
        try {
            for (MileNixImageFilter f : ServiceLoader.load(MileNixImageFilter.class)) {
                if (!f.isPrescale()) {
                    JCheckBox box = new JCheckBox(f.getProperties().getShortName());
                    box.setToolTipText(f.getProperties().getName());
                    box.addActionListener(e -> store());
                    effects.put(f.getClass().getName(), box);
                    add("br", box);
                }
            }
        } catch (ServiceConfigurationError err) {
            err.printStackTrace(System.err);
        }
        window.parent.binder.onWrite(this::applyToEngine);
    }

    /**
     * Shows the effects chosen for the album of this root folder.
     */
    public void setAlbumObject(AlbumObject root) {
        this.root = root;
        List<String> chosen = getChosen(root);
        effects.forEach((name, box) -> {
            box.setSelected(chosen.contains(name));
            box.setEnabled(root != null);
        });
    }

    private static List<String> getChosen(AlbumObject root) {
        String value = root != null ? (String) root.getProperties().get(ALBUM_EFFECTS) : null;
        return value == null || value.isEmpty() ? List.of() : List.of(value.split(","));
    }

    private void store() {
        if (root != null) {
            List<String> chosen = new ArrayList<>();
            effects.forEach((name, box) -> {
                if (box.isSelected()) {
                    chosen.add(name);
                }
            });
            root.getProperties().putHidden(ALBUM_EFFECTS, String.join(",", chosen));
            root.getProperties().save();
        }
    }

    /**
     * Replaces the effect filters of the engine with the chosen effects.
     */
    private void applyToEngine() {
        AlbumBean engine = window.parent.engine;
        if (engine == null) {
            return;
        }
        if (engine == addedTo) {
            added.forEach(f -> engine.removeFilter(f, STAGE));
        }
        added.clear();
        addedTo = engine;
        for (String name : getChosen(root)) {
            EffectFilter f = new EffectFilter(name);
            added.add(f);
            engine.addFilter(f, STAGE);
        }
    }
}
