import java.io.DataInputStream;

public final class ResourceStreams {
    /**
     * Delegates to GameScreen3 so loaders do not depend on it directly.
     */
    public static DataInputStream openStream(int id) {
        return GameScreen3.openStream(id);
    }
}
