//! Decodes the module grid of a QR code symbol, versions 1 to 6.
//! The grid is indexed [row][column]: 1 dark, 0 light, 2 unsure module.
public class QRDecoder {
    /**
     * size is the modules per side; version (1 to 6) follows from it; level (0 to 3, for L, M, Q,
     * H) and mask (0 to 7) come from readFormat and must be set before readCodewords and
     * correctBlocks.
     */
    int size, version, level, mask;
    /**
     * The grid passed to decode, kept as given; the decoder only reads it.
     */
    char[][] modules;
    //! modules that belong to function patterns
    boolean[][] reserved;
    //! codewords as bits, 8 per codeword, most significant first (2 = unsure)
    char[] bits;
    /**
     * bitCursor is the next bit readBits takes; bitLimit is the end of the corrected data bits.
     */
    int bitCursor, bitLimit;
    /**
     * Cleared at the start of each decode; after a failed decode it may still hold text from
     * segments read before the failure.
     */
    StringBuffer result = new StringBuffer();

    //! Check codewords per block, then pairs of (block count, data codewords per block),
    //! for versions 1 to 6 at the levels L, M, Q, H
    final static int[][][] blockTables = {
            { { 7, 1, 19 }, { 10, 1, 16 }, { 13, 1, 13 }, { 17, 1, 9 } },
            { { 10, 1, 34 }, { 16, 1, 28 }, { 22, 1, 22 }, { 28, 1, 16 } },
            { { 15, 1, 55 }, { 26, 1, 44 }, { 18, 2, 17 }, { 22, 2, 13 } },
            { { 20, 1, 80 }, { 18, 2, 32 }, { 26, 2, 24 }, { 16, 4, 9 } },
            { { 26, 1, 108 }, { 24, 2, 43 }, { 18, 2, 15, 2, 16 }, { 22, 2, 11, 2, 12 } },
            { { 18, 2, 68 }, { 16, 4, 27 }, { 24, 4, 19 }, { 28, 4, 15 } }
    };

    //! Level index L, M, Q, H from the two level bits of the format information
    final static int[] levelOfBits = { 1, 0, 3, 2 };

    /**
     * The index of a character is its alphanumeric code, 0 to 44.
     */
    final static String alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /**
     * Returns 1 on success and 0 otherwise. The steps must run in this order: the format gives the
     * mask used by readCodewords, the reserved map must exist before reading, and correctBlocks
     * replaces bits with the data codewords that decodeSegments reads.
     */
    public int decode(int size, char[][] grid) {
        result.setLength(0);
        // Only sizes 21, 25, ... 41 pass; for example 29 gives version (29 - 17) / 4 = 3.
        if (size < 21 || size > 41 || (size - 17) % 4 != 0)
            return 0;
        this.size = size;
        version = (size - 17) / 4;
        modules = grid;
        if (!readFormat())
            return 0;
        markFunctionPatterns();
        readCodewords();
        if (!correctBlocks())
            return 0;
        if (!decodeSegments())
            return 0;
        return 1;
    }

    String getResult() {
        return result.toString();
    }

    //! Reads both copies of the format information and takes the nearest valid word
    boolean readFormat() {
        int n = size;
        int best = -1;
        // Starting at 4 accepts only a word with at most 3 mismatches over both copies (30
        // modules); modules marked 2 never count, and on a tie the lower data value wins.
        int bestDistance = 4;
        for (int data = 0; data < 32; data++) {
            int word = formatWord(data);
            int distance = 0;
            for (int b = 0; b < 15; b++) {
                int bit = word >> b & 1;
                //! copy 1, around the upper left finder
                int r1, c1;
                // Bits 0-5 run down column 8 in rows 0-5, bits 6-7 take rows 7-8 past the timing
                // row, bit 8 sits at (8, 7), bits 9-14 run along row 8 from column 5 to 0.
                if (b < 6) {
                    r1 = b;
                    c1 = 8;
                } else if (b < 8) {
                    r1 = b + 1;
                    c1 = 8;
                } else if (b == 8) {
                    r1 = 8;
                    c1 = 7;
                } else {
                    r1 = 8;
                    c1 = 14 - b;
                }
                //! copy 2, beside the upper right and the lower left finders
                int r2, c2;
                // Bits 0-7 run along row 8 from column n-1 leftwards; bits 8-14 run down column 8
                // from row n-7 to n-1.
                if (b < 8) {
                    r2 = 8;
                    c2 = n - 1 - b;
                } else {
                    r2 = n - 15 + b;
                    c2 = 8;
                }
                if (modules[r1][c1] < 2 && modules[r1][c1] != bit)
                    distance++;
                if (modules[r2][c2] < 2 && modules[r2][c2] != bit)
                    distance++;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = data;
            }
        }
        if (best < 0)
            return false;
        // The top two of the five bits select the level, the low three the mask; for example 13
        // (01101) gives levelOfBits[1] = 0, level L, and mask 5.
        level = levelOfBits[best >> 3];
        mask = best & 7;
        return true;
    }

