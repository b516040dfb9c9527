import java.io.DataInputStream;

public final class ResourceStreams {
    /**
     * Delegates to MainCanvas so loaders do not depend on it directly.
     */
    public static DataInputStream openStream(int id) {
        return MainCanvas.openStream(id);
    }
}
