package se.dradedex.io;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import se.dradedex.milenix.SkinInfo;

/**
 * The chain of skins folders. A skin is a folder holding an index.htt template; a skin in the
 * user's folder hides the program's skin of the same name.
 */
public class ChainedSkinsDirectory extends ChainedDirectory {

	public ChainedSkinsDirectory(File directory, File backgroundDirectory) {
		super(directory, backgroundDirectory);
	}

	/**
	 * The skins by name, sorted by name. A skin found in the program's folder is bundled.
	 */
	public Map<String, SkinInfo> listSkins() {
		Map<String, SkinInfo> skins = new LinkedHashMap<>();
		listFileMap(f -> f.isDirectory() && !f.getName().startsWith(".") && new File(f, "index.htt").isFile())
				.forEach((name, dir) -> skins.put(name,
						new SkinInfo(dir, backgroundDirectory != null && dir.getParentFile().equals(backgroundDirectory))));
		return skins;
	}
}