    //! BCH(15,5) code word of the five format bits, generator x^10+x^8+x^5+x^4+x^2+x+1, masked with 0x5412
    static int formatWord(int data) {
        // Long division in GF(2): the five data bits are shifted up by 10 and bits 14 down to 10
        // are cleared, leaving a 10-bit remainder; data 0 gives remainder 0 and so the word
        // 0x5412.
        int rem = data << 10;
        for (int i = 14; i >= 10; i--) {
            if ((rem >> i & 1) != 0)
                rem ^= 0x537 << i - 10;
        }
        return (data << 10 | rem) ^ 0x5412;
    }

    /**
     * Marks a block with its top left corner at (row, col); the caller keeps it inside the grid.
     */
    void reserve(int row, int col, int height, int width) {
        for (int r = row; r < row + height; r++)
            for (int c = col; c < col + width; c++)
                reserved[r][c] = true;
    }

    //! Finders with separators and format areas, timing patterns, the alignment pattern, the dark module
    void markFunctionPatterns() {
        int n = size;
        reserved = new boolean[n][n];
        // Upper left 9 by 9, upper right 9 rows by 8 columns, lower left 8 rows by 9 columns, then
        // the whole of row 6 and column 6.
        reserve(0, 0, 9, 9);
        reserve(0, n - 8, 9, 8);
        reserve(n - 8, 0, 8, 9);
        reserve(6, 0, 1, n);
        reserve(0, 6, n, 1);
        // Versions 2 to 6 have one alignment pattern, 5 by 5 with its centre at (n-7, n-7).
        if (version > 1)
            reserve(n - 9, n - 9, 5, 5);
    }

    /**
     * i is the row and j the column; true means the module is inverted when read.
     */
    boolean isMasked(int i, int j) {
        switch (mask) {
        case 0:
            return (i + j) % 2 == 0;
        case 1:
            return i % 2 == 0;
        case 2:
            return j % 3 == 0;
        case 3:
            return (i + j) % 3 == 0;
        case 4:
            return (i / 2 + j / 3) % 2 == 0;
        case 5:
            return i * j % 2 + i * j % 3 == 0;
        case 6:
            return (i * j % 2 + i * j % 3) % 2 == 0;
        default:
            return ((i + j) % 2 + i * j % 3) % 2 == 0;
        }
    }

    //! Two-column zig-zag from the lower right corner, up and down in turn, skipping the vertical timing pattern
    void readCodewords() {
        int n = size;
        // n*n is an upper bound; only the modules that are not reserved are written.
        bits = new char[n * n];
        int count = 0;
        boolean upward = true;
        // right is the right column of a pair; at column 6 it moves to 5, so for size 21 the pairs
        // end with (5, 4), (3, 2), (1, 0).
        for (int right = n - 1; right > 0; right -= 2) {
            if (right == 6)
                right = 5;
            for (int k = 0; k < n; k++) {
                int row = upward ? n - 1 - k : k;
                for (int c = right; c > right - 2; c--) {
                    if (reserved[row][c])
                        continue;
                    char m = modules[row][c];
                    // Unsure modules stay 2 and are not unmasked.
                    if (m < 2 && isMasked(row, c))
                        m ^= 1;
                    bits[count++] = m;
                }
            }
            upward = !upward;
        }
    }

