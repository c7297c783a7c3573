package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.Jsoner;

import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

/**
 * Writes the album's data as JSON files beside its pages, for skins that build pages in the
 * browser, and for the "generate JSON" option. Each folder gets a data file:
 * <pre>
 * {"folder": {"name":..., "title":..., "comment":..., folder variables...},
 *  "objects": [{object variables..., "path": subfolder name (folders only)}, ...]}
 * </pre>
 * The root may also get a tree of the album's folders ({"title", "path", "folders": [...]}, paths
 * relative to the root and ending with "/"), and a deep data file: the root's data file where each
 * folder object also holds the "objects" of its own data file, through all levels.
 * <p>
 * A skin sets what is written in its data-config.json, whose keys are all optional:
 * fileName (of each folder's data file, "data.json"), variables (the object variables written,
 * {@link #DEFAULT_VARIABLES}), folderVariables (more folder variables, none), makeTree (false),
 * treeFileName ("tree.json") and deepFileName ("deep-data.json"; the deep file is made when the
 * skin's properties ask for deep data). The files are written in UTF-8, and only when changed.
 */
public class JSONMaker {

    static final List<String> DEFAULT_VARIABLES = List.of("fileName", "fileCategory", "label", "title",
            "comment", "fileSize", "fileDate", "addedDate", "rating", "mimeType", "thumbPath", "thumbWidth",
            "thumbHeight", "imagePath", "imageWidth", "imageHeight", "closeupPath", "originalPath", "originalWidth",
            "originalHeight", "videoPath", "videoWidth", "videoHeight", "iconPath", "audioClipPath", "targetURL");

    private final AlbumBean engine;
    private String fileName = "data.json";
    private List<String> variables = DEFAULT_VARIABLES;
    private List<String> folderVariables = List.of();
    private boolean makeTree = false;
    private String treeFileName = "tree.json";
    private String deepFileName = "deep-data.json";

    /**
     * A maker with the default settings.
     */
    public JSONMaker(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * A maker with the settings of the given data-config.json.
     */
    public JSONMaker(AlbumBean engine, File dataConfigFile) throws IOException {
        this(engine);
        Map<String, Object> config = read(dataConfigFile);
        fileName = config.getOrDefault("fileName", fileName).toString();
        variables = stringList(config.getOrDefault("variables", variables));
        folderVariables = stringList(config.getOrDefault("folderVariables", folderVariables));
        makeTree = Boolean.parseBoolean(config.getOrDefault("makeTree", makeTree).toString());
        treeFileName = config.getOrDefault("treeFileName", treeFileName).toString();
        deepFileName = config.getOrDefault("deepFileName", deepFileName).toString();
    }

    public boolean isMakeTree() {
        return makeTree;
    }

    /**
     * Writes the data file of a folder.
     *
     * @param folder the folder
     * @param outputDir its output directory
     * @param objects its objects, with their variables registered
     */
    public void makeDataPages(AlbumObject folder, File outputDir, AlbumObject[] objects) throws IOException {
        Map<String, Object> folderData = new LinkedHashMap<>();
        folderData.put("name", folder.getName());
        folderData.put("title", titleOf(folder));
        folderData.put("comment", folder.getComment());
        Scope folderVars = folder.getVars();
        if (folderVars != null) {
            for (String name : folderVariables) {
                if (folderVars.containsKey(name)) {
                    folderData.put(name, folderVars.get(name));
                }
            }
        }
        List<Object> objectData = new ArrayList<>();
        for (AlbumObject ao : objects) {
            Map<String, Object> data = new LinkedHashMap<>();
            Map<String, Object> vars = ao.getVars().getMap();
            for (String name : variables) {
                if (vars.containsKey(name)) {
                    data.put(name, vars.get(name));
                }
            }
            if (ao.isFolder()) {
                data.put("path", ao.getFile().getName());
            }
            objectData.add(data);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("folder", folderData);
        page.put("objects", objectData);
        write(new File(outputDir, fileName), page);
    }

    /**
     * Writes the tree of the folders below folder (included and not hidden ones) to its output
     * directory.
     */
    public void makeTree(AlbumObject folder, File outputDir) throws IOException {
        write(new File(outputDir, treeFileName), treeOf(folder, ""));
    }

    private Map<String, Object> treeOf(AlbumObject folder, String path) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("title", titleOf(folder));
        node.put("path", path);
        List<Object> folders = new ArrayList<>();
        if (engine.isSubdirs()) {
            for (AlbumObject ao : folder.getChildren()) {
                if (ao.isFolder() && ao.isIncluded() && !ao.isHidden() && !engine.isLinkInternally(ao)) {
                    folders.add(treeOf(ao, path + ao.getFile().getName() + "/"));
                }
            }
        }
        if (!folders.isEmpty()) {
            node.put("folders", folders);
        }
        return node;
    }

    /**
     * Writes the deep data file to the album's output directory, from the data files of all its
     * folders. Folders skipped by this make keep the data file of an earlier make.
     */
    public void makeDeepJSONData(File outputDir) throws IOException {
        Map<String, Object> deep = readDeep(outputDir);
        if (deep != null) {
            write(new File(outputDir, deepFileName), deep);
        }
    }

    private Map<String, Object> readDeep(File dir) throws IOException {
        File f = new File(dir, fileName);
        if (!f.isFile()) {
            return null;
        }
        Map<String, Object> data = read(f);
        if (data.get("objects") instanceof List<?> objects) {
            for (Object o : objects) {
                if (o instanceof Map<?, ?> m && m.get("path") instanceof String path) {
                    Map<String, Object> sub = readDeep(new File(dir, path));
                    if (sub != null) {
                        ((Map<String, Object>) m).put("objects", sub.get("objects"));
                    }
                }
            }
        }
        return data;
    }

    private static String titleOf(AlbumObject ao) {
        String title = ao.getTitle();
        return title == null || title.isEmpty() ? ao.getName() : title;
    }

    private static List<String> stringList(Object value) {
        List<String> list = new ArrayList<>();
        for (Object o : (List<?>) value) {
            list.add(o.toString());
        }
        return list;
    }

    private static Map<String, Object> read(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return (Map<String, Object>) Jsoner.deserialize(r);
        } catch (JsonException | ClassCastException ex) {
            throw new IOException("Invalid JSON in " + f + ": " + ex.getMessage(), ex);
        }
    }

    private static void write(File f, Object data) throws IOException {
        new TargetPage(f).writeChangesBg(new JSONEncoder().serialize(data), StandardCharsets.UTF_8);
    }
}
