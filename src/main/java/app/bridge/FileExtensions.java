/*
 * Holds a shared list of file extension strings, written without a leading dot. All entries are
 * lower case except the final one. Other code reads it through the static array.
 */
package app.bridge;

/**
 * Abstract with only a static member, so the class is used only through the array.
 */
public abstract class FileExtensions {

    // Declare the extensions array
    public static final String[] extensions = {
            "txt",
            "rtf",
            "pdf",
            "md",
            "xls",
            "xlsx",
            "csv",
            "gsheet",
            "ppt",
            "pptx",
            "doc",
            "docx",
            "gdoc",
            "jpg",
            "jpeg",
            "png",
            "heif",
            "heic",
            "gif",
            "mp3",
            "wav",
            "mp4",
            "avi",
            "zip",
            "rar",
            "epub",
            "mobi",
            "key",
            "pages",
            "numbers",
            "keynote",
            "plainText"
    };
}
