/**
 * Decodes a Data Matrix ECC200 symbol given as a grid of module values. decode finds the symbol
 * size in symbolLayouts and copies the data regions, without their borders, into modules.
 * readModules then follows the diagonal placement pattern to collect bits into codewords, and
 * correctErrors repairs each interleaved Reed-Solomon block through ReedSolomonDecoder.
 * decodeBitStream interprets the data codewords and hands runs to the C40/Text, X12, EDIFACT,
 * Base256, upper-shift and ECI helpers. All stages share instance fields, every helper writes
 * through appendChar or appendValue into result, and getResult returns that text after decode.
 */
public class DataMatrixDecoder {
    /**
     * regionWidth and regionHeight first hold the full symbol size and then the data area after
     * each region loses its two border rows or columns; symbolIndex is the shared row in
     * symbolLayouts and blockLayouts, and stays -1 until decode finds a match.
     */
    int regionWidth, regionHeight, symbolIndex;
    /**
     * Data-area modules indexed [row][col]; the low two bits come from the input, and bit 0x04
     * marks a module already consumed by the placement walk.
     */
    char[][] modules;
    /**
     * Holds one char per bit, eight in a row per codeword; the first of each eight is the most
     * significant bit when decodeBitStream rebuilds a byte.
     */
    char[] codewords;
    /**
     * codewordCount holds data codewords per block during correction and the total over all blocks
     * during bit-stream decoding; decodedCount counts characters appended through appendChar and
     * appendValue; valid is 1 after correction succeeds and 0 when a block cannot be corrected.
     */
    int codewordCount, decodedCount, segmentCount, valid;
    StringBuffer result = new StringBuffer();
    /**
     * Last ECI number parsed by decodeEci, printed as six digits.
     */
    int eciValue;
    int eciSeen;
    int bitCursor;
    /**
     * Set to 1 by appendHeader so that appendTrailer closes the macro envelope at the end.
     */
    int trailerPending;
    /**
     * Bit 0x10 records an FNC1 at the first data position, 0x20 an FNC1 at the second, and 0x80
     * that the ECI restart in decodeBitStream has already happened.
     */
    int flagBits;
    /**
     * Set by readStructuredAppend to the high nibble of the first parameter codeword plus one,
     * giving 1 to 16; when it is 1, the FNC1 position test in decodeBitStream counts from after
     * the four structured-append codewords.
     */
    int fnc1Mode;
    /**
     * Set by readStructuredAppend to 17 minus the low nibble of the first parameter codeword.
     */
    int rowCount;
    /**
     * Built by readStructuredAppend from the second and third parameter codewords as (second - 1)
     * * 254 + third, with each codeword limited to 1..254.
     */
    int structuredAppendIndex;

    /**
     * Each row is {rows, columns, regions across, regions down} for one supported size; square
     * sizes come first and rectangular ones last, and decode matches height against the first
     * entry and width against the second.
     */
    final static int[][] symbolLayouts = {
            { 10, 10, 1, 1 }, { 12, 12, 1, 1 }, { 14, 14, 1, 1 }, { 16, 16, 1, 1 },
            { 18, 18, 1, 1 }, { 20, 20, 1, 1 }, { 22, 22, 1, 1 }, { 24, 24, 1, 1 },
            { 26, 26, 1, 1 }, { 32, 32, 2, 2 }, { 36, 36, 2, 2 }, { 40, 40, 2, 2 },
            { 44, 44, 2, 2 }, { 48, 48, 2, 2 }, { 52, 52, 2, 2 }, { 64, 64, 4, 4 },
            { 72, 72, 4, 4 }, { 80, 80, 4, 4 }, { 88, 88, 4, 4 }, { 96, 96, 4, 4 },
            { 104, 104, 4, 4 }, { 120, 120, 6, 6 }, { 132, 132, 6, 6 }, { 144, 144, 6, 6 },
            { 8, 18, 1, 1 }, { 8, 32, 2, 1 }, { 12, 26, 1, 1 }, { 12, 36, 2, 1 },
            { 16, 36, 2, 1 }, { 16, 48, 2, 1 }
    };

    /**
     * Each row, at the same index as in symbolLayouts, is {data codewords per block, correction
     * codewords per block, interleaved block count}; for example, 32x32 has one block of 62 data
     * and 36 correction codewords.
     */
    final static int[][] blockLayouts = {
            { 3, 5, 1 }, { 5, 7, 1 }, { 8, 10, 1 }, { 12, 12, 1 },
            { 18, 14, 1 }, { 22, 18, 1 }, { 30, 20, 1 }, { 36, 24, 1 },
            { 44, 28, 1 }, { 62, 36, 1 }, { 86, 42, 1 }, { 114, 48, 1 },
            { 144, 56, 1 }, { 174, 68, 1 }, { 102, 42, 2 }, { 140, 56, 2 },
            { 92, 36, 4 }, { 114, 48, 4 }, { 144, 56, 4 }, { 174, 68, 4 },
            { 136, 56, 6 }, { 175, 68, 6 }, { 163, 62, 8 }, { 156, 62, 10 },
            { 5, 7, 1 }, { 10, 11, 1 }, { 16, 14, 1 }, { 22, 18, 1 },
            { 32, 24, 1 }, { 49, 28, 1 }
    };

