/*
 * Gives the group path for creator grouping: a single trimmed creator name, taken from the XMP
 * creator, else the IPTC by-line, else the EXIF artist. A later source is read only when the
 * earlier ones gave null or blank. It returns null when none has a creator.
 */
package se.dradedex.milenix.structure;

import com.adobe.internal.xmp.XMPException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.iptc.IptcDirectory;

import java.util.List;

import javax.swing.JLabel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * Groups the objects in a folder per creator, the photographer named in the XMP creator, IPTC
 * by-line or EXIF artist field. Objects without a creator are left where they are.
 */
public class JCreatorGroupingDialog extends JOrganizeDialog {

	public JCreatorGroupingDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex) {
		super(frame, selected, folder, insertIndex, Msg.get("edit.groupByCreator"));
		options.add(new JLabel(Msg.get("organize.groupByCreatorInfo")));
		ready();
	}

	@Override
	protected String[] groupOf(AlbumObject ao) {
		String creator = null;
		XmpManager xmp = ao.getXmpManager();
		if (xmp != null) {
			try {
				// An XMP failure is swallowed so that the IPTC and EXIF sources are still tried.
				creator = xmp.getCreator();
			} catch (XMPException ex) {
				// No XMP creator
			}
		}
		AlbumObjectMetadata aom = ao.getMetadata();
		Metadata metadata = aom != null ? aom.getMetadata() : null;
		// The metadata sources are read only when XMP gave nothing usable.
		if (metadata != null && (creator == null || creator.isBlank())) {
			IptcDirectory iptc = metadata.getFirstDirectoryOfType(IptcDirectory.class);
			// This replaces the XMP value, which was null or blank anyway.
			creator = iptc != null ? iptc.getString(IptcDirectory.TAG_BY_LINE) : null;
			if (creator == null || creator.isBlank()) {
				ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
				creator = exif != null ? exif.getString(ExifIFD0Directory.TAG_ARTIST) : null;
			}
		}
		// Trimming puts "Ann " and "Ann" in the same group.
		return creator == null || creator.isBlank() ? null : new String[] {creator.trim()};
	}
}
