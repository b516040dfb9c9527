/*
 * Reads a resource stream by skipping a header of two ints, one byte and two ints. It then reads a
 * short count and one entry per slot, each prefixed by an unsigned type byte. Type 0 builds an
 * ActionEntry from an Action, and any other type leaves the slot null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ElementList {



    public ActionEntry[] elements;

    public ElementList(int resId, ResourceStreams streams) throws IOException {
        DataInputStream in = ResourceStreams.openStream(resId);
        in.readInt();
        in.readInt();
        in.readByte();
        in.readInt();
        in.readInt();
        this.elements = new ActionEntry[in.readShort()];

        for (int i = 0; i < this.elements.length; ++i) {
            int type = in.readUnsignedByte();
            this.elements[i] = readElement(type, in);
        }
    }


    private static ActionEntry readElement(int type, DataInputStream in) throws IOException {
        switch (type) {
            case 0:
                return new ActionEntry(new Action(in));
            default:
                return null;
        }
    }
}
