package unnamed;

import java.io.IOException;

/**
 * Writes a screen capture as a 24-bit BMP file.
 */
public final class BmpExporter {

    /**
     * Writes the pixels as a BMP: the 54-byte header, then the rows from the
     * bottom up, each padded to a multiple of 4 bytes.
     *
     * @param path the file to write
     * @param bgr 3 bytes per pixel in the order B, G, R, rows from the top
     * @param width the width in pixels
     * @param height the height in pixels
     * @param store the file layer that writes the file
     */
    public final void export(String path, byte[] bgr, int width, int height, FileUtil store) {
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        byte[] bmp = new byte[54 + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        putInt(bmp, 38, 2835);
        putInt(bmp, 42, 2835);
        for (int row = 0; row < height; row++) {
            System.arraycopy(bgr, row * width * 3, bmp, 54 + (height - 1 - row) * rowSize, width * 3);
        }
        try {
            store.saveFile(path, bmp);
        } catch (IOException e) {
            throw new RuntimeException("cannot write " + path + ": " + e.getMessage());
        }
    }

    private static void putInt(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) (value >> 16);
        b[at + 3] = (byte) (value >> 24);
    }
}
