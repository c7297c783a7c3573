package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.milenix.ObjectException;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filters.ColorProfileFilter;

import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

/**
 * An image that can be scaled etc.
 */
public class AlbumImage {
    
    static final Dimension OUTER_BOUNDS = new Dimension(4000, 2000);

    final BufferedImage im;
    protected ColorModel colorModel;
    final File file;
    final int stage;
    final AlbumBean engine;
    AlbumObject ao;
    
    public AlbumImage(BufferedImage image, AlbumBean engine) {
        this.file = null;
        this.im = image;
        this.engine = engine;
        this.stage = 1;
    }
    
    public AlbumImage(AlbumObject ao) throws IOException {
        this.ao = ao;
        file = ao.getRepresentingImageFile();
        if (file != null && file.exists()) {
            int scale = FileFilters.calculateSubsamplingByScale(
                    ao.getImageInfo(),
                    OUTER_BOUNDS
                    );
            BufferedImage bi = FileFilters.loadImage(
                    file,
                    scale,
                    null,
                    FileFilters.ReaderFlag.DONT_APPLY_COLOR_PROFILE
                    );
            colorModel = bi.getColorModel();
            if ( colorModel.getColorSpace().isCS_sRGB() ) {
                colorModel = null;
            }
            engine = ao.getEngine();
            stage = 1;
            bi = GenericRotationSupport.adjustOrientation(bi, ao);
            im = bi;
        } else {
            throw new IOException("AlbumObject " + ao + " can't be represented as an image");
        }
    }

    /**
     * Create an AlbumImage based on the image in the argument file
     */
    public AlbumImage(File imageFile, AlbumBean engine) throws IOException {
        this.file = imageFile;
        BufferedImage bi = FileFilters.loadImage(imageFile, engine);
        this.engine = engine;
        this.stage = 1;
        im = RotationSupport.adjustOrientation(bi, imageFile);
    }

    protected AlbumImage(AlbumObject ao, File file, BufferedImage im, ColorModel colorModel, int stage, AlbumBean engine) {
        this.ao = ao;
        this.file = file;
        this.im = im;
        this.colorModel = colorModel;
        this.stage = stage;
        this.engine = engine;
    }

    AlbumImage scaleToFit(Dimension dim, float sharpenAmount) {
        return new AlbumImage(
                ao,
                file,
                applyColorProfile(engine.scaleToFit(
                        im, dim,
                        engine.getScalingMethod(),
                        sharpenAmount
                        )),
                null,
                stage,
                engine
                );
    }
    
    /**
     * Scale to fit
     */
    public AlbumImage scaleToFit(Dimension dim) {
        try {
            return new AlbumImage(
                ao,
                file,
                applyColorProfile(engine.scaleToFit(
                        im, dim, engine.getScalingMethod()
                        )),
                null,
                stage,
                engine
                );
        } catch(RuntimeException ex) {
            // Fix the object reference of the exception to be the AlbumObject
            // we are processing and not just the file. To make the user know
            // what file the error comes from.
            throw new ObjectException(ao, ex);
        }
    }

    protected AlbumImage scaleToFit(Dimension dim, int stage) {
        String scaleMethod = 
                stage == 4 && this.engine.highQualityThumbs ? "ScaleSmooth"
                                : this.engine.getScalingMethod();
        // Apply the image or thumbnail scale factor depending on stage
        switch(stage) {
            case 2:
            case 3:
                dim = AlbumBean.getScaledDim(dim, this.engine.getImageScale());
                break;
            case 4:
            case 5:
                dim = AlbumBean.getScaledDim(dim, this.engine.getThumbScale());
        }
                
        return new AlbumImage(
                ao,
                file,
                applyColorProfile(this.engine.scaleToFit(
                        im, dim, scaleMethod
                        )),
                null,
                stage,
                this.engine
                );
    }
    
    /**
     * Scale to fit thumbnail size
     */
    public AlbumImage scaleToThumbnail() {
        return scaleToFit(engine.thumbDim, 4);
    }

    /**
     * Scale to fit image size
     */
    public AlbumImage scaleToCloseup() {
        return scaleToFit(engine.imageDim, 2);
    }

    /**
     * Apply a filter with a Map of variables as meta data.
     * @param filter the filter to apply
     * @param vars a map of meta data
     * @returns the processed image
     */
    public AlbumImage applyFilter(JAFilter filter, Map vars) {
        AlbumImage image;
        // Make sure that JAFilter gets a single thread at a time handling
        // it, because it may be stateful
        synchronized(filter) {
            image = new AlbumImage(
                    ao,
                    file,
                    filter.filter(GraphicsUtilities.duplicate(im), vars),
                    colorModel,
                    stage,
                    engine
                    );
        }
        return image;
    }

    /**
     * Apply a filter.
     * @param filter the filter to apply
     * @returns the processed image
     */
    public AlbumImage applyFilter(JAFilter filter) {
        Map vars;
        if ( ao != null ) {
            vars = ao.getVars();
        } else {
            vars = new HashMap();
        }
        return applyFilter(filter, vars);
    }

    private BufferedImage applyColorProfile(BufferedImage bi) {
        ColorModel tmpModel = colorModel;
        return new ColorProfileFilter().filter(
                tmpModel,
                bi,
                null
                );
    }

    public AlbumImage applyFilters(int stage) {
        Scope vars = new Scope();
        FilterPipeline filterPipeline = null;
        if ( file != null ) {
            AlbumObject ao = engine.getFactory().createInstance(file);
            filterPipeline = new FilterPipeline(ao);
        }
        return new AlbumImage(
                this.ao,
                file,
                engine.processFilters(
                        filterPipeline,
                        im,
                        this.ao,
                        vars,
                        stage
                        ),
                colorModel,
                stage,
                engine
                );
    }

	public AlbumImage applyFilters() {
        return applyFilters(stage);
    }
    
    /**
     * Get the Image created
     */
    public Image getImage() {
        return im;
    }

    /**
     * Get the BufferedImage created
     */
    public BufferedImage getBufferedImage() {
        return im;
    }

    /**
     * Save as JPEG. Deprecated. Please use {@link #saveImage(File, int) }. 
     *
     * @deprecated
     */
    @Deprecated
    public AlbumImage saveJPEG(File output, int qualityPercent) throws IOException {
        return saveImage(output, qualityPercent);
    }

    /**
     * Save the image to the argument file in Jpeg format with the specified quality.
     * @param qualityPercent A value between 0 and 100 where 100 means best quality
     * @returns this object
     */
    public AlbumImage saveImage(File output, int qualityPercent) throws IOException {
        if ( output.isDirectory() ) {
            output = new File(output, file.getName());
        }
        FileFilters.saveJPEG(im, output, engine, null, qualityPercent / 100f);
        return this;
    }
    
    /**
     * Save as JPEG. Deprecated. Please use {@link #saveImage(File) }. 
     *
     * @deprecated
     */
    @Deprecated
    public AlbumImage saveJPEG(File output) throws IOException {
        return saveImage(output);
    }

    /**
     * Save as JPEG
     */
    public AlbumImage saveImage(File output) throws IOException {
        return saveJPEG(output, engine.getQualityPercent());
    }
    
}
