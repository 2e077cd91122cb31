/*
 * Script command handler for QA screen checks. screencapture copies the current PageCanvas image
 * into a byte buffer, and calculatehash and comparehash take a table-driven checksum of that
 * buffer to store it, or check it, under a name. exportasbmp and saveimage hand the same buffer to
 * BmpExporter, and move sends a key code to PageCanvas. open loads named checksums from
 * ScreenView.bin in a folder into a Hashtable and fills the shared static checksum table, and
 * close writes the names back and drops the Hashtable. Hashing therefore needs open first, and
 * hashing or export needs an earlier screencapture.
 */
package unnamed;

import com.sk.jclient.Main;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class QaTestCommands implements CommandHandler
{
    /**
     * Lookup table of 256 entries read by computeCrc32. buildCrcTable fills it when open runs, and
     * it is shared by all instances.
     */
    private static long[] crctable;
    /**
     * Folder path, always ending in '/' after open. ScreenView.bin and exported images are placed
     * in it.
     */
    private String szScreenViewFolder = "";
    /**
     * Last captured screen, three bytes per pixel. screencapture sets it, and the hash and export
     * commands read it.
     */
    private byte[] m_screen = null;
    /**
     * Maps a hash name to its 8-byte checksum. It exists only between open and close.
     */
    private Hashtable m_screenViewHashtable = null;
    
    /**
     * Size of the last capture, passed to BmpExporter together with m_screen.
     */
    private int nScreenWidth = 0;
    private int nScreenHeight = 0;

    /**
     * Dispatches on command.name. Each branch calls ScriptEngine.check with the argument count
     * range it accepts before reading args, and unknown names set the result to null.
     */
    public final void execute(ScriptCommand command, AppController app)
    {
        // !screencapture
        if (command.name.equals("screencapture"))
        {
            Display.getDisplay(Main.instance).flashBacklight(1);
            ScriptEngine.check(command.args, 0, 0);
            m_screen = captureScreen();
        }
        else if (command.name.equals("open"))
        {
            ScriptEngine.check(command.args, 1, 1);
            this.szScreenViewFolder = command.args[0].toString();

            // Appends a slash so that concatenations such as folder + "ScreenView.bin" form a path
            // inside the folder.
            if (this.szScreenViewFolder.charAt(this.szScreenViewFolder.length( ) - 1) != '/') {
                this.szScreenViewFolder = new StringBuffer().append(this.szScreenViewFolder).append("/").toString();
            }

            // A fresh table discards entries from any earlier open before the file's records are
            // loaded.
            m_screenViewHashtable = new Hashtable( );

            byte[] byArray = readScreenFile(this.szScreenViewFolder);
            if (byArray != null) {
                parseScreenFile(byArray, m_screenViewHashtable);
            }
            // Fills the static table here so that calculatehash and comparehash, which read it,
            // work after open.
            buildCrcTable();
        }
        else if (command.name.equals("close"))
        {
            ScriptEngine.check(command.args, 0, 0);
            // Saves every name, both loaded and newly calculated, then clears the table, so later
            // hash commands need another open.
            writeScreenFile(m_screenViewHashtable, new StringBuffer().append(this.szScreenViewFolder).append("ScreenView.bin").toString());
            m_screenViewHashtable = null;
        }
        else if (command.name.equals("calculatehash"))
        {
            ScriptEngine.check(command.args, 1, 1);
            String szHashName = command.args[0].toString();
            byte[] byArray = computeCrcBytes(m_screen);
            // Putting an existing name replaces its stored checksum.
            m_screenViewHashtable.put(szHashName, byArray);
        }
        else if (command.name.equals("move"))
        {
            Display.getDisplay(Main.instance).flashBacklight(1);
            ScriptEngine.check(command.args, 1, 1);
            String szKey = command.args[0].toString();
            int nKey = -1;
            // Each direction word maps to a fixed negative key code passed straight to keyPressed,
            // and any other text throws.
            if (szKey.equals("up"))
            {
                nKey = -1;
            }
            else if (szKey.equals("down"))
            {
                nKey = -2;
            }
            else if (szKey.equals("left"))
            {
                nKey = -3;
            }
            else if (szKey.equals("right"))
            {
                nKey = -4;
            }
            else if (szKey.equals("enter"))
            {
                nKey = -5;
            }
            else
            {
                throw new RuntimeException(new StringBuffer().append("Error: Argument ").append(szKey).append(
                " is incorrect!").toString( ));
            }
            PageCanvas.getInstance( ).keyPressed(nKey);
            return;
        }
        // !exportasbmp and !saveimage both take the image name as their argument
        else if (command.name.equals("exportasbmp") || command.name.equals("saveimage"))
        {
            ScriptEngine.check(command.args, 1, 1);
            String szImageName = command.args[0].toString();

            // Deleting first keeps the export from mixing with an older file of the same name.
            Main.instance.fileUtil.deleteFile(new StringBuffer().append(this.szScreenViewFolder).append(szImageName).toString());

            BmpExporter bmpExporter = new BmpExporter();
            bmpExporter.export(new StringBuffer().append(this.szScreenViewFolder).append(szImageName).toString(), m_screen, this.nScreenWidth, this.nScreenHeight, Main.instance.fileUtil);
        }
        else if (command.name.equals("comparehash"))
        {
            Display.getDisplay(Main.instance).flashBacklight(1);
            ScriptEngine.check(command.args, 1, 1);
            String szHashName = command.args[0].toString();

            byte[] byArray1 = computeCrcBytes(m_screen);
            // A name never stored gives null here, and bytesEqual then returns false.
            byte[] byArray2 = (byte[]) m_screenViewHashtable.get(szHashName);

            command.result = new ScriptValue(bytesEqual(byArray1, byArray2));
        }
        else
        {
            command.result = null;
        }
    }

    public final void stop( )
    {
    }

    private final byte[] captureScreen( )
    {
        // getRGB fills one int per pixel, row by row, and the scanlength equal to the width keeps
        // the rows contiguous.
        Image image = PageCanvas.getInstance( ).currentImage;
        this.nScreenWidth = image.getWidth( );
        this.nScreenHeight = image.getHeight( );
        int[] nArrRGBData = new int[image.getHeight( ) * image.getWidth( )];
        image.getRGB(nArrRGBData, 0, image.getWidth( ), 0, 0, image.getWidth( ), image.getHeight( ));
        return pixelsToBytes(nArrRGBData);
    }

    /**
     * Big-endian, with the most significant byte first. A checksum of 0x12345678 gives 00 00 00 00
     * 12 34 56 78, because values from computeCrc32 fit in the low 32 bits.
     */
    private static final byte[] longToBytes(long n)
    {
        byte[] byArray = new byte[8];
        byArray[0] = (byte) (0xFFL & (n >> 56));
        byArray[1] = (byte) (0xFFL & (n >> 48));
        byArray[2] = (byte) (0xFFL & (n >> 40));
        byArray[3] = (byte) (0xFFL & (n >> 32));
        byArray[4] = (byte) (0xFFL & (n >> 24));
        byArray[5] = (byte) (0xFFL & (n >> 16));
        byArray[6] = (byte) (0xFFL & (n >> 8));
        byArray[7] = (byte) (0xFFL & n);
        return byArray;
    }

    private static final byte[] intToBytes(int n)
    {
        byte[] byArray = new byte[4];
        byArray[0] = (byte) (0xFF & (n >> 24));
        byArray[1] = (byte) (0xFF & (n >> 16));
        byArray[2] = (byte) (0xFF & (n >> 8));
        byArray[3] = (byte) (0xFF & n);
        return byArray;
    }

    private static final byte[] shortToBytes(short n)
    {
        byte[] byArray = new byte[2];
        byArray[0] = (byte) (0xFF & (n >> 8));
        byArray[1] = (byte) (0xFF & n);
        return byArray;
    }

    /**
     * Reverses shortToBytes, so bytes 00 05 give 5. Masking the low byte makes a value such as
     * 0xC8 add 200 rather than a negative number.
     */
    private static final short bytesToShort(byte[] byArray)
    {
        return (short) ((short) byArray[0] << 8 | byArray[1] & 0xFF);
    }

    /**
     * Keeps the low three bytes of each pixel in reverse order and drops the top byte, so pixel
     * 0xFFAABBCC becomes CC BB AA.
     */
    private static final byte[] pixelsToBytes(int[] nArrPixels)
    {
        byte[] byArray = new byte[nArrPixels.length * 3];
        for (int i = 0; i < nArrPixels.length; ++i)
        {
            int pixel = nArrPixels[i];
            byte[] pixelBytes = intToBytes(pixel);
            byArray[i * 3 + 2] = pixelBytes[1];
            byArray[i * 3 + 1] = pixelBytes[2];
            byArray[i * 3] = pixelBytes[3];
        }
        return byArray;
    }

    private static final byte[] computeCrcBytes(byte[] byArr)
    {
        long n = computeCrc32(byArr);
        return longToBytes(n);
    }

    private static byte[] readScreenFile(String screenViewFolder)
    {
        // A missing file gives null, which open treats as an empty table.
        if (!Main.instance.fileUtil.exists(new StringBuffer().append(screenViewFolder).append("ScreenView.bin").toString())) {
            return null;
        }
        return Main.instance.fileUtil.loadBytes(new StringBuffer().append(screenViewFolder).append("ScreenView.bin").toString());
    }

    // Each entry: 2-byte name length, the name bytes, then an 8-byte CRC.
    private static void parseScreenFile(byte[] byArr, Hashtable hashtable)
    {
        // Reads records back to back until the end of the array. For example, 00 03 'a' 'b' 'c'
        // followed by 8 checksum bytes stores key "abc" and advances i by 13.
        if (byArr != null)
        {
            int i = 0;
            while (i < byArr.length)
            {
                byte[] lengthBytes = new byte[] {
                    byArr[i],
                    byArr[i + 1]
                };
                i += 2;
                short nameLength = bytesToShort(lengthBytes);
                byte[] nameBytes = new byte[nameLength];
                for (int j = 0; j < nameLength; ++j)
                {
                    nameBytes[j] = byArr[i + j];
                }
                i += nameLength;
                // Decodes the name with the platform default charset, matching the getBytes() call
                // in writeScreenFile.
                String imageName = new String(nameBytes);
                byte[] crcBytes = new byte[8];
                for (int j = 0; j < 8; ++j)
                {
                    crcBytes[j] = byArr[i + j];
                }
                i += 8;
                hashtable.put(imageName, crcBytes);
            }
        }
    }

    private static final void writeScreenFile(Hashtable hashtable, String screenViewFile)
    {
        // Rewrites the file from scratch. After deleting the old file, it stores the length, the
        // name bytes and the checksum for every entry, in the order parseScreenFile reads them.
        Main.instance.fileUtil.deleteFile(screenViewFile);
        Enumeration enumeration = hashtable.keys( );
        while (enumeration.hasMoreElements( ))
        {
            String imageName = enumeration.nextElement( ).toString( );
            byte[] crcBytes = (byte[]) hashtable.get(imageName);

            short nameLength = (short) imageName.length( );
            Main.instance.fileUtil.store(screenViewFile, shortToBytes(nameLength));
            Main.instance.fileUtil.store(screenViewFile, imageName.getBytes( ));
            Main.instance.fileUtil.store(screenViewFile, crcBytes);
        }
    }

    public final String toString( )
    {
        return "qatest";
    }

    /**
     * Compares at most the first 8 bytes, the size computeCrcBytes produces. Two nulls are equal
     * and one null is not. If the first array is shorter than 8, both lengths must match;
     * otherwise the second array needs at least 8 bytes.
     */
    private static boolean bytesEqual(byte[] byArr1, byte[] byArr2)
    {
        if (byArr1 == null) {
            return byArr2 == null;
        }

        if (byArr2 == null) {
            return false;
        }
        int n = 8;
        if (byArr1.length < n)
        {
            n = byArr1.length;
            if (byArr2.length != byArr1.length) {
                return false;
            }
        }
        else
        {
            if (byArr2.length < n) {
                return false;
            }
        }
        for (int i = 0; i < n; ++i)
        {
            if (byArr1[i] != byArr2[i]) {
                return false;
            }
        }
        return true;
    }

    private static long[] buildCrcTable( )
    {
        crctable = new long[256];
        // For each of the 256 byte values, eight shift steps XOR in the constant whenever the bit
        // shifted out is 1, giving the table entry for that byte.
        for (long i = 0; i < 255 + 1; ++i)
        {
            long crc = i;
            for (int j = 8; j > 0; --j)
            {
                if ((crc & 1) != 0) {
                    crc = crc >> 1 ^ 3988292384L;
                } else {
                    crc >>= 1;
                }
            }
            crctable[(int) i] = crc;
        }
        return crctable;
    }

    private static long computeCrc32(byte[] byArr)
    {
        // The register starts with its low 32 bits set and is inverted at the end. Each byte picks
        // a table entry by the low 8 bits of crc XOR the byte, and that entry is XORed with the
        // register shifted right by 8. The 0xFF mask keeps the index in 0..255 even though b is
        // signed.
        long crc = 0xFFFFFFFFL;
        int n = byArr.length;
        for (int i = 0; i < n; ++i)
        {
            byte b = byArr[i];
            crc = crc >> 8 ^ crctable[(int) ((crc ^ b) & 0xFFL)];
        }
        return crc ^ 0xFFFFFFFFL;
    }
}
