/*
 * Loads an image resource lazily: the stream for resourceId supplies a duration and an image id,
 * and the scaled image is fetched when an id is present.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageResource {
   public int duration;
   private final int resourceId;
   private Image image;

   public ImageResource(int resourceId) {
      super();
      this.resourceId = resourceId;
   }

   public final void load(ResourceStreams streams) throws IOException {
      if (this.image == null) {
         DataInputStream stream = ResourceStreams.openStream(this.resourceId);
         stream.readInt();
         stream.readInt();
         this.duration = stream.readInt();
         int imageId;
         // An id of -1 leaves image null, so a later load reads the stream again.
         if ((imageId = stream.readInt()) != -1) {
            this.image = Assets.getScaledImage(imageId, 0, 1024);
         }

      }
   }
}