    /**
     * Takes the full symbol size and its modules as rawCodewords[row][col]. Returns 0 on success,
     * 8 for an unsupported size, 16 when error correction fails, 2 for a reader-programming
     * symbol, and 4 for a malformed or empty stream.
     */
    public int decode(int width, int height, char[][] rawCodewords) {
        // Shared flag from ReedSolomonDecoder; when it is true, most loops in this class stop
        // after their first pass and most branches fall through to the next test, so the traces in
        // these comments assume it is false.
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        result.setLength(0);
        // Anything larger than the biggest table entry is rejected before any state changes except
        // the cleared result.
        if (width > 144 || height > 144)
            return 8;
        segmentCount = 0;
        flagBits = 0;
        fnc1Mode = 0;
        rowCount = 0;
        regionWidth = width;
        regionHeight = height;
        trailerPending = 0;
        eciSeen = 0;
        bitCursor = 0;
        symbolIndex = -1;
        // Linear search over all 30 layouts; a size not in the table leaves symbolIndex at -1, and
        // the next test returns 8.
        for (int i = 0; i < 30; i++) {
            if (height == symbolLayouts[i][0] && width == symbolLayouts[i][1]) {
                symbolIndex = i;
                if (!skipSwap)
                    break;
            }
            if (skipSwap)
                break;
        }
        if (symbolIndex < 0 || symbolIndex >= 30)
            return 8;
        codewordCount = blockLayouts[symbolIndex][0];
        // Each region contributes two border modules per axis, so a 32x32 symbol with 2x2 regions
        // leaves a 28x28 data area.
        regionWidth = width - symbolLayouts[symbolIndex][2] * 2;
        regionHeight = height - symbolLayouts[symbolIndex][3] * 2;
        modules = new char[regionHeight][regionWidth];
        // m2 and m3 are the data rows and columns inside one region, 14 each in the 32x32 case.
        int m2 = regionHeight / symbolLayouts[symbolIndex][3];
        int m3 = regionWidth / symbolLayouts[symbolIndex][2];
        // copy the data regions without their finder and timing borders
        for (int r = 0; r < m2; r++) {
            for (int j = 0; j < symbolLayouts[symbolIndex][3]; j++) {
                for (int i = 0; i < m3; i++) {
                    for (int s = 0; s < symbolLayouts[symbolIndex][2]; s++) {
                        // Raw row r + j*m2 + 1 + 2*j skips the top border of region j and both
                        // borders of every region above it; for 32x32, region row j = 1 and r = 0
                        // read raw row 17, since raw rows 0, 15, 16 and 31 are borders. Columns
                        // are mapped the same way, and & 3 keeps only the two low bits of each
                        // input value.
                        modules[r + j * m2][i + s * m3] = (char) (rawCodewords[r + j * m2 + 1 + 2 * j][i + s * m3
                                + 1 + 2 * s] & 3);
                        if (skipSwap)
                            break;
                    }
                    if (skipSwap)
                        break;
                }
                if (skipSwap)
                    break;
            }
            if (skipSwap)
                break;
        }
        // One slot per data-area module, enough for every placed bit.
        codewords = new char[regionWidth * regionHeight];
        // Placement must run before correction, which reads codewords in interleaved order, and
        // correction must run before decodeBitStream, which trusts the corrected data.
        readModules();
        correctErrors();
        // correctErrors reports failure through valid rather than through its return value.
        if (valid == 0)
            return 16;
        int status = decodeBitStream();
        if (status != 0)
            return status;
        // This status depends on decodedCount, which only appendChar and appendValue raise and
        // only the ECI restart clears.
        if (decodedCount == 0)
            return 4;
        // Closes a macro header opened by codeword 236 or 237, and does nothing otherwise.
        appendTrailer();
        return 0;
    }

    /**
     * Returns the text built by decode, or an empty string when nothing was appended.
     */
    String getResult() {
        if (result.length() == 0)
            return "";
        return result.toString();
    }

