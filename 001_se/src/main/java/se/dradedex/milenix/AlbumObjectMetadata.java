package se.dradedex.milenix;

import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import net.milenix.imaging.ImageMetadataReader2;

import se.dradedex.imaging.exif.ImageInfoFormatter;

/**
 * Keeps track of metadata images which is cached for performance reasons. Many mileNix features requires a lot of data
 * from metadata for every single image that we do not want to gather for each request. This class caches such data.
 *
 */
public class AlbumObjectMetadata implements Serializable {

    Metadata metadata;

    /**
     * Image camera date. This is the date that is set when reading metadata (if any date is present) and can then be
     * overridden with any other date, like reading a legacy mileNix Image.dat file or setting the date manually in the
     * gui.
     */
    long cameraDate;

    /**
     * Image camera date. This is the date from the actual metadata of the image if available.
     */
    private long realCameraDate;

    public static AlbumObjectMetadata getInstance( File f ) throws IOException {
        return new AlbumObjectMetadata( f );
    }

    private AlbumObjectMetadata( File f ) throws IOException {
        // Directories get no metadata: metadata stays null and both dates stay 0.
        if( !f.isDirectory() ) {
            try {
                // If reading throws, metadata stays null, so getMetadata() can return null for
                // files too.
                metadata = ImageMetadataReader2.readMetadata( f );
                Date cd = getCameraDate( metadata );
                if( cd != null ) {
                    // Both fields start from the metadata date. cameraDate is package-visible and
                    // may be overridden later, while realCameraDate keeps what the metadata said.
                    this.cameraDate = realCameraDate = cd.getTime();
                }
            } catch( FileNotFoundException | ImageProcessingException ex ) {
                /* We do not want to treat any exception due to data formatting failing and not printing stack trace
                   for FileNotFoundException, since mileNix solves that perfectly without us printing things
                */
            } catch( IOException | RuntimeException ex ) {
                // Errors for files that do not exist are dropped silently; only existing files get
                // a printed stack trace.
                if( f.exists() ) {
                    System.err.println( "For file " + f.getAbsolutePath() );
                    ex.printStackTrace( System.err );
                }
            }
            // Falls back to the modification time when no date was read or reading failed.
            // File.lastModified() returns 0 for a missing file, so cameraDate can still be 0.
            if( cameraDate==0 ) {
                cameraDate = f.lastModified();
            }
        }
    }

    /**
     * Returns the date thought to represent the taken date of the image, or original date if other not exists or
     * modified date if even that not exists. This date is ment to represent the image while the original date only said
     * to be as in the metadata itself of the image.
     */
    public long getCameraDate() {
        return cameraDate;
    }

    /**
     * Returns the date of metadata itself of the image. This date might be 0, as we do not set it when we fail
     * reading metadata.
     */
    public long getRealCameraDate() {
        return realCameraDate;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    private Date getCameraDate( Metadata metadata ) {
        Directory dir;
        // The branches are exclusive. An EXIF SubIFD without DateTimeOriginal yields null even
        // when MP4 or QuickTime directories are also present.
        if( (dir = metadata.getFirstDirectoryOfType( ExifSubIFDDirectory.class )) != null ) {
            String sDate = dir.getString( ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL );
            if( sDate != null ) {
                return ImageInfoFormatter.parseExifDate( sDate );
            }
        } else if( (dir = metadata.getFirstDirectoryOfType( Mp4Directory.class )) != null ) {
            // MP4 is checked before QuickTime, so a file with both uses the MP4 creation time.
            return dir.getDate( Mp4Directory.TAG_CREATION_TIME );
        } else if( (dir = metadata.getFirstDirectoryOfType( QuickTimeDirectory.class )) != null ) {
            return dir.getDate( QuickTimeDirectory.TAG_CREATION_TIME );
        }
        return null;
    }

}
