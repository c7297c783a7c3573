package se.dradedex.milenix;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import net.milenix.util.Parameters;

import se.dradedex.util.IO;
import se.dradedex.util.Orientation;

/**
 * Converts the videos of an album into a web format and takes frames from them. This base class
 * is used when video support is turned off in the preferences: it supports no video formats, so
 * videos are treated as plain files. With video support on, {@link FfmpegVideoProcessor} does the
 * work by running the ffmpeg program.
 */
public class VideoProcessor {

    /**
     * Told of the progress of a conversion.
     */
    public interface ProgressMonitor {
        public void progress(ProgressInfo info);
    }

    /**
     * The progress of a conversion.
     */
    public static class ProgressInfo {
        /** Position reached in the video */
        public long currentMillis;
        /** Length of the video (or clip) being converted */
        public long durationMillis;
        /** Conversion speed as the converter reports it, e.g. "2.5x", or null */
        public String speed;
    }

    /** Turned off for the rest of a make when the converter can't be run */
    private static volatile boolean enabled = true;

    protected final AlbumBean engine;
    protected Parameters videoParameters;
    protected int videoQuality = 70;
    protected VideoResolution videoResolution = VideoResolution.p720;
    protected ProgressMonitor progressMonitor;
    protected boolean allowPrompting = true;
    protected volatile boolean aborted;

