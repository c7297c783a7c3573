package net.milenix.views;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.IncludeOption;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.TreeCollection;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.milenix.structure.Transformer;

/**
 * A virtual presentation of the objects below a source folder, such as by date or by keyword. A
 * view is kept in the "view" property of its folder, so its settings are bean properties. Its
 * transformer fills the view folder with virtual folders holding the source's objects.
 */
public abstract class View implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of view, as shown to the user.
     */
    public abstract String getName();

    /**
     * The icon stamped on the view's folder in the explorer: "icons/view-date.svg" for DateView
     * and so on.
     */
    public ImageIcon getIcon() {
        String kind = getClass().getSimpleName().replace("View", "").toLowerCase(Locale.ROOT);
        return (ImageIcon) Icons.get("view-" + kind, 96);
    }

    /**
     * The transformer that builds the view's content from its source folder.
     */
    public abstract Transformer getTransformer();

    /**
     * The controls of the view's settings, shown when the view is made (vao is null then) and when
     * its folder is edited. This one describes the view; views with settings give their controls.
     *
     * @param vao the folder of the view, or null while it is being made
     * @param context the explorer
     */
    public JComponent getUserInterface(ViewAlbumObject vao, MileNixExplorer context) {
        return new JLabel(getName());
    }

    /**
     * Saves changed settings with the view folder and has its content made anew.
     */
    protected void settingsChanged(ViewAlbumObject vao) {
        if (vao != null) {
            AlbumObjectProperties props = vao.getProperties();
            props.put(AlbumObjectProperties.VIEW, this);
            try {
                props.store(false);
            } catch (IOException ex) {
                MileNix.logger.warning("Can't save the view " + vao.getName() + ": " + ex);
            }
            vao.invalidate();
        }
    }

    /**
     * The objects a view shows: those in and below the source, except folders, web pages, views
     * and internal links; hidden objects only when the album includes them in views.
     */
    protected static List<AlbumObject> objectsOf(AlbumObject source) {
        EnumSet<IncludeOption> options = source.getEngine().isIncludeHiddenObjectsInViews()
                ? EnumSet.of(IncludeOption.HIDDEN) : EnumSet.noneOf(IncludeOption.class);
        return new TreeCollection(source.getChildren(), options).filter(ao -> !ao.isView() && !ao.isInternalLink()).stream()
                .filter(ao -> !ao.isFolder() && ao.getCategory() != Category.webPage)
                .collect(Collectors.toList());
    }

    /**
     * Puts the grouped objects into target, one virtual folder per group, groups in key order.
     */
    protected static void fill(AlbumObject target, TreeMap<String, List<AlbumObject>> groups) {
        for (Map.Entry<String, List<AlbumObject>> e : groups.entrySet()) {
            folder(target, e.getKey()).getChildren().addAll(e.getValue());
        }
    }

    /**
     * The virtual folder of the given name in target, made if not there.
     */
    protected static AlbumObject folder(AlbumObject target, String name) {
        for (AlbumObject ao : target.getChildren()) {
            if (ao instanceof VirtualFolder && ao.getFile().getName().equals(name)) {
                return ao;
            }
        }
        AlbumObject folder = new VirtualFolder(new VirtualDirectory(target.getFile(), name), target, target.getFactory());
        target.getChildren().add(folder);
        return folder;
    }

    /**
     * Adds an object to the group of the key.
     */
    protected static void add(TreeMap<String, List<AlbumObject>> groups, String key, AlbumObject ao) {
        groups.computeIfAbsent(key, k -> new ArrayList<>()).add(ao);
    }
}