    //! De-interleaves the blocks, corrects each and puts the data codewords in order into bits
    boolean correctBlocks() {
        int[] table = blockTables[version - 1][level];
        int eccCount = table[0];
        int blockCount = 0;
        int dataTotal = 0;
        // For example version 5 at Q, {18, 2, 15, 2, 16}, gives 4 blocks, 62 data codewords and 18
        // check codewords per block.
        for (int i = 1; i < table.length; i += 2) {
            blockCount += table[i];
            dataTotal += table[i] * table[i + 1];
        }
        // Blocks are listed in table order, shorter first, so the last entry is the longest
        // length.
        int[] dataCounts = new int[blockCount];
        int b = 0;
        for (int i = 1; i < table.length; i += 2)
            for (int k = 0; k < table[i]; k++)
                dataCounts[b++] = table[i + 1];
        int maxData = dataCounts[blockCount - 1];
        char[] data = new char[dataTotal * 8];
        char[] dataBlock = new char[maxData * 8];
        char[] eccBlock = new char[eccCount * 8];
        ReedSolomonDecoder reedSolomon = new ReedSolomonDecoder(0x02, 0x11D);
        int offset = 0;
        for (b = 0; b < blockCount; b++) {
            //! data codeword i of block b stands at i*blockCount+b, less the shorter blocks past their end
            for (int i = 0; i < dataCounts[b]; i++) {
                // Example, version 5 at Q: block 2 codeword 15 is at 15*4+2 = 62, less 4-2 = 2, so
                // 60, just after the 60 codewords shared by all four blocks; with equal blocks
                // countLonger equals blockCount and nothing shifts.
                int pos = i * blockCount + b;
                if (i == maxData - 1)
                    pos -= blockCount - countLonger(dataCounts, maxData);
                System.arraycopy(bits, pos * 8, dataBlock, i * 8, 8);
            }
            // The check codewords follow all the data codewords, interleaved the same way.
            for (int i = 0; i < eccCount; i++)
                System.arraycopy(bits, (dataTotal + i * blockCount + b) * 8, eccBlock, i * 8, 8);
            reedSolomon.setup(0x01, dataCounts[b], eccCount);
            // A block that cannot be corrected fails the whole decode.
            if (reedSolomon.correct(dataBlock, 0, eccBlock, 0, 0) < 0)
                return false;
            System.arraycopy(dataBlock, 0, data, offset * 8, dataCounts[b] * 8);
            offset += dataCounts[b];
        }
        // The check codewords are dropped: from here bits holds only the data, block after block.
        bits = data;
        bitCursor = 0;
        bitLimit = dataTotal * 8;
        return true;
    }

    /**
     * Number of blocks whose length equals maxData.
     */
    static int countLonger(int[] dataCounts, int maxData) {
        int k = 0;
        for (int i = 0; i < dataCounts.length; i++)
            if (dataCounts[i] == maxData)
                k++;
        return k;
    }

    /**
     * Most significant bit first; the & 1 reads an unsure 2 as 0. No bound check here, so callers
     * test bitLimit first.
     */
    int readBits(int count) {
        int v = 0;
        for (int i = 0; i < count; i++)
            v = v << 1 | bits[bitCursor++] & 1;
        return v;
    }

    //! Numeric, alphanumeric and byte segments up to the terminator
    boolean decodeSegments() {
        // Fewer than 4 bits left ends the segments as a terminator would.
        while (bitLimit - bitCursor >= 4) {
            int mode = readBits(4);
            if (mode == 0)
                break;
            // Count widths for numeric, alphanumeric and byte mode; any other mode fails below.
            int countBits = mode == 1 ? 10 : mode == 2 ? 9 : 8;
            if (bitLimit - bitCursor < countBits)
                return false;
            // Three digits per 10 bits, with 7 bits for a last pair and 4 for a single digit; 7 in
            // a group of three gives "007".
            if (mode == 1) {
                int count = readBits(10);
                while (count >= 3) {
                    if (bitLimit - bitCursor < 10)
                        return false;
                    int v = readBits(10);
                    if (v > 999)
                        return false;
                    result.append((char) ('0' + v / 100)).append((char) ('0' + v / 10 % 10)).append((char) ('0' + v % 10));
                    count -= 3;
                }
                if (count > 0) {
                    int width = count == 2 ? 7 : 4;
                    if (bitLimit - bitCursor < width)
                        return false;
                    int v = readBits(width);
                    if (count == 2) {
                        if (v > 99)
                            return false;
                        result.append((char) ('0' + v / 10));
                    } else if (v > 9)
                        return false;
                    result.append((char) ('0' + v % 10));
                }
            } else if (mode == 2) {
                // Pairs are 45*first+second in 11 bits; for example 461 gives 10 and 11, "AB".
                int count = readBits(9);
                while (count >= 2) {
                    if (bitLimit - bitCursor < 11)
                        return false;
                    int v = readBits(11);
                    if (v >= 45 * 45)
                        return false;
                    result.append(alphanumeric.charAt(v / 45)).append(alphanumeric.charAt(v % 45));
                    count -= 2;
                }
                if (count == 1) {
                    if (bitLimit - bitCursor < 6)
                        return false;
                    int v = readBits(6);
                    if (v >= 45)
                        return false;
                    result.append(alphanumeric.charAt(v));
                }
            } else if (mode == 4) {
                // Each byte becomes one char of the same code, 0 to 255, with no character-set
                // decoding.
                int count = readBits(8);
                if (bitLimit - bitCursor < count * 8)
                    return false;
                for (int i = 0; i < count; i++)
                    result.append((char) readBits(8));
            } else
                return false;
        }
        // A symbol that gives no text counts as a failure.
        return result.length() > 0;
    }
}
