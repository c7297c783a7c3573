/*
 * Builds an album from one fixed source directory with 120 x 120 thumbnails and slides, and prints
 * per-directory progress on the console from the bean's listener events.
 */
package se.dradedex.milenix;

public class AlbumTest
{
    AlbumBean ab = new AlbumBean();

    public AlbumTest()
    {
        try {
            // jbInit runs first so the listener is registered before makeAlbum sends events; a
            // finished build exits the JVM, while an exception only prints its trace.
            jbInit();
            ab.makeAlbum();
            System.exit(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
    }

    private void jbInit() throws Exception
    {
        ab.setDirectory("E:\\Kodak kameran\\Hundfjallet01\\landskap");
        ab.setThumbSize("120 x 120");
        ab.setSlides(true);

        ab.addAlbumBeanListener(new AlbumBeanListener() {
                public void imageProcessingStarted(AlbumBeanEvent e) {
                    ab_imageProcessingStarted(e);
                }
                public void imageProcessingFinished(AlbumBeanEvent e) {
                    ab_imageProcessingFinished(e);
                }
            });
    }

    void ab_imageProcessingStarted(AlbumBeanEvent e)
    {
        // Uses print without a newline, so the matching Done from the finished event ends the same
        // line.
        System.out.print("Processing " + e.directory + " (" + e.getProcessedFiles() + "/" + e.getTotalFiles() + ")...");
    }

    void ab_imageProcessingFinished(AlbumBeanEvent e)
    {
        System.out.println("Done");
    }
}
