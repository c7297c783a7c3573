/*
 * Reads one directory level with NIO and turns each entry into a CachedFile whose directory flag,
 * modification time and size come from the attributes the walk already supplies; it also answers
 * symbolic-link checks for CachedFile.
 */
package se.dradedex.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.EnumSet;

import net.milenix.util.Profiler;

import se.dradedex.util.Platform;

class CachedFileSupport {

	static CachedFile[] listContent(File file) throws IOException {
		boolean isMac = Platform.isMac();
		
		try (Profiler.Sample s = Profiler.profile("Reading file attributes")){
			Path start = file.toPath();
			final ArrayList<CachedFile> files = new ArrayList<CachedFile>();
			// A depth of 1 hands each direct entry, directories included, to visitFile without
			// descending into it; links are followed, so the attributes describe their targets.
			Files.walkFileTree(start, EnumSet.of(FileVisitOption.FOLLOW_LINKS), 1, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) throws IOException {
					// An interrupted thread stops the walk, and the entries gathered so far are
					// still returned.
					if (Thread.currentThread().isInterrupted()){
						System.out.println("Interrupt detected");
						return FileVisitResult.TERMINATE;
					}
					if (isMac){
						// On macOS, entry paths are converted to composed (NFC) Unicode form;
						// paths that are already normalized are kept as they are.
						String s = p.toString();
						if (!Normalizer.isNormalized(s, Normalizer.Form.NFC)){
							p = Paths.get(Normalizer.normalize(s, Normalizer.Form.NFC));
						}
					}
					CachedFile cf = new CachedFile(p.toFile(), attrs.isDirectory(), attrs.isSymbolicLink(), attrs.lastModifiedTime().toMillis(), attrs.size());
					files.add(cf);
					return FileVisitResult.CONTINUE;
				}
				
			});
			return files.toArray(new CachedFile[files.size()]);
		}
	}

	static boolean isSymbolicLink(File file) {
		Path p = file.toPath();
		return Files.isSymbolicLink(p);
	}


}
