/*
 * Represents an entry that appears under one name and folder but stands for another file. The File
 * path itself is the target's path and is used for disk operations, while the name, parent,
 * ordering, equality and hash come from the link location. A target starting with $ is dynamic and
 * is resolved against the skin's templates folder only when an engine is supplied. create picks
 * the cached variant when the target is a CachedFile, so listing results keep their cached
 * attributes.
 */
package se.dradedex.io;

import java.io.File;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.util.IO;

public class LinkFile extends File {

	protected File link;
	protected File target;

	public LinkFile(File parent, String name, File target) {
		// A relative, non-dynamic target is resolved through IO.resolvePath from the link's parent
		// folder, while absolute or dynamic targets keep their own parent. A LinkFile passed as
		// the target is replaced by its own target.
		super((!target.isAbsolute() && !isDynamic(target)) ?
				(IO.resolvePath(parent, targetOf(target).getParent())) :
				targetOf(target).getParentFile(),
				targetOf(target).getName());
		link = new File(parent, name);
		this.target = targetOf(target);
	}

	// Support a LinkFile as target without adding a level of hierarchy on Target
	public static File targetOf(File f){
		if (f instanceof LinkFile){
			f = ((LinkFile)f).getTarget();
		}
		return f;
	}

	public static File linkOf(File f){
		if (f instanceof LinkFile){
			f = ((LinkFile)f).getLink();
		}
		return f;
	}

	@Override
	public String getName(){
		return link.getName();
	}

	@Override
	public File getParentFile(){
		return link.getParentFile();
	}

	@Override
	public String getParent(){
		return link.getParent();
	}
	
	public String getTargetName() {
		// Gives the target's file name, since getName is overridden to return the link's name.
		return super.getName();
	}
	
	@Override
	public boolean isAbsolute(){
		return target.isAbsolute();
	}

	@Override
	public File getAbsoluteFile(){
		// A dynamic target's path still holds the $ placeholder, so its absolute form would not
		// name a real location.
		if (isDynamic()){
			throw new IllegalStateException("Not allowed for dynamic links. Use getResolvedTaget()");
		}
		return super.getAbsoluteFile();
	}
	
	@Override
	public int compareTo(File pathname) {
		File f = pathname;
		if (pathname instanceof LinkFile){
			f = ((LinkFile)pathname).getLink();
		}
		return link.compareTo(f);
	}
	
	@Override
	public int hashCode() {
		return link.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Only another LinkFile can be equal, and only when its link location matches; the target
		// is not compared.
		if (obj instanceof LinkFile
				&& compareTo((File) obj) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean renameTo(File dest){
		// Renaming a link is a no-op that reports success
		return true;
	}

	public boolean renameTargetTo(File dest){
		// Renames the target on disk, since the File path is the target's path.
		return super.renameTo(dest);
	}

	public File getLink(){
		return link;
	}
	
	public File getTarget(){
		return target;
	}

	@Override
	public String toString(){
		return link.toString()+" -> "+target.toString();
	}
	
	public String serializeTarget(){
		return target.toString();
	}

	public boolean isDynamic(){
		return isDynamic(target);
	}

	private static boolean isDynamic(File target){
		return target.toString().startsWith("$");
	}
	
	/*
	 * Resolved stuff, only applicable when the target is dynamic
	 */

	public boolean exists(AlbumBean engine){
		return getResolvedTarget(engine).exists();
	}

	public File getResolvedTarget(AlbumBean engine) {
		// Example: for the target $SKIN_TEMPLATES_DIR/index.htt, the placeholder is replaced by
		// the absolute path of the templates folder inside the engine's skin directory taken from
		// the config, giving .../templates/index.htt. A non-dynamic target comes back unchanged as
		// a new File.
		return new File(target
				.toString()
				.replace(
						"$SKIN_TEMPLATES_DIR",
						new File(Config.getConfig().chainedSkinsDir.getFile(engine.getSkin()), "templates").getAbsolutePath()));
	}

	public LinkFile getResolvedLink(AlbumBean engine) {
		File resolvedTarget = getResolvedTarget(engine);
		return new LinkFile(link.getParentFile(), link.getName(), resolvedTarget);
	}

	public static File getResolvedTarget(File f, AlbumBean engine) {
		if ((f instanceof LinkFile) && ((LinkFile)f).isDynamic()){
			return ((LinkFile)f).getResolvedTarget(engine);
		}
		return f;
	}

	public static File getResolvedTarget(AlbumObject ao) {
		return getResolvedTarget(ao.getFile(), ao.getEngine());
	}
	
	public static boolean exists(File f, AlbumBean engine) {
		return getResolvedTarget(f, engine).exists();
	}

	public static File create(File parent, String name, File target) {
		if (target instanceof CachedFile){
			return new CachedLinkFile(parent, name, (CachedFile) target);
		}
		return new LinkFile(parent, name, target);
	}
	
}