    /**
     * Reads bit bitPos of codeword codewordIdx from one module, wrapping coordinates that
     * placement shapes push past the top or left edge. A negative row moves to the bottom and
     * shifts the column by 4 - (h + 4) % 8, so with h = 10, row -1 becomes 9 and the column moves
     * by -2; a negative column wraps to the right in the same way. The module is then marked with
     * 0x04 so that readModules does not start another shape there.
     */
    void placeModule(int r, int c, int codewordIdx, int bitPos) {
        int w = regionWidth;
        int h = regionHeight;
        if (r < 0) {
            r += h;
            c += 4 - (h + 4) % 8;
        }
        if (c < 0) {
            c += w;
            r += 4 - (w + 4) % 8;
        }
        codewords[8 * codewordIdx + bitPos] = modules[r][c];
        modules[r][c] |= 0x04;
    }

    /**
     * Reads the standard eight-module shape whose lower-right module is (r, c): two modules in row
     * r-2 and three each in rows r-1 and r. Bit 0, the most significant, is at (r-2, c-2) and bit
     * 7 at (r, c).
     */
    void placeStandardBlock(int r, int c, int cwIdx) {
        placeModule(r - 2, c - 2, cwIdx, 0);
        placeModule(r - 2, c - 1, cwIdx, 1);
        placeModule(r - 1, c - 2, cwIdx, 2);
        placeModule(r - 1, c - 1, cwIdx, 3);
        placeModule(r - 1, c, cwIdx, 4);
        placeModule(r, c - 2, cwIdx, 5);
        placeModule(r, c - 1, cwIdx, 6);
        placeModule(r, c, cwIdx, 7);
    }

    /**
     * Corner shape that readModules uses when a sweep starts at row h, column 0: three modules
     * along the bottom-left row and five at the top-right.
     */
    void placeCornerA(int cwIdx) {
        int w = regionWidth;
        int h = regionHeight;
        placeModule(h - 1, 0, cwIdx, 0);
        placeModule(h - 1, 1, cwIdx, 1);
        placeModule(h - 1, 2, cwIdx, 2);
        placeModule(0, w - 2, cwIdx, 3);
        placeModule(0, w - 1, cwIdx, 4);
        placeModule(1, w - 1, cwIdx, 5);
        placeModule(2, w - 1, cwIdx, 6);
        placeModule(3, w - 1, cwIdx, 7);
    }

    /**
     * Corner shape that readModules uses for widths not divisible by 4: three modules up the left
     * edge and five along the top-right.
     */
    void placeCornerB(int cwIdx) {
        int w = regionWidth;
        int h = regionHeight;
        placeModule(h - 3, 0, cwIdx, 0);
        placeModule(h - 2, 0, cwIdx, 1);
        placeModule(h - 1, 0, cwIdx, 2);
        placeModule(0, w - 4, cwIdx, 3);
        placeModule(0, w - 3, cwIdx, 4);
        placeModule(0, w - 2, cwIdx, 5);
        placeModule(0, w - 1, cwIdx, 6);
        placeModule(1, w - 1, cwIdx, 7);
    }

    /**
     * Corner shape for widths with remainder 4 modulo 8: three modules up the left edge, two at
     * the top-right, and three down the right edge.
     */
    void placeCornerC(int cwIdx) {
        int w = regionWidth;
        int h = regionHeight;
        placeModule(h - 3, 0, cwIdx, 0);
        placeModule(h - 2, 0, cwIdx, 1);
        placeModule(h - 1, 0, cwIdx, 2);
        placeModule(0, w - 2, cwIdx, 3);
        placeModule(0, w - 1, cwIdx, 4);
        placeModule(1, w - 1, cwIdx, 5);
        placeModule(2, w - 1, cwIdx, 6);
        placeModule(3, w - 1, cwIdx, 7);
    }

    /**
     * Corner shape for widths divisible by 8, read when the walk reaches row h + 4, column 2: the
     * two bottom corners plus a 2x3 block at the top-right.
     */
    void placeCornerD(int cwIdx) {
        int w = regionWidth;
        int h = regionHeight;
        placeModule(h - 1, 0, cwIdx, 0);
        placeModule(h - 1, w - 1, cwIdx, 1);
        placeModule(0, w - 3, cwIdx, 2);
        placeModule(0, w - 2, cwIdx, 3);
        placeModule(0, w - 1, cwIdx, 4);
        placeModule(1, w - 3, cwIdx, 5);
        placeModule(1, w - 2, cwIdx, 6);
        placeModule(1, w - 1, cwIdx, 7);
    }

