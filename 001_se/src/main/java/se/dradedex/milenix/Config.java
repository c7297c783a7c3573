package se.dradedex.milenix;
public class Config {
    public static Config getConfig() { return null; }
    public static java.io.File getConfigFile(String a, String b) { return null; }
    public enum PreviewMode { external, integrated }
    public enum LabelType { a }
    public enum ThumbnailQuality { a }
    public enum FileAddMethod { a }
    public enum OutputDirectoryLocation { web }
    public enum LoggingLevel { a }
    public enum NotificationLevel { a }
    public enum AfterPublishAction { a }
    public enum FieldType { fileName, title, caption }
}
