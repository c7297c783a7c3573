package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.NamedThreadFactory;

/**
 * Keeps the last few images loaded for the edit view, at the size of the image area, and loads
 * the next one in the background while the user looks at the current one.
 */
public class ImageCache {

    private static final ExecutorService preloader = Executors.newSingleThreadExecutor(new NamedThreadFactory("Image preloader"));

    /** The size the images are loaded for */
    public final Dimension imageDim;
    private final Map<AlbumObject, Future<Image>> images;

    /**
     * @param size the number of images to keep
     * @param imageDim the size to load the images for
     */
    public ImageCache(int size, Dimension imageDim) {
        this.imageDim = new Dimension(imageDim);
        images = new LinkedHashMap<AlbumObject, Future<Image>>(size + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<AlbumObject, Future<Image>> eldest) {
                return size() > size;
            }
        };
    }

    /**
     * The image of ao, loaded now unless cached or being preloaded.
     */
    public Image getImage(AlbumObject ao) throws IOException {
        FutureTask<Image> task = null;
        Future<Image> f;
        synchronized (images) {
            f = images.get(ao);
            if (f == null) {
                task = new FutureTask<>(() -> ao.loadImage(true, imageDim));
                images.put(ao, task);
                f = task;
            }
        }
        if (task != null) {
            task.run();
        }
        try {
            return f.get();
        } catch (ExecutionException ex) {
            synchronized (images) {
                images.remove(ao, f);
            }
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            throw new IOException(ex.getCause());
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }

    public void setImage(AlbumObject ao, Image image) {
        synchronized (images) {
            images.put(ao, CompletableFuture.completedFuture(image));
        }
    }

    /**
     * Starts loading the image of ao in the background. Does nothing for null or a cached image.
     */
    public void preload(AlbumObject ao) {
        if (ao == null || !ao.hasDisplayableImage()) {
            return;
        }
        synchronized (images) {
            if (!images.containsKey(ao)) {
                FutureTask<Image> task = new FutureTask<>(() -> ao.loadImage(true, imageDim));
                images.put(ao, task);
                preloader.execute(task);
            }
        }
    }

    public void clear() {
        synchronized (images) {
            images.clear();
        }
    }
}
