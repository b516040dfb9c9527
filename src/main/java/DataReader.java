/*
 * Reads big-endian primitives from a slice of a byte array through a DataInputStream that wrap
 * builds; wrap is the only way to get an instance. Each read passes end of data on as EOFException
 * but turns any other I/O error into a zero or false result, so callers must catch EOFException to
 * detect a short buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataReader {
   private boolean reading;
   private int length;
   private DataInputStream input;
   private ByteArrayOutputStream output;

   private DataReader() {
   }

   /**
    * Sets reading mode, so size reports len, the slice length given here, and not the number of
    * bytes still unread.
    */
   public static DataReader wrap(byte buf[], int off, int len) {
      DataReader reader = new DataReader();
      ByteArrayInputStream bis = new ByteArrayInputStream(buf, off, len);
      reader.input = new DataInputStream(bis);
      reader.length = len;
      reader.reading = true;
      return reader;
   }

   public final int size() {
      return this.reading ? this.length : this.output.size();
   }

   /**
    * Consumes one byte; any nonzero byte reads as true.
    */
   public final boolean readBoolean() throws EOFException {
      try {
         return this.input.readBoolean();
      } catch (EOFException eof) {
         throw eof;
      } catch (IOException e) {
         return false;
      }
   }

   public final byte readByte() throws EOFException {
      try {
         return this.input.readByte();
      } catch (EOFException eof) {
         throw eof;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Returns 0 to 255, where readByte would give -128 to 127 for the same byte.
    */
   public final int readUnsignedByte() throws EOFException {
      try {
         return this.input.readUnsignedByte();
      } catch (EOFException eof) {
         throw eof;
      } catch (IOException e) {
         return 0;
      }
   }

   public final short readShort() throws EOFException {
      try {
         return this.input.readShort();
      } catch (EOFException eof) {
         throw eof;
      } catch (IOException e) {
         return 0;
      }
   }

   public final int readInt() throws EOFException {
      try {
         return this.input.readInt();
      } catch (EOFException eof) {
         throw eof;
      } catch (IOException e) {
         return 0;
      }
   }
}
