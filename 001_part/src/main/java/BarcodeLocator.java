// Part of the BarcodeLocator class: the constructor, the symbol size helpers, the decode driver,
// and the estimation of the scan angle and of the module size.
// Members used here and declared with the rest of the class:
//   int estimateThreshold(int[] is)
//   int findCandidates()
//   boolean applyResult(int i)
//   int binarize(char[][] cs, int i)
//   void removeNoise(char[][] cs)
//   int thresholdByMode(char[][] cs, int i)
//   int optimizeGrid(int i)
//   int arrangeCorners()
//   boolean locateFinders()
//   void buildGrid()
//   void initScale()
//   int countHalvings(int i, int i1)
public class BarcodeLocator {

    Region region;
    int decoded;
    int modeCount;
    int[] modes;
    int DECODE_GUN;
    int minVersion;
    int maxVersion;
    int minSizeIndex;
    int maxSizeIndex;
    int scaledWidth;
    int scaledHeight;
    int LINEOFF;
    int LINEHIT;
    int angle;
    BitVector angleRadians;
    BitVector sinAngle;
    BitVector cosAngle;
    BitVector tanAngle;
    int moduleStep;
    int moduleCount;
    TransformCache[] transforms;
    TransformCache[] activeTransforms;
    int[] cornerFlags;
    CurvePoint gridMatrix;
    int retryCount;
    int gridSize;
    int gridOriginX;
    int gridOriginY;
    int[] rowOffsets;
    TransformCache[][] transformSets;
    int[] columnOffsets;
    boolean inverted;
    BitVector[][] cornerXs;
    BitVector[][] cornerYs;
    CurvePoint[][] cellMatrices;
    CurvePoint baseMatrix;
    byte[] workBuffer;
    byte[] maskBuffer;
    byte[] sampleBuffer;
    Point gridDims;
    byte[] imageData;
    Point imageSize;
    int sampleX;
    int sampleY;
    char[][] grid;
    String text;
    int skewShift;
    int rotation;
    int[] rowCounts;
    int sampleStep;
    int[] runLengths;
    int[] runCounts;
    int pointCount;
    int candidateX;
    int candidateY;
    int attempt;
    int savedCandidateCount;
    int[][][] savedCandidates;
    int candidateCount;
    int[][][] candidates;
    int candidateIndex;
    int pass;

    BarcodeLocator() {
        boolean breakFlag = Config.breakLoops;
        initTables();
        region = new Region(this);
        region.left = region.top = region.right = 0;
        region.bottom = region.widthHint = region.spanX = region.spanY = 0;
        region.heightHint = 0;
        transforms = new TransformCache[4];
        for (int i = 0; i < 4; i++) {
            transforms[i] = new TransformCache();
            if (breakFlag) {
                break;
            }
        }
        activeTransforms = new TransformCache[4];
        for (int i = 0; i < 4; i++) {
            activeTransforms[i] = new TransformCache();
            if (breakFlag) {
                break;
            }
        }
        cornerFlags = new int[4];
        scaledWidth = 0;
        scaledHeight = 0;
        LINEOFF = 0;
        LINEHIT = 0;
        retryCount = 0;
        moduleStep = 0;
        angleRadians = new BitVector(BitVector.ZERO);
        sinAngle = new BitVector();
        cosAngle = new BitVector();
        tanAngle = new BitVector();
        baseMatrix = new CurvePoint();
        gridDims = new Point();
        minVersion = 1;
        maxVersion = 6;
        minSizeIndex = 1;
        maxSizeIndex = 12;
        rotation = 0;
        sampleStep = 1;
        skewShift = 0;
        modes = new int[4];
        attempt = 0;
        candidateCount = 0;
        candidateIndex = -1;
        candidates = new int[6][4][2];
        savedCandidates = new int[6][4][2];
    }

    // Side length in modules of a symbol of the given version.
    int widthFor(int count) {
        return 4 * count + 17;
    }

