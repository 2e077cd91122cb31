package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 *
 * Applies a set of transforms specified in a query string
 * to an image.
 *
 */
public final class ImageTransform {

  /**
   * Scale an image using nearest-neighbour sampling.  If one of the sizes is
   * -1 it is computed from the other one, keeping the aspect ratio.
   * @param image the source image
   * @param width the new width
   * @param height the new height
   * @return a new image
   */
  private static Image scaleImage(Image image, int width, int height) {
    // A -1 side follows the aspect ratio: a 200x100 image scaled to width 50 gets height 25, with
    // integer division truncating.
    int imageWidth  = image.getWidth();
    int imageHeight = image.getHeight();
    if (height == -1) {
      height = (width * imageHeight) / imageWidth;
    } else if (width == -1) {
      width = (height * imageWidth) / imageHeight;
    }
    int[] data = new int[width * height];
    int[] srcData = new int[imageWidth * imageHeight];
    image.getRGB(srcData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        // Each target pixel takes the source pixel at the scaled position, so halving a 100-pixel
        // row maps x=10 to source x=20; truncation keeps the index below the source size.
        data[x + (y * width)] = srcData[((x * imageWidth) / width) +
                                        (((y * imageHeight) / height) * imageWidth)];
      }
    }
    // Passing true keeps the alpha channel read by getRGB.
    return Image.createRGBImage(data, width, height, true);
  }

  /**
   * Split a string at each occurrence of the delimiter.
   * @param string the source string
   * @param delimiter the delimiter string
   * @return the split string
   */
  private static String[] splitString(String string, String delimiter) {
    Vector v = new Vector();
    int delimlen = delimiter.length();
    int start = 0;
    // A delimiter at index 0 ends the loop at once, leaving the whole string as one entry.
    for (int end = string.indexOf(delimiter);
         end > 0;
         end = string.indexOf(delimiter, start)) {
      v.addElement(string.substring(start, end));
      start = end + delimlen;
    }
    // The tail after the last delimiter is always added, so an empty string yields one empty entry
    // and "a&&b" yields "a", "", "b".
    v.addElement(string.substring(start, string.length()));

    // return the split string
    String[] entries = new String [v.size()];
    v.copyInto(entries);
    return entries;
  }

  /**
   * Apply the parameters specified in a query string to an image.  Params are:
   * <ul>
   * <li>Image resize using w and h</li>
   * <li>Image crop using cx, cy, cw, and ch</li>
   * <li>Image rotation using rotate</li>
   * <li>Image flip using flipx and flipy</li>
   * </ul>
   * @param image the source image
   * @param url the URL with the query string
   * @return the transformed image
   */
  public static Image applyQueryParams(Image image, String url) {
    // parse the query string
    int start;
    // With no '?', or one at index 0, the image is returned unchanged.
    if ((start = url.indexOf('?')) > 0) {
      String query = url.substring(start + 1);
      int imageWidth  = -1;
      int imageHeight = -1;
      int cropX       = 0;
      int cropY       = 0;
      // The crop defaults to the whole image, so rotate or flip alone transform the full image.
      int cropWidth   = image.getWidth();
      int cropHeight  = image.getHeight();
      boolean doScale = false;
      boolean doCrop  = false;
      int transform   = 0;

      // parse the query string and apply each param to the image buffer
      String[] entries = splitString(query, "&");
      for (int i = 0; i < entries.length; ++i) {
        int eq = 0;
        // Entries without '=' or with an empty name are ignored.
        if ((eq = entries[i].indexOf('=')) > 0) {
          String name  = entries[i].substring(0, eq);
          // A non-numeric value throws NumberFormatException out of this method.
          int value = Integer.parseInt(entries[i].substring(eq + 1));
          if ("w".equals(name)) {
            imageWidth = value;
            doScale = true;
          } else if ("h".equals(name)) {
            imageHeight = value;
            doScale = true;
          } else if ("cx".equals(name)) {
            cropX = value;
            doCrop = true;
          } else if ("cy".equals(name)) {
            cropY = value;
            doCrop = true;
          } else if ("cw".equals(name)) {
            cropWidth = value;
            doCrop = true;
          } else if ("ch".equals(name)) {
            cropHeight = value;
            doCrop = true;
          } else if ("rotate".equals(name)) {
            // transforms are applied together with the crop
            transform = (transform & ~4) |
                        (value != 0 ? 4 : 0);
            doCrop = true;
          } else if ("flipx".equals(name)) {
            // Each flag clears its bit before setting it, so a repeated key keeps only its last
            // value.
            transform = (transform & ~2) |
                        (value != 0 ? 2 : 0);
            doCrop = true;
          } else if ("flipy".equals(name)) {
            transform = (transform & ~1) |
                        (value != 0 ? 1 : 0);
            doCrop = true;
          }
        }
      }

      // perform the transforms
      if (doCrop) {
        // rotate turns the image clockwise after its flips: 4 transposes after
        // the flips, and a transpose after a flip in y is TRANS_ROT90
        if ((transform & 4) != 0) {
          // Rotate alone gives 4 ^ 1 = 5, Sprite.TRANS_ROT90; rotate with flipy gives 5 ^ 1 = 4.
          transform ^= 1;
        }
        // The crop rectangle is in source coordinates; with rotation the result has its width and
        // height swapped.
        image = Image.createImage(image, cropX, cropY,
                                         cropWidth, cropHeight, transform);
      }
      // Scaling runs last, so w and h size the cropped and rotated result.
      if (doScale) {
        image = scaleImage(image, imageWidth, imageHeight);
      }
    }

    return image;
  }

}