    /**
     * Walks the data area diagonally from row 4, column 0, alternating an up-right sweep and a
     * down-left sweep, and gives each unvisited anchor inside the area the next codeword index, so
     * codeword k ends up in codewords[8k .. 8k+7]. Corner shapes are inserted when a sweep starts
     * at one of the positions tested below. The walk ends once both row and column have run past
     * the area.
     */
    void readModules() {
        int cwIdx = 0;
        int w = regionWidth;
        int h = regionHeight;
        int row = 4;
        int col = 0;
        do {
            // The corner tests come before the sweep that starts at the same position, so a corner
            // codeword takes the index just before that sweep's first block.
            if (row == h && col == 0) {
                placeCornerA(cwIdx++);
            }
            if (row == h - 2 && col == 0 && w % 4 != 0) {
                placeCornerB(cwIdx++);
            }
            if (row == h - 2 && col == 0 && w % 8 == 4) {
                placeCornerC(cwIdx++);
            }
            if (row == h + 4 && col == 2 && w % 8 == 0) {
                placeCornerD(cwIdx++);
            }
            do {
                // Anchors outside the area, or already marked 0x04 by an earlier shape, are passed
                // over without taking a codeword index.
                if (row < h && col >= 0 && (modules[row][col] & 0x04) != 0x04) {
                    placeStandardBlock(row, col, cwIdx++);
                }
                row -= 2;
                col += 2;
            } while (row >= 0 && col < w);
            // Steps from one past the last up-right position to the start of the down-left sweep.
            row += 1;
            col += 3;
            do {
                if (row >= 0 && col < w && (modules[row][col] & 0x04) != 0x04) {
                    placeStandardBlock(row, col, cwIdx++);
                }
                row += 2;
                col -= 2;
            } while (row < h && col >= 0);
            // The same step, this time to the start of the next up-right sweep.
            row += 3;
            col += 1;
        } while (row < h || col < w);
    }

    /**
     * Runs Reed-Solomon correction on each interleaved block and writes the corrected data
     * codewords back in place; the outcome is reported through valid, and the method returns 0
     * either way.
     */
    int correctErrors() {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        ReedSolomonDecoder reedSolomon = new ReedSolomonDecoder(0x02);
        valid = 1;
        // The buffers hold one char per bit and are sized for the largest block of this symbol.
        char[] dataBlock = new char[blockLayouts[symbolIndex][0] * 8];
        char[] eccBlock = new char[blockLayouts[symbolIndex][1] * 8];
        int vertical = blockLayouts[symbolIndex][2];
        int m0 = blockLayouts[symbolIndex][0];
        int m1 = blockLayouts[symbolIndex][1];
        int b = 0;
        while (b < vertical) {
            int col = 0;
            while (col < blockLayouts[symbolIndex][1]) {
                for (int i = 0; i < 8; i++) {
                    // Correction codewords follow all data codewords, and codeword col of block b
                    // sits at interleaved position col * vertical + b. The base bit offset is the
                    // total data count times 8, less 16 bits when there are 10 blocks, because the
                    // last two of those blocks hold one codeword fewer; for 144x144, 156 * 8 * 10
                    // - 16 = 12464 bits, which is 1558 codewords.
                    eccBlock[col * 8 + i] = codewords[codewordCount * 8 * vertical - vertical / 10 * 16
                            + (col * vertical + b) * 8 + i];
                    if (skipSwap)
                        break;
                }
                col++;
                if (skipSwap)
                    break;
            }
            col = 0;
            // m0 - b / 8 shortens only blocks 8 and 9, so a 10-block symbol uses 156 data
            // codewords in blocks 0..7 and 155 in the last two; with 8 or fewer blocks, b / 8 is
            // 0.
            while (col < m0 - b / 8) {
                for (int i = 0; i < 8; i++) {
                    dataBlock[col * 8 + i] = codewords[(col * vertical + b) * 8 + i];
                    if (skipSwap)
                        break;
                }
                col++;
                if (skipSwap)
                    break;
            }
            reedSolomon.setup(0x02, m0 - b / 8, m1);
            // correct returns -1 for an uncorrectable block; any other value lets the repaired
            // data replace the stored bits.
            int status = reedSolomon.correct(dataBlock, 0, eccBlock, 0, 0);
            if (status != -1) {
                col = 0;
                while (col < m0 - b / 8) {
                    for (int j = 0; j < 8; j++) {
                        codewords[(col * vertical + b) * 8 + j] = dataBlock[col * 8 + j];
                        if (skipSwap)
                            break;
                    }
                    col++;
                    if (skipSwap)
                        break;
                }
            }
            // One failed block fails the whole symbol, so the later blocks are not tried.
            if (status == -1) {
                valid = 0;
                return 0;
            }
            b++;
            if (skipSwap)
                break;
        }
        return 0;
    }

    /**
     * Both append helpers raise decodedCount, which decode checks after the stream has been read.
     */
    void appendChar(char c) {
        decodedCount++;
        result.append(c);
    }

    void appendValue(int v) {
        decodedCount++;
        result.append((char) v);
    }

