package app.bootstrap;

// How a notification target is opened
public enum OpenMode2 {
    INTERNAL,
    EXTERNAL
}
