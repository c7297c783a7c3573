/*
 * Reads and writes the orientation of album objects. The orientation stored in the file is
 * preferred; the object's "orientation" property is the fallback when the file is not JPEG, has no
 * tag, or cannot be written. The icon and image variants rotate pixel data according to the
 * resolved orientation.
 */
package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;

import javax.swing.ImageIcon;

import se.dradedex.util.FileFilters;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;

public class GenericRotationSupport extends RotationSupport {
	
	public static ImageIcon adjustOrientation(ImageIcon ii, AlbumObject ao) {
		BufferedImage bi = createBufferedImage(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
		bi = adjustOrientation(bi, getOrientation(ao));
		return new ImageIcon(bi);
	}
	
	public static BufferedImage adjustOrientation(BufferedImage bi, AlbumObject ao) {
		try {
			// If reading the file's orientation fails, the AlbumObject overload below resolves it
			// instead, using properties and defaulting to normal.
			return RotationSupport.adjustOrientation(bi, RotationSupport.getOrientation(ao.getFile()));
		}
		catch (IOException ex) {
			return RotationSupport.adjustOrientation(bi, getOrientation(ao));
		}
	}
	
	public static Orientation getOrientation(AlbumObject ao) {
		try {
			if (!FileFilters.isJPEGImage(ao.getFile())) {
				throw new IOException("Not a JPEG file");
			}
			// A null result is turned into an IOException so that both failure cases reach the
			// same properties fallback.
			Orientation o = Orientation.fromValue(RotationSupport.getOrientation(ao.getFile()));
			if (o == null) {
				throw new IOException("Orientation tag not found");
			}
			return o;
		}
		catch (IOException ex) {
			AlbumObjectProperties props = ao.getProperties();
			try {
				// A stored value of another type raises ClassCastException, which yields normal.
				Orientation o = (Orientation)props.get("orientation");
				if (o == null) {
					// resolving the representing image may store the orientation for videos
					if (ao.getCategory() == Category.video) {
						ao.getRepresentingImageFile();
						o = (Orientation)props.get("orientation");
					}
				}
				return o == null ? Orientation.normal : o;
			}
			catch (ClassCastException ex2) {
				return Orientation.normal;
			}
		}
	}

        public static String getOrientationAsString(AlbumObject ao) {
            return getOrientation(ao).toString();
        }
	
	public static void setOrientation(Orientation orientation, AlbumObject ao) throws IOException {
		try {
			// If writing to the file fails, the orientation is saved to properties instead. The
			// file's modification time is then set to now.
			setOrientation(orientation.getValue(), ao.getFile());
		}
		catch (IOException ex) {
			AlbumObjectProperties props = ao.getProperties();
			props.put("orientation", orientation);
			props.store(false);
			ao.getFile().setLastModified(new Date().getTime());
		}
	}
	
}