    /**
     * Reads data codewords one byte at a time in ASCII mode and dispatches on the byte value.
     * Latch codewords call a mode helper that returns the index of the last codeword it consumed,
     * and the shared idx += 1 then moves past it. A helper result below 0 becomes status 4.
     */
    int decodeBitStream() {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        // Total data codewords over all blocks; the correction codewords after them are never read
        // here.
        codewordCount = blockLayouts[symbolIndex][0] * blockLayouts[symbolIndex][2];
        int idx = 0;
        while (idx < codewordCount) {
            int value = 0;
            for (int i = 0; i < 8; i++) {
                value += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            // ASCII values 1..128 stand for characters 0..127.
            if (value > 0 && value < 129) {
                appendChar((char) (value - 1));
            }
            // 129 is padding, which ends the data.
            if (value == 129)
                return 0;
            indexCheck: {
                dispatch: {
                    // Values 130..229 carry two digits: 175 gives 45, so '4' and '5' are appended.
                    if (value > 129 && value < 230) {
                        appendChar((char) (0x30 + (value - 130) / 10));
                        appendChar((char) (0x30 + (value - 130) % 10));
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 230) {
                        // 230 latches to the set that maps basic values to uppercase letters, and
                        // 239 to the set that maps them to lowercase; both share decodeC40OrText.
                        idx = decodeC40OrText(idx + 1, 1);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 231) {
                        idx = decodeBase256(idx + 1);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 232) {
                        // FNC1 (232) at data position 0 or 1 only sets a flag bit; anywhere else
                        // it is output as the group separator 0x1D. After a structured-append
                        // header in the first symbol of a sequence, positions count from codeword
                        // 4.
                        int pos;
                        if (fnc1Mode == 1) {
                            pos = idx - 4;
                            if (skipSwap)
                                pos = idx;
                        } else {
                            pos = idx;
                        }
                        if (pos == 0) {
                            flagBits = flagBits | 0x10;
                            if (!skipSwap)
                                break dispatch;
                        }
                        if (pos == 1) {
                            flagBits = flagBits | 0x20;
                            if (!skipSwap)
                                break dispatch;
                        }
                        appendValue(0x1D);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 233) {
                        // Structured append must be the first codeword; the helper returns 3, so
                        // idx lands on codeword 4, after the three parameter codewords.
                        idx = readStructuredAppend(idx);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 234) {
                        // Reader programming (234) is accepted only as the first codeword and ends
                        // decoding with status 2; anywhere else, idx = -1 forces status 4.
                        if (idx == 0)
                            return 0x02;
                        idx = -1;
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 235) {
                        // 235 shifts the next codeword into the upper half of the byte range.
                        idx = decodeUpperShift(idx + 1);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 236 || value == 237) {
                        // 236 and 237 add a macro header only at the start; anywhere else they
                        // make the stream invalid.
                        if (idx == 0) {
                            appendHeader(value);
                            if (!skipSwap)
                                break dispatch;
                        }
                        idx = -1;
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 238) {
                        idx = decodeX12(idx + 1);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 239) {
                        idx = decodeC40OrText(idx + 1, 0);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 240) {
                        idx = decodeEdifact(idx + 1);
                        if (!skipSwap)
                            break dispatch;
                    }
                    if (value == 241) {
                        // first occurrence: drop the output and decode again from the start
                        if ((flagBits & 0x80) == 0) {
                            idx = -1;
                            decodedCount = 0;
                            result.setLength(0);
                            // Assigning rather than OR-ing also clears 0x10 and 0x20; the second
                            // pass sets them again as it rereads the same codewords.
                            flagBits = 0x80;
                            // Leaving through indexCheck skips the idx < 0 test, so idx = -1
                            // becomes 0 and decoding restarts at the first codeword.
                            if (!skipSwap)
                                break indexCheck;
                        }
                        // On the second pass, the ECI codewords are parsed and printed.
                        idx = decodeEci(idx + 1);
                    }
                }
                if (idx < 0)
                    return 4;
            }
            // Byte 0 and bytes 242 and above match no branch and are skipped.
            idx += 1;
            if (skipSwap)
                return 0;
        }
        return 0;
    }

    /**
     * Decodes C40 (compaction 1) or Text (compaction 0) as pairs of codewords, each pair carrying
     * three values, until the unlatch codeword 254 or the end of the data. Returns the index of
     * the last codeword consumed, or -1 for a value outside its shift set.
     */
    int decodeC40OrText(int idx, int compaction) {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        int[] triplet = new int[3];
        int charCount = 0;
        int shiftSet = 0;
        int upperBase, lowerBase;
        // upperBase maps basic values 14..39 to letters (14 + 0x33 = 'A' for C40, 14 + 0x53 = 'a'
        // for Text), and lowerBase maps shift-3 values 1..26 to the opposite case.
        if (compaction == 1) {
            upperBase = 0x33;
            lowerBase = 0x60;
            if (skipSwap) {
                upperBase = 0x53;
                lowerBase = 0x40;
            }
        } else {
            upperBase = 0x53;
            lowerBase = 0x40;
        }
        // shiftPending is -1 for the basic set, or 0, 1 or 2 after values 0, 1 and 2 select shift
        // sets 1, 2 and 3 for the next value only; shiftSet holds 0x80 after an upper shift until
        // the next character is written.
        int shiftPending = -1;
        while (idx < codewordCount) {
            int firstCw = 0;
            for (int i = 0; i < 8; i++) {
                firstCw += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            // 254 unlatches; returning its index lets the caller's idx += 1 resume ASCII right
            // after it.
            if (firstCw == 254)
                return idx;
            // A single trailing codeword cannot hold a pair, so the index before it is returned
            // and the caller reads it in ASCII mode.
            if (idx > codewordCount - 2)
                return idx - 1;
            idx += 1;
            int packed = firstCw << 8;
            for (int i = 0; i < 8; i++) {
                packed += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            // The pair holds value1 * 1600 + value2 * 40 + value3 + 1; codewords 89 and 233 give
            // 23017, so 23016 splits into 14, 15 and 16, which C40 turns into "ABC".
            packed -= 1;
            triplet[0] = packed / 1600;
            triplet[1] = (packed - 1600 * triplet[0]) / 40;
            triplet[2] = packed % 40;
            int i = 0;
            while (i < 3) {
                next: {
                    switch (shiftPending) {
                    case -1:
                        if (triplet[i] < 3) {
                            shiftPending = triplet[i];
                            if (!skipSwap)
                                break next;
                        }
                        if (triplet[i] == 3) {
                            // Value 3 is a space.
                            appendValue(32 + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        if (triplet[i] > 13) {
                            appendValue(triplet[i] + upperBase + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        // Values 4..13 are the digits: 4 + 44 = '0'.
                        appendValue(triplet[i] + 44 + shiftSet);
                        charCount++;
                        shiftSet = 0;
                        if (skipSwap)
                            break;
                        break next;
                    // Shift 1 leaves the switch and uses the control-character code after it.
                    case 0:
                        break;
                    case 1:
                        shiftPending = -1;
                        // Shift-2 punctuation: 0..14 map to '!'..'/', 15..21 to ':'..'@', and
                        // 22..26 to '['..'_'.
                        if (triplet[i] < 15) {
                            appendValue(triplet[i] + 33 + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        if (triplet[i] < 22) {
                            appendValue(triplet[i] + 43 + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        if (triplet[i] < 27) {
                            appendValue(triplet[i] + 69 + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        // 27 is FNC1, output as 0x1D; 30 is the upper shift; other values such as
                        // 28 and 29 are rejected.
                        if (triplet[i] == 27) {
                            appendValue(0x1D);
                            charCount++;
                            if (!skipSwap)
                                break next;
                        }
                        if (triplet[i] == 30) {
                            shiftSet = 0x80;
                            if (!skipSwap)
                                break next;
                        }
                        return -1;
                    case 2:
                        shiftPending = -1;
                        // Shift 3: value 0 is '`', 1..26 are letters, and 27..31 map to '{'
                        // through code 127.
                        if (triplet[i] == 0) {
                            appendValue(96 + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        if (triplet[i] < 27) {
                            appendValue(triplet[i] + lowerBase + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        if (triplet[i] < 32) {
                            appendValue(triplet[i] + 96 + shiftSet);
                            charCount++;
                            shiftSet = 0;
                            if (!skipSwap)
                                break next;
                        }
                        return -1;
                    default:
                        break next;
                    }
                    // shift set 0: control characters
                    shiftPending = -1;
                    // Shift 1 allows only values 0..31, which are output as control codes.
                    if (triplet[i] >= 32)
                        return -1;
                    appendValue(triplet[i] + shiftSet);
                    charCount++;
                    shiftSet = 0;
                    if (skipSwap)
                        return -1;
                }
                i += 1;
                if (skipSwap)
                    break;
            }
            idx += 1;
            if (skipSwap)
                break;
        }
        return idx;
    }

    /**
     * Reads the three parameter codewords after a 233 at index 0 straight from fixed bit positions
     * 8..31, so it works only at the start of the stream; second and third parameters of 1 and 1
     * give structuredAppendIndex 1. Returns 3, the index of the last parameter codeword, or -1
     * when a codeword is out of range or the 233 is not first.
     */
    int readStructuredAppend(int idx) {
        if (idx != 0)
            return -1;
        fnc1Mode = (codewords[8] << 3) + (codewords[9] << 2) + (codewords[10] << 1) + codewords[11] + 1;
        rowCount = 17 - ((codewords[12] << 3) + (codewords[13] << 2) + (codewords[14] << 1) + codewords[15]);
        int value = (codewords[16] << 7) + (codewords[17] << 6) + (codewords[18] << 5) + (codewords[19] << 4)
                + (codewords[20] << 3) + (codewords[21] << 2) + (codewords[22] << 1) + codewords[23];
        if (value < 1 || value > 254)
            return -1;
        structuredAppendIndex = (value - 1) * 254;
        value = (codewords[24] << 7) + (codewords[25] << 6) + (codewords[26] << 5) + (codewords[27] << 4)
                + (codewords[28] << 3) + (codewords[29] << 2) + (codewords[30] << 1) + codewords[31];
        if (value < 1 || value > 254)
            return -1;
        structuredAppendIndex = structuredAppendIndex + value;
        return 0x03;
    }

    /**
     * Undoes the Base256 randomizing for the codeword at 1-based position i: 149 * i % 255 + 1 is
     * subtracted modulo 256, so at position 1 the subtracted value is 150 and 155 becomes 5.
     */
    char unrandomizeCodeword(int c, int i) {
        int prn = 149 * i % 255 + 1;
        int value = c - prn;
        if (value < 0)
            return (char) (value + 256);
        return (char) value;
    }

    /**
     * Decodes a Base256 field whose length codeword is at idx. Each codeword is unrandomized with
     * its 1-based position, which is why idx is advanced before each call. Returns the index of
     * the last data byte.
     */
    int decodeBase256(int idx) {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        int encodedLen = 0;
        for (int i = 0; i < 8; i++) {
            encodedLen += codewords[idx * 8 + i] << 7 - i;
            if (skipSwap)
                break;
        }
        idx += 1;
        int dataLen = unrandomizeCodeword(encodedLen, idx);
        // length 0: the data runs to the end of the symbol
        if (dataLen == 0)
            dataLen = codewordCount - idx;
        // Lengths above 249 use a second length codeword: a first value of 250 and a second of 10
        // give (250 - 249) * 250 + 10 = 260.
        if (dataLen > 249) {
            encodedLen = 0;
            for (int i = 0; i < 8; i++) {
                encodedLen += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            idx += 1;
            dataLen = (dataLen - 249) * 250 + unrandomizeCodeword(encodedLen, idx);
        }
        // Lengths over 1555, or lengths that run past the end of the data, make the stream
        // invalid.
        if (dataLen > 1555)
            return -1;
        if (idx + dataLen > codewordCount)
            return -1;
        int i = idx;
        while (i < idx + dataLen) {
            int raw = 0;
            for (int k = 0; k < 8; k++) {
                raw += codewords[i * 8 + k] << 7 - k;
                if (skipSwap)
                    break;
            }
            appendChar(unrandomizeCodeword(raw, i + 1));
            i += 1;
            if (skipSwap)
                break;
        }
        return i - 1;
    }

    /**
     * Upper shift: codeword v in 1..128 becomes v + 127, giving 128..255, and larger values fail.
     * Returns idx, the index of the shifted codeword.
     */
    int decodeUpperShift(int idx) {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        int value = 0;
        for (int i = 0; i < 8; i++) {
            value += codewords[idx * 8 + i] << 7 - i;
            if (skipSwap)
                break;
        }
        if (value > 0x80)
            return -1;
        appendValue(value + 0x7F);
        return idx;
    }

    /**
     * Uses the same three-values-per-pair packing and unlatch rules as decodeC40OrText but has no
     * shift states: 0, 1, 2 and 3 are carriage return, '*', '>' and space, 4..13 are digits, and
     * 14 and above are uppercase letters (14 + 51 = 'A').
     */
    int decodeX12(int idx) {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        int[] triplet = new int[3];
        while (idx < codewordCount) {
            int firstCw = 0;
            for (int i = 0; i < 8; i++) {
                firstCw += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            if (firstCw == 254)
                return idx;
            if (idx > codewordCount - 2)
                return idx - 1;
            idx += 1;
            int packed = firstCw << 8;
            for (int i = 0; i < 8; i++) {
                packed += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            packed = packed - 1;
            triplet[0] = packed / 1600;
            triplet[1] = (packed - 1600 * triplet[0]) / 40;
            triplet[2] = packed % 40;
            int i = 0;
            while (i < 3) {
                next: {
                    if (triplet[i] == 0) {
                        appendValue(13);
                        if (!skipSwap)
                            break next;
                    }
                    if (triplet[i] == 1) {
                        appendValue(42);
                        if (!skipSwap)
                            break next;
                    }
                    if (triplet[i] == 2) {
                        appendValue(62);
                        if (!skipSwap)
                            break next;
                    }
                    if (triplet[i] == 3) {
                        appendValue(32);
                        if (!skipSwap)
                            break next;
                    }
                    if (triplet[i] < 14) {
                        appendValue(triplet[i] + 44);
                        if (skipSwap)
                            appendValue(triplet[i] + 51);
                    } else {
                        appendValue(triplet[i] + 51);
                    }
                }
                i += 1;
                if (skipSwap)
                    break;
            }
            idx += 1;
            if (skipSwap)
                break;
        }
        return idx;
    }

    /**
     * EDIFACT packs four 6-bit values into each three codewords. Returns the index of the codeword
     * holding the last bit of the unlatch value 31, so the caller resumes ASCII right after it.
     */
    int decodeEdifact(int idx) {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        int[] vals = new int[4];
        while (idx < codewordCount) {
            // With fewer than three codewords left, the current codeword is handed back to ASCII
            // mode.
            if (idx > codewordCount - 3)
                return idx - 1;
            vals[0] = 0;
            vals[1] = 0;
            vals[2] = 0;
            vals[3] = 0;
            // four 6-bit values packed into three codewords
            for (int i = 0; i < 6; i++) {
                for (int k = 0; k < 4; k++) {
                    // Bit k*6 + i of the 24-bit group is bit i of value k, most significant first.
                    vals[k] += codewords[idx * 8 + k * 6 + i] << 5 - i;
                    if (skipSwap)
                        break;
                }
                if (skipSwap)
                    break;
            }
            for (int i = 0; i < 4; i++) {
                next: {
                    // Values 0..30 map to 64..94 and values 32..63 are used as they are; 31 falls
                    // through as the unlatch.
                    if (vals[i] < 31) {
                        appendChar((char) (vals[i] + 64));
                        if (!skipSwap)
                            break next;
                    }
                    if (vals[i] > 0x1F) {
                        appendChar((char) vals[i]);
                        if (!skipSwap)
                            break next;
                    }
                    // The bits of value i end in codeword idx + i for i up to 2, and value 3 also
                    // ends in idx + 2, so the rest of that codeword is dropped.
                    if (i == 3)
                        return idx + 2;
                    return idx + i;
                }
                if (skipSwap)
                    break;
            }
            idx += 2;
            idx += 1;
            if (skipSwap)
                break;
        }
        return idx;
    }

    /**
     * Parses an ECI number of one, two or three codewords and appends it as a backslash followed
     * by six digits. Returns the index of the last ECI codeword, since idx ends one past it.
     */
    int decodeEci(int idx) {
        boolean skipSwap = ReedSolomonDecoder.branchFlag;
        eciSeen = 1;
        int lead = 0;
        int v1 = 0;
        int v2 = 0;
        for (int i = 0; i < 8; i++) {
            lead += codewords[idx * 8 + i] << 7 - i;
            if (skipSwap)
                break;
        }
        parsed: {
            // One codeword: a lead of 1..127 gives lead - 1.
            if (lead < 128) {
                eciValue = lead - 1;
                idx += 1;
                if (!skipSwap)
                    break parsed;
            }
            if (lead < 192) {
                idx += 1;
                for (int i = 0; i < 8; i++) {
                    v1 += codewords[idx * 8 + i] << 7 - i;
                    if (skipSwap)
                        break;
                }
                // Two codewords: a lead of 130 and a next codeword of 5 give 2 * 254 + 4 + 127 =
                // 639.
                eciValue = (lead - 128) * 254 + v1 - 1 + 127;
                idx += 1;
                if (!skipSwap)
                    break parsed;
            }
            idx += 1;
            for (int i = 0; i < 8; i++) {
                v1 += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            idx += 1;
            for (int i = 0; i < 8; i++) {
                v2 += codewords[idx * 8 + i] << 7 - i;
                if (skipSwap)
                    break;
            }
            // Three codewords cover values from 16383 upward, with 64516 being 254 * 254.
            eciValue = (lead - 192) * 64516 + (v1 - 1) * 254 + v2 - 1 + 16383;
            idx += 1;
        }
        appendChar('\\');
        // Six fixed digits from 100000 downward, so 26 prints as "000026".
        int sum = eciValue;
        int digits = 100000;
        for (int i = 0; i < 6 && digits > 0; i++) {
            appendChar((char) (sum / digits + 0x30));
            sum -= sum / digits * digits;
            digits /= 10;
            if (skipSwap)
                break;
        }
        return idx - 1;
    }

    /**
     * Writes the macro header "[)>", 0x1E, '0', then '5' for 236 or '6' for 237, then 0x1D, and
     * arms the trailer.
     */
    void appendHeader(int mode) {
        appendChar('[');
        appendChar(')');
        appendChar('>');
        appendValue(0x1E);
        appendChar('0');
        if (mode == 236) {
            appendChar('5');
            if (ReedSolomonDecoder.branchFlag)
                appendChar('6');
        } else
            appendChar('6');
        appendValue(0x1D);
        trailerPending = 1;
    }

    /**
     * The trailer 0x1E 0x04 closes the header.
     */
    void appendTrailer() {
        if (trailerPending == 1) {
            appendValue(0x1E);
            appendValue(0x04);
        }
    }
}