    protected VideoProcessor(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * The processor for the current preferences: ffmpeg based when video support is on.
     *
     * @param engine the engine whose album is made, may be null when only formats are asked
     */
    public static VideoProcessor createInstance(AlbumBean engine) {
        return Config.getConfig().isVideoSupported() ? new FfmpegVideoProcessor(engine) : new VideoProcessor(engine);
    }

    public static void setEnabled(boolean enabled) {
        VideoProcessor.enabled = enabled;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    /**
     * True if videos with this file extension are converted.
     */
    public boolean isFormatSupported(String ext) {
        return false;
    }

    public boolean isFormatSupported(File file) {
        return isFormatSupported(IO.extensionOf(file));
    }

    /**
     * The converted video of a source video, in the slides directory below the output folder.
     */
    public File getOutputVideoFile(File video, File outputDir) {
        return new File(new File(outputDir, engine.getSlideDirectory()), IO.webSafe(IO.baseName(video) + ".mp4"));
    }

    /**
     * Where earlier versions put the converted video: under the source's own base name, not made
     * web safe.
     */
    public File getOldOutputVideoFile(File video, File outputDir) {
        return new File(new File(outputDir, engine.getSlideDirectory()), IO.baseName(video) + ".mp4");
    }

    /**
     * Converts a video into the output folder.
     *
     * @param video the source
     * @param orientation the turn the user gave the video
     * @param start where the clip starts, or null for the start
     * @param length the length of the clip, or null for the rest of the video
     * @param outputDir the output folder of the album folder
     */
    public void processVideo(File video, Orientation orientation, TimeCode start, TimeCode length, File outputDir) throws IOException {
        throw new IOException(Msg.get("ui.videoSupportOff") + ": " + video.getName());
    }

    /**
     * Writes a frame of the video as an image file; its format follows the file extension.
     */
    public void createThumbnailFile(File video, File imageFile, TimeCode position) throws IOException {
        throw new IOException(Msg.get("ui.videoSupportOff") + ": " + video.getName());
    }

    /**
     * A digest of the settings that shape converted videos, so that a change shows as a different
     * hash.
     */
    public String getVideoSettingsHash() {
        StringBuilder sb = new StringBuilder().append(getClass().getSimpleName()).append(videoQuality).append(videoResolution);
        for (Map.Entry<String, String> e : getVideoParameters().entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Whether the user may be asked, e.g. told that the converter is missing.
     */
    public void setAllowPrompting(boolean allowPrompting) {
        this.allowPrompting = allowPrompting;
    }

    /**
     * Stops the running conversion and any further ones until resetAbortedState.
     */
    public void abortProcessing() {
        aborted = true;
    }

    public void resetAbortedState() {
        aborted = false;
    }

    /**
     * The converter options in use: the custom ones if set, else the defaults.
     */
    public Parameters getVideoParameters() {
        return videoParameters != null ? videoParameters : defaultParameters();
    }

    /**
     * Sets custom converter options, or null for the defaults.
     */
    public void setVideoParameters(Parameters videoParameters) {
        this.videoParameters = videoParameters;
    }

    /**
     * The default options: H.264 video and AAC audio in MP4, playable in every browser, with the
     * index first so playing can start while loading.
     */
    protected static Parameters defaultParameters() {
        Parameters p = new Parameters();
        p.put("-c:v", "libx264");
        p.put("-preset", "medium");
        p.put("-pix_fmt", "yuv420p");
        p.put("-c:a", "aac");
        p.put("-b:a", "128k");
        p.put("-movflags", "+faststart");
        return p;
    }

    /**
     * The quality, 0 to 100.
     */
    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public VideoResolution getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    /**
     * Converts videos with the ffmpeg program. Its path is the system property "milenix.ffmpeg",
     * else "ffmpeg" is looked up on the PATH.
     */
    public static class FfmpegVideoProcessor extends VideoProcessor {

        private static final String DEFAULT_FORMATS = "3gp avi flv m2ts m4v mkv mod mov mp4 mpeg mpg mts ogv vob webm wmv";
        private static final Pattern DURATION = Pattern.compile("Duration: (\\d+:\\d+:[\\d.]+)");
        private static final Pattern TIME = Pattern.compile("time=(\\d+:\\d+:[\\d.]+)");
        private static final Pattern SPEED = Pattern.compile("speed=\\s*([\\d.]+x)");

        private volatile Process process;

        protected FfmpegVideoProcessor(AlbumBean engine) {
            super(engine);
        }

        private static String getFfmpegPath() {
            return System.getProperty("milenix.ffmpeg", "ffmpeg");
        }

        @Override
        public boolean isFormatSupported(String ext) {
            if (!isEnabled() || ext == null) {
                return false;
            }
            String formats = Config.getConfig().getSupportedVideoFormats();
            if (formats == null || formats.isBlank()) {
                formats = DEFAULT_FORMATS;
            }
            Set<String> set = new HashSet<>(List.of(formats.toLowerCase(Locale.ROOT).split("[\\s,;]+")));
            return set.contains(ext.toLowerCase(Locale.ROOT));
        }

        /**
         * The video filter that turns the video as the orientation says.
         */
        private static String orientationFilter(Orientation o) {
            if (o == null) {
                return null;
            }
            switch (o) {
                case flipHorizontal: return "hflip";
                case rotate180: return "hflip,vflip";
                case flipVertical: return "vflip";
                case transpose: return "transpose=0";
                case rotate90: return "transpose=1";
                case transverse: return "transpose=3";
                case rotate270: return "transpose=2";
                default: return null;
            }
        }

        @Override
        public void processVideo(File video, Orientation orientation, TimeCode start, TimeCode length, File outputDir) throws IOException {
            if (aborted) {
                throw new OperationAbortedException();
            }
            File out = getOutputVideoFile(video, outputDir);
            out.getParentFile().mkdirs();
            List<String> cmd = new ArrayList<>(List.of(getFfmpegPath(), "-hide_banner", "-nostdin", "-y"));
            if (start != null && start.asMillis() > 0) {
                cmd.addAll(List.of("-ss", start.toFfmpegString()));
            }
            cmd.addAll(List.of("-i", video.getAbsolutePath()));
            if (length != null && length.asMillis() > 0) {
                cmd.addAll(List.of("-t", length.toFfmpegString()));
            }
            if (videoResolution == VideoResolution.noProcessing) {
                cmd.addAll(List.of("-c", "copy", "-movflags", "+faststart"));
            } else {
                List<String> filters = new ArrayList<>();
                String turn = orientationFilter(orientation);
                if (turn != null) {
                    filters.add(turn);
                }
                if (videoResolution != VideoResolution.original) {
                    filters.add("scale=w=" + videoResolution.getWidth() + ":h=" + videoResolution.getHeight()
                            + ":force_original_aspect_ratio=decrease");
                }
                // H.264 in 4:2:0 needs even sizes
                filters.add("scale=trunc(iw/2)*2:trunc(ih/2)*2");
                cmd.addAll(List.of("-vf", String.join(",", filters)));
                // Quality 0 to 100 maps to the constant rate factor 51 (worst) to 0 (lossless)
                cmd.addAll(List.of("-crf", String.valueOf(Math.round(51 - Math.max(0, Math.min(100, videoQuality)) * 0.51))));
                for (Map.Entry<String, String> e : getVideoParameters().entrySet()) {
                    cmd.add(e.getKey());
                    if (e.getValue() != null && !e.getValue().isEmpty()) {
                        cmd.add(e.getValue());
                    }
                }
            }
            cmd.add(out.getAbsolutePath());
            boolean done = false;
            try {
                run(cmd, length);
                done = true;
            } finally {
                if (!done) {
                    out.delete();
                }
            }
        }

        @Override
        public void createThumbnailFile(File video, File imageFile, TimeCode position) throws IOException {
            List<String> cmd = new ArrayList<>(List.of(getFfmpegPath(), "-hide_banner", "-nostdin", "-y"));
            if (position != null && position.asMillis() > 0) {
                cmd.addAll(List.of("-ss", position.toFfmpegString()));
            }
            cmd.addAll(List.of("-i", video.getAbsolutePath(), "-frames:v", "1", "-q:v", "2", imageFile.getAbsolutePath()));
            run(cmd, null);
            if (!imageFile.exists()) {
                throw new IOException("No frame at " + position + " s in " + video);
            }
        }

        /**
         * Runs ffmpeg, reporting progress from its output, until it ends or the conversion is
         * aborted.
         */
        private void run(List<String> cmd, TimeCode clipLength) throws IOException {
            Process p;
            try {
                p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            } catch (IOException ex) {
                // The program is missing: no further conversions in this make
                setEnabled(false);
                if (allowPrompting && !GraphicsEnvironment.isHeadless()) {
                    allowPrompting = false;
                    JOptionPane.showMessageDialog(null, Msg.get("ui.ffmpegMissing", getFfmpegPath()), "mileNix", JOptionPane.WARNING_MESSAGE);
                }
                throw ex;
            }
            process = p;
            StringBuilder tail = new StringBuilder();
            ProgressInfo info = new ProgressInfo();
            if (clipLength != null) {
                info.durationMillis = clipLength.asMillis();
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                // ffmpeg ends its progress lines with carriage returns
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = r.read()) != -1) {
                    if (aborted) {
                        throw new OperationAbortedException();
                    }
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    String s = line.toString();
                    line.setLength(0);
                    tail.append(s).append('\n');
                    if (tail.length() > 4000) {
                        tail.delete(0, tail.length() - 2000);
                    }
                    Matcher m = DURATION.matcher(s);
                    if (info.durationMillis == 0 && m.find()) {
                        TimeCode d = TimeCode.parse(m.group(1));
                        info.durationMillis = d != null ? d.asMillis() : 0;
                    }
                    m = TIME.matcher(s);
                    if (m.find() && progressMonitor != null) {
                        TimeCode t = TimeCode.parse(m.group(1));
                        info.currentMillis = t != null ? t.asMillis() : 0;
                        Matcher sm = SPEED.matcher(s);
                        info.speed = sm.find() ? sm.group(1) : null;
                        progressMonitor.progress(info);
                    }
                }
                int exit = p.waitFor();
                if (exit != 0) {
                    if (aborted) {
                        throw new OperationAbortedException();
                    }
                    throw new IOException("ffmpeg failed (" + exit + "):\n" + tail);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            } finally {
                if (p.isAlive()) {
                    p.destroyForcibly();
                }
                process = null;
            }
        }

        @Override
        public void abortProcessing() {
            super.abortProcessing();
            Process p = process;
            if (p != null) {
                p.destroy();
            }
        }
    }
}