    // Side length in modules for a size index of the second symbol type.
    int heightFor(int count) {
        if (count < 10) {
            return 2 * count + 8;
        }
        if (count < 16) {
            return 4 * count - 8;
        }
        if (count < 22) {
            return 8 * count - 64;
        }
        return 12 * count - 144;
    }

    // Inverse of heightFor.
    int indexFor(int width) {
        if (width < 28) {
            return (width - 8 + 1) / 2;
        }
        if (width < 55) {
            return (width + 8 + 2) / 4;
        }
        if (width < 108) {
            return (width + 64 + 4) / 8;
        }
        return (width + 144 + 6) / 12;
    }

    static void initTables() {
        TransformCache.reset();
        Config.init();
        BitVector.init();
    }

    int encodeImage(BitmapBuffer pixels) {
        boolean breakFlag = Config.breakLoops;
        int[] zero_quaver = new int[2];
        imageSize = new Point();
        new TransformCache();
        TransformCache.resetRow(0, new CurvePoint());
        imageSize.xPos = pixels.width;
        imageSize.yPos = pixels.height;
        imageData = pixels.pixels;
        scaledWidth = imageSize.xPos << 8;
        scaledHeight = imageSize.yPos << 8;

        int crotchet_size = widthFor(maxVersion), minim_size = widthFor(minVersion);
        int smallest = imageSize.xPos < imageSize.yPos ? imageSize.xPos : imageSize.yPos;
        LINEOFF = 2304 * smallest / (10 * crotchet_size);
        LINEHIT = 2304 * smallest / (10 * minim_size);
        byte[] lut = new byte[128];

        for (int i = 0; i < 128; i++) {
            lut[i] = (byte) ((i * i / 127 + i) / 2);
            if (breakFlag) {
                break;
            }
        }
        int zero_index = imageSize.yPos * imageSize.xPos;
        modeCount = 0;
        modes[modeCount++] = 1;
        modes[modeCount++] = 2;

        int nominal_threshold = estimateThreshold(zero_quaver);

        if (nominal_threshold < region.left && nominal_threshold > 8 && zero_quaver[1] - zero_quaver[0] > 40) {
            region.heightHint = -111;
            if (breakFlag) {
                region.heightHint = 0;
            }
        } else {
            region.heightHint = 0;
        }
        region.left = nominal_threshold;
        region.top = zero_quaver[0];
        region.right = zero_quaver[1];

        int retval = tryModes(pixels);
        if (retval != 1) {
            // retry once with the contrast curve applied
            for (int i = 0; i < zero_index; i++) {
                imageData[i] = lut[imageData[i]];
                if (breakFlag) {
                    break;
                }
            }
            return tryModes(pixels);
        }
        return retval;
    }

    int tryModes(BitmapBuffer pixels) {
        boolean breakFlag = Config.breakLoops;
        text = "";
        decoded = 0;
        if (prepare() == -1) {
            return -1;
        }
        int candidate = 0;
        while (decoded == 0 && candidate < modeCount) {
            DECODE_GUN = modes[candidate];
            pass = 1;
            while (pass <= 2) {
                findPass: {
                    switch (pass) {
                        case 1: {
                            // reuse the candidates saved by prepare()
                            for (int vc = 0; vc < savedCandidateCount; vc++) {
                                for (int i = 0; i < 4; i++) {
                                    candidates[vc][i][0] = savedCandidates[vc][i][0];
                                    candidates[vc][i][1] = savedCandidates[vc][i][1];
                                    if (breakFlag) {
                                        break;
                                    }
                                }
                                if (breakFlag) {
                                    break;
                                }
                            }
                            candidateCount = savedCandidateCount;
                            if (breakFlag) {
                                break;
                            }
                            break findPass;
                        }
                        case 2:
                            break;
                        default:
                            break findPass;
                    }
                    switch (DECODE_GUN) {
                        case 0:
                        case 1: {
                            findCandidates();
                            if (breakFlag) {
                                findCandidates();
                            }
                            break;
                        }
                        case 2: {
                            findCandidates();
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (DECODE_GUN == 2) {
                    int crotchet_size = heightFor(maxSizeIndex);
                    int minim_size = heightFor(minSizeIndex);
                    int smallest = imageSize.xPos < imageSize.yPos ? imageSize.xPos : imageSize.yPos;
                    LINEOFF = 2304 * smallest / (10 * crotchet_size);
                    LINEHIT = 2304 * smallest / (10 * minim_size);
                }
                candidateIndex = 0;
                while (candidateIndex < candidateCount) {
                    if (applyResult(candidateIndex) && tryMode(pixels) == 1) {
                        return 1;
                    }
                    candidateIndex++;
                    if (breakFlag) {
                        break;
                    }
                }
                pass++;
                if (breakFlag) {
                    break;
                }
            }
            candidate++;
            if (breakFlag) {
                return 0;
            }
        }
        return 0;
    }

    int prepare() {
        boolean breakFlag = Config.breakLoops;
        estimateAngle();
        initScale();
        if (!computeLimits()) {
            savedCandidateCount = 0;
            return 1;
        }
        pass = 1;
        findCandidates();
        for (int element = 0; element < candidateCount; element++) {
            for (int l = 0; l < 4; l++) {
                savedCandidates[element][l][0] = candidates[element][l][0];
                savedCandidates[element][l][1] = candidates[element][l][1];
                if (breakFlag) {
                    break;
                }
            }
            if (breakFlag) {
                break;
            }
        }
        savedCandidateCount = candidateCount;
        return 1;
    }

    int tryMode(BitmapBuffer pixels) {
        boolean breakFlag = Config.breakLoops;
        switch (DECODE_GUN) {
            case 1:
                if (pointCount < 900) {
                    return 0;
                }
                break;
            case 2:
                if (pointCount < 400) {
                    return 0;
                }
                break;
            default:
                break;
        }
        if (optimizeGrid(DECODE_GUN) != 1) {
            return 0;
        }
        inverted = false;
        copyTransforms: {
            switch (DECODE_GUN) {
                case 1:
                    if (!locateFinders()) {
                        return 0;
                    }
                    if (arrangeCorners() != 1) {
                        return 0;
                    }
                    buildGrid();
                    if (breakFlag) {
                        break;
                    }
                    break copyTransforms;
                case 2:
                    break;
                default:
                    break copyTransforms;
            }
            for (int i = 0; i < 4; i++) {
                activeTransforms[i] = transforms[i];
                if (breakFlag) {
                    break;
                }
            }
        }

        grid = new char[gridSize][gridSize];
        attempt = 0;
        while (attempt < 3) {
            if (binarize(grid, DECODE_GUN) != 1) {
                return 0;
            }
            if (thresholdByMode(grid, DECODE_GUN) == 1) {
                decoded = 1;
                return 1;
            }
            if (binarize(grid, DECODE_GUN) != 1) {
                return 0;
            }
            removeNoise(grid);
            if (thresholdByMode(grid, DECODE_GUN) == 1) {
                decoded = 1;
                return 1;
            }
            attempt++;
            if (breakFlag) {
                break;
            }
        }
        decoded = 1;
        return 0;
    }

    boolean computeLimits() {
        BitVector bv = new BitVector();
        bv.set(computeSkew());
        if (BitVector.greaterOrEqual(BitVector.ZERO, bv)) {
            return false;
        }
        moduleStep = BitVector.toInt(BitVector.multiply(BitVector.SUBPIXELS, BitVector.divide(bv, cosAngle)));
        BitVector limiting_dst = BitVector.subtract(bv, BitVector.fromLong(3L));
        if (BitVector.greaterOrEqual(BitVector.ONE, limiting_dst)) {
            limiting_dst.set(BitVector.ONE);
        }
        LINEOFF = BitVector.toInt(BitVector.multiply(BitVector.SUBPIXELS, BitVector.divide(limiting_dst, cosAngle)));
        LINEHIT = BitVector.toInt(BitVector.multiply(BitVector.SUBPIXELS,
                BitVector.divide(BitVector.add(bv, BitVector.fromLong(3L)), cosAngle)));
        return true;
    }

    void estimateAngle() {
        boolean breakFlag = Config.breakLoops;
        byte[] lev = imageData;
        int[][] angles_h = new int[19][4];
        int[] offs = {0, 11, 23, 34, 47, 60, 74, 90, 107, 128};
        int angle_acc = 0;
        BitVector[] xybasis = new BitVector[6];
        xybasis[0] = new BitVector();
        xybasis[1] = new BitVector();
        xybasis[2] = new BitVector();
        xybasis[3] = new BitVector();
        xybasis[4] = new BitVector();
        xybasis[5] = new BitVector();
        CurvePoint acppbasis = new CurvePoint();
        int[] fweight = {256, 254, 248, 238, 226, 210, 192, 172, 150, 128};
        int h = countHalvings(LINEOFF, 537);
        int w = imageSize.xPos;
        int H = imageSize.yPos;
        if (h > 4) {
            h = 4;
        }
        int p = 1 << h;
        int maxRowStep = p * 10;
        // row stride, rounded up to a multiple of 4
        int x = w + 3 >> 2 << 2;
        for (int i = 0; i < 10; i++) {
            int lo = 9 - i;
            int hi = 9 + i;
            angles_h[hi][2] = 0;
            angles_h[lo][0] = 0;
            angles_h[lo][2] = angles_h[hi][0] = offs[i];
            angles_h[lo][1] = angles_h[hi][1] = 128 - offs[i];
            angles_h[hi][3] = 0;
            angles_h[lo][3] = 0;
            if (breakFlag) {
                break;
            }
        }
        int xOffset = w >> 2;
        int yOffset = H >> 2;
        int ymin = (H >> 1) - yOffset;
        int ymax = (H >> 1) + yOffset;
        int xmin = (w >> 1) - xOffset;
        int xmax = (w >> 1) + xOffset;
        int dotCount = 1;
        int threshmag = 800;
        int tsteps = 0;
        scan:
        while (angle_acc < 600 && threshmag > 1 && tsteps++ < 4) {
            if (threshmag > 150) {
                threshmag /= 2;
            }
            int threshpts = threshmag * 2;
            for (int y = ymin; y < ymax; y += dotCount) {
                int zPoint = y * x + xmin;
                int zPlus = zPoint + x;
                int zminus = zPoint - x;
                dotCount += p;
                if (dotCount > maxRowStep) {
                    dotCount = 1;
                }
                for (int xStart = xmin; xStart < xmax; xStart += p) {
                    byte lev00 = lev[zPoint];
                    byte lev10 = lev[zPoint + 1];
                    byte lev20 = lev[zminus + 1];
                    byte lev21 = lev[zPlus + 1];
                    byte lev11 = lev[zPlus];
                    byte lev22 = lev[zPlus - 1];
                    int dx = lev10 - lev00;
                    int dy = lev11 - lev00;
                    flat: {
                        // skip points without a noticeable gradient
                        if (dx * dx < threshmag && dy * dy < threshmag
                                && (lev00 - lev22) * (lev00 - lev22) < threshpts
                                && (lev00 - lev21) * (lev00 - lev21) < threshpts
                                && (lev00 - lev20) * (lev00 - lev20) < threshpts) {
                            zPoint += p;
                            zPlus += p;
                            zminus += p;
                            if (!breakFlag) {
                                break flat;
                            }
                        }
                        angle_acc++;
                        int val_h0 = dx << 7;
                        int val_h1 = lev20 - lev10;
                        int val_v0 = dy << 7;
                        int val_v1 = lev21 - lev11;
                        int val_up = lev21 - lev10;
                        int val_down = lev22 - lev11;
                        int val0 = val_h0 * val_h0;
                        int val1 = val_v0 * val_v0;
                        if (val0 < val1) {
                            angles_h[9][3] += val0 >> 12;
                            if (breakFlag) {
                                angles_h[9][3] += val1 >> 12;
                            }
                        } else {
                            angles_h[9][3] += val1 >> 12;
                        }
                        int lo = 8;
                        int stoppy = 10;
                        for (int i = 1; i < 10; i++) {
                            int sumH = val_h0 + angles_h[lo][2] * val_h1;
                            int sqH = sumH * sumH;
                            int sumV = val_v0 + angles_h[lo][2] * val_v1;
                            int sqV = sumV * sumV;
                            if (sqH < sqV) {
                                angles_h[lo][3] += sqH >> 12;
                                if (breakFlag) {
                                    angles_h[lo][3] += sqV >> 12;
                                }
                            } else {
                                angles_h[lo][3] += sqV >> 12;
                            }
                            int sumUp = val_h0 + angles_h[stoppy][0] * val_up;
                            int sqUp = sumUp * sumUp;
                            int sumDown = val_v0 + angles_h[stoppy][0] * val_down;
                            int sqDown = sumDown * sumDown;
                            if (sqUp < sqDown) {
                                angles_h[stoppy][3] += sqUp >> 12;
                                if (breakFlag) {
                                    angles_h[stoppy][3] += sqDown >> 12;
                                }
                            } else {
                                angles_h[stoppy][3] += sqDown >> 12;
                            }
                            lo--;
                            stoppy++;
                            if (breakFlag) {
                                break;
                            }
                        }
                        zPoint += p;
                        zPlus += p;
                        zminus += p;
                    }
                    if (breakFlag) {
                        break;
                    }
                }
                if (breakFlag) {
                    break scan;
                }
            }
        }
        angles_h[9][3] = (angles_h[9][3] >> 8) * fweight[0];
        for (int i = 1; i < 10; i++) {
            angles_h[9 + i][3] = (angles_h[9 + i][3] >> 8) * fweight[i];
            angles_h[9 - i][3] = (angles_h[9 - i][3] >> 8) * fweight[i];
            if (breakFlag) {
                break;
            }
        }
        int min_val = angles_h[9][3];
        int min_i = 9;
        for (int i = 0; i < 18; i++) {
            if (i != 9 && angles_h[i][3] < min_val) {
                min_val = angles_h[i][3];
                min_i = i;
            }
            if (breakFlag) {
                break;
            }
        }
        int frac = 0;
        int ang_index = -45 + min_i * 5;
        if (min_i > 0 && min_i < 17) {
            // parabolic interpolation around the minimum
            int curvature = 2 * (angles_h[min_i - 1][3] + angles_h[min_i + 1][3] - 2 * angles_h[min_i][3]);
            if (curvature != 0) {
                frac = 5 * (angles_h[min_i - 1][3] - angles_h[min_i + 1][3]) / curvature;
            }
            ang_index = -45 + min_i * 5 + frac;
        }
        angle = ang_index;
        angleRadians = BitVector.divide(BitVector.multiply(BitVector.PI, BitVector.fromInt(angle)), BitVector.fromLong(180L));
        sinAngle.set(BitVector.sin(angleRadians));
        cosAngle.set(BitVector.cos(angleRadians));
        tanAngle.set(BitVector.divide(sinAngle, cosAngle));
        xybasis[0].set(BitVector.ZERO);
        xybasis[1].set(BitVector.ZERO);
        xybasis[2].set(cosAngle);
        xybasis[5].set(cosAngle);
        xybasis[3].set(sinAngle);
        xybasis[4].set(BitVector.subtract(BitVector.ZERO, sinAngle));
        acppbasis.setFields(xybasis);
        TransformCache.resetRow(1, acppbasis);
    }

    BitVector computeSkew() {
        boolean breakFlag = Config.breakLoops;
        int[] p = new int[2];
        int[] q = new int[2];
        int[] r = new int[2];
        int offset = 30 * imageSize.yPos / 200;
        CurvePoint cp = new CurvePoint();
        CurvePoint inverse = new CurvePoint();
        new BitVector();
        int suml = imageSize.xPos << 7;
        int sumul = imageSize.yPos << 7;
        TransformCache t = new TransformCache();
        t.mapPointInverse(0, 0, suml, sumul);
        t.mapPointRounded(0, 1, p);
        TransformCache t1 = new TransformCache();
        t1.mapPointInverse(0, 1, (p[0] - offset) << 8, (p[1] - offset) << 8);
        TransformCache t2 = new TransformCache();
        t2.mapPointInverse(0, 1, (p[0] + offset) << 8, (p[1] - offset) << 8);
        t1.mapPointForward(0, 0, q);
        t2.mapPointForward(0, 0, r);
        int histLen = (r[0] >> 8) - (q[0] >> 8) + 2;
        // row offsets between consecutive columns of the slanted scan line
        int[] hist = new int[histLen];
        int slope = BitVector.toInt(BitVector.multiply(BitVector.fromLong(1000L), tanAngle));
        hist[histLen - 1] = (slope * (histLen - 1) + 500) / 1000;
        for (int i = histLen - 2; i >= 0; i--) {
            hist[i] = (slope * i + 500) / 1000;
            hist[i + 1] -= hist[i];
            if (breakFlag) {
                break;
            }
        }
        int roff = imageSize.xPos + 3 >> 2 << 2;
        int histSize = LINEHIT + 2304 + 128 >> 8;
        int lastr = histSize - 7;
        int[] badpix1 = new int[histSize];
        int[] badpix0 = new int[histSize];
        TransformCache.loadMatrix(0, 1, cp);
        TransformCache.loadInverseMatrix(0, 0, inverse);
        cp.multiply(inverse);
        cp.precompute();
        int unitb = BitVector.toInt(BitVector.multiply(BitVector.SUBPIXELS, cosAngle));
        for (int y = (p[1] - offset) << 8; y < (p[1] + offset) << 8; y += unitb) {
            int c1 = 0;
            cp.mapPoint((p[0] - offset) << 8, y, q);
            cp.mapPoint((p[0] + offset) << 8, y, r);
            int x0 = q[0] + 128 >> 8;
            int y0 = q[1] + 128 >> 8;
            int x1 = r[0] + 128 >> 8;
            int bpixelst = x1 - x0 - 1;
            int pos = (imageSize.yPos - 1 - (y0 + hist[0])) * roff + x0;
            int pixel_col = imageData[pos] & 1;
            int scan_dir = 1;
            while ((imageData[pos] & 1) == pixel_col && scan_dir < bpixelst) {
                scan_dir++;
                scan_dir++;
                pos += 2 + (hist[scan_dir - 1] + hist[scan_dir]) * roff;
                if (breakFlag) {
                    break;
                }
            }
            int des1 = 1 - pixel_col;
            if ((imageData[pos - 1 - hist[scan_dir] * roff] & 1) == des1) {
                pos -= 1 + hist[scan_dir] * roff;
                scan_dir--;
            }
            while (scan_dir < bpixelst) {
                pos += 2 + (hist[scan_dir] + hist[scan_dir + 1]) * roff;
                step: {
                    if ((imageData[pos] & 1) == des1) {
                        c1++;
                        if (!breakFlag) {
                            break step;
                        }
                    }
                    if ((imageData[pos - 1 - hist[scan_dir + 1] * roff] & 1) == des1) {
                        if ((imageData[pos + 1 + hist[scan_dir + 2] * roff] & 1) == des1) {
                            c1++;
                            if (!breakFlag) {
                                break step;
                            }
                        }
                        int len = (c1 << 1) + 1;
                        if (len <= lastr) {
                            if (des1 == 0) {
                                badpix0[len]++;
                                if (breakFlag) {
                                    badpix1[len]++;
                                }
                            } else {
                                badpix1[len]++;
                            }
                        }
                        c1 = 0;
                        des1 = 1 - des1;
                        if (!breakFlag) {
                            break step;
                        }
                    }
                    int len = c1 << 1;
                    if (len <= lastr) {
                        if (des1 == 0) {
                            badpix0[len]++;
                            if (breakFlag) {
                                badpix1[len]++;
                            }
                        } else {
                            badpix1[len]++;
                        }
                    }
                    pos -= 1 + hist[scan_dir + 1] * roff;
                    scan_dir--;
                    c1 = 0;
                    des1 = 1 - des1;
                }
                scan_dir++;
                scan_dir++;
                if (breakFlag) {
                    break;
                }
            }
            if (breakFlag) {
                break;
            }
        }
        int c0 = -1;
        for (int i = lastr; i >= 1; i--) {
            if (badpix1[i] > 0 || badpix0[i] > 0) {
                c0 = i + 1;
                if (!breakFlag) {
                    break;
                }
            }
            if (breakFlag) {
                break;
            }
        }
        if (c0 < 0) {
            return BitVector.fromLong(-1L);
        }
        int weight = 0;
        int dx = 0;
        int peak0 = 0;
        int peak1 = 0;
        int max0 = 0;
        int max1 = 0;
        for (int i = 0; i < c0; i++) {
            if (max0 < badpix0[i]) {
                max0 = badpix0[i];
                peak0 = i;
            }
            if (max1 < badpix1[i]) {
                max1 = badpix1[i];
                peak1 = i;
            }
            if (breakFlag) {
                break;
            }
        }
        int maxoff = Math.max(16, Math.max(peak0, peak1) / 2);
        // shift between the run histograms of both colours with the best correlation
        for (int off = -maxoff; off <= maxoff; off++) {
            int wprod = 0;
            for (int i = 0; i < c0; i++) {
                if (off + i >= 0 && off + i <= c0 - 1) {
                    wprod += badpix0[i] * badpix1[i + off];
                }
                if (breakFlag) {
                    break;
                }
            }
            if (wprod > weight) {
                weight = wprod;
                dx = off;
            }
            if (breakFlag) {
                break;
            }
        }
        skewShift = dx >= 0 ? dx : -dx;
        int bok = c0 + Math.abs(dx);
        int[] bdiff = new int[bok];
        int odd = 0;
        int movemid = dx / 2;
        if ((dx & 1) == 1) {
            odd = 1;
        }
        for (int k = movemid > 0 ? 2 * movemid + 1 + odd >> 1 : 1; k < c0; k++) {
            int fval = 0;
            if (k - movemid >= 0 && k - movemid < histSize) {
                fval += (2 - odd) * badpix0[k - movemid];
            }
            if (k - (movemid + 1) >= 0 && k - (movemid + 1) < histSize) {
                fval += odd * badpix0[k - (movemid + 1)];
            }
            int ans = 0;
            if (k + movemid >= 0 && k + movemid < histSize) {
                ans += (2 - odd) * badpix1[k + movemid];
            }
            if (k + (movemid + 1) >= 0 && k + (movemid + 1) < histSize) {
                ans += odd * badpix1[k + (movemid + 1)];
            }
            bdiff[k] = fval + ans >> 1;
            if (breakFlag) {
                break;
            }
        }
        int best = 0;
        int bestSum = 0;
        for (int k = 1; k < bok; k++) {
            int sum = bdiff[k - 1] + bdiff[k];
            if (sum > bestSum) {
                bestSum = sum;
                if (bdiff[k] > bdiff[k - 1]) {
                    best = k;
                    if (breakFlag) {
                        best = k - 1;
                    }
                } else {
                    best = k - 1;
                }
            }
            if (breakFlag) {
                break;
            }
        }
        BitVector res;
        if (best > 0 && best < histSize - 1) {
            int rise = bdiff[best] - bdiff[best - 1];
            if (rise < 0) {
                rise = 0;
            }
            int fall;
            if (best >= bok - 1) {
                fall = 0;
                if (breakFlag) {
                    fall = bdiff[best] - bdiff[best + 1];
                }
            } else {
                fall = bdiff[best] - bdiff[best + 1];
            }
            if (fall < 0) {
                fall = 0;
            }
            res = BitVector.add(BitVector.fromInt(best + 1), BitVector.ratio(rise - fall, 2 * (rise + fall)));
            if (!breakFlag) {
                return res;
            }
        }
        if (best == 0) {
            int sum = bdiff[0] + bdiff[1];
            res = BitVector.add(BitVector.ONE, BitVector.subtract(BitVector.ONE, BitVector.ratio(bdiff[0], sum)));
            if (!breakFlag) {
                return res;
            }
        }
        res = BitVector.fromInt(best + 1);
        return res;
    }
}
