public class BarcodeLocator {

    EngineState state;
    int decoded;
    int modeCount;
    int[] modes;
    int symbology;
    int minVersion;
    int maxVersion;
    int minSizeIndex;
    int maxSizeIndex;
    int scaledWidth;
    int scaledHeight;
    int minModuleStep;
    int maxModuleStep;
    int angle;
    Real angleRadians;
    Real sinAngle;
    Real cosAngle;
    Real tanAngle;
    int moduleStep;
    int moduleCount;
    TransformCache[] transforms;
    TransformCache[] activeTransforms;
    int[] cornerFlags;
    PerspectiveTransform gridMatrix;
    int retryCount;
    int gridSize;
    int gridOriginX;
    int gridOriginY;
    int[] rowOffsets;
    TransformCache[][] transformSets;
    int[] columnOffsets;
    boolean inverted;
    Real[][] cornerXs;
    Real[][] cornerYs;
    PerspectiveTransform[][] cellMatrices;
    PerspectiveTransform baseMatrix;
    byte[] workBuffer;
    byte[] maskBuffer;
    byte[] sampleBuffer;
    Point gridDims;
    byte[] imageData;
    Point imageSize;
    int sampleX;
    int sampleY;
    char[][] grid;
    String message;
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
        state = new EngineState(this);
        state.threshold = state.darkLevel = state.brightLevel = 0;
        state.bottom = state.widthHint = state.spanX = state.spanY = 0;
        state.status = 0;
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
        minModuleStep = 0;
        maxModuleStep = 0;
        retryCount = 0;
        moduleStep = 0;
        angleRadians = new Real(Real.ZERO);
        sinAngle = new Real();
        cosAngle = new Real();
        tanAngle = new Real();
        baseMatrix = new PerspectiveTransform();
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
        Real.init();
    }

    // Releases the shared transform tables after a scan.
    static void cleanup() {
        TransformCache.reset();
    }

    int encodeImage(BitmapBuffer pixels) {
        boolean breakFlag = Config.breakLoops;
        int[] greyLimits = new int[2];
        imageSize = new Point();
        new TransformCache();
        TransformCache.resetRow(0, new PerspectiveTransform());
        imageSize.xPos = pixels.width;
        imageSize.yPos = pixels.height;
        imageData = pixels.pixels;
        scaledWidth = imageSize.xPos << 8;
        scaledHeight = imageSize.yPos << 8;

        int maxSide = widthFor(maxVersion), minSide = widthFor(minVersion);
        int smallest = imageSize.xPos < imageSize.yPos ? imageSize.xPos : imageSize.yPos;
        minModuleStep = 2304 * smallest / (10 * maxSide);
        maxModuleStep = 2304 * smallest / (10 * minSide);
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

        int nominal_threshold = estimateThreshold(greyLimits);

        if (nominal_threshold < state.threshold && nominal_threshold > 8 && greyLimits[1] - greyLimits[0] > 40) {
            state.status = -111;
            if (breakFlag) {
                state.status = 0;
            }
        } else {
            state.status = 0;
        }
        state.threshold = nominal_threshold;
        state.darkLevel = greyLimits[0];
        state.brightLevel = greyLimits[1];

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
            symbology = modes[candidate];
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
                    switch (symbology) {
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
                if (symbology == 2) {
                    int maxSide = heightFor(maxSizeIndex);
                    int minSide = heightFor(minSizeIndex);
                    int smallest = imageSize.xPos < imageSize.yPos ? imageSize.xPos : imageSize.yPos;
                    minModuleStep = 2304 * smallest / (10 * maxSide);
                    maxModuleStep = 2304 * smallest / (10 * minSide);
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
        switch (symbology) {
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
        if (optimizeGrid(symbology) != 1) {
            return 0;
        }
        inverted = false;
        copyTransforms: {
            switch (symbology) {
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
            if (binarize(grid, symbology) != 1) {
                return 0;
            }
            if (decodeGrid(grid, symbology) == 1) {
                decoded = 1;
                return 1;
            }
            if (binarize(grid, symbology) != 1) {
                return 0;
            }
            removeNoise(grid);
            if (decodeGrid(grid, symbology) == 1) {
                decoded = 1;
                return 1;
            }
            attempt++;
            if (breakFlag) {
                break;
            }
        }
        return 0;
    }

    boolean computeLimits() {
        Real bv = new Real();
        bv.set(computeSkew());
        if (Real.greaterOrEqual(Real.ZERO, bv)) {
            return false;
        }
        moduleStep = Real.toInt(Real.multiply(Real.SUBPIXELS, Real.divide(bv, cosAngle)));
        Real limiting_dst = Real.subtract(bv, Real.fromLong(3L));
        if (Real.greaterOrEqual(Real.ONE, limiting_dst)) {
            limiting_dst.set(Real.ONE);
        }
        minModuleStep = Real.toInt(Real.multiply(Real.SUBPIXELS, Real.divide(limiting_dst, cosAngle)));
        maxModuleStep = Real.toInt(Real.multiply(Real.SUBPIXELS,
                Real.divide(Real.add(bv, Real.fromLong(3L)), cosAngle)));
        return true;
    }

    void estimateAngle() {
        boolean breakFlag = Config.breakLoops;
        byte[] lev = imageData;
        int[][] angles_h = new int[19][4];
        int[] offs = {0, 11, 23, 34, 47, 60, 74, 90, 107, 128};
        int angle_acc = 0;
        Real[] xybasis = new Real[6];
        xybasis[0] = new Real();
        xybasis[1] = new Real();
        xybasis[2] = new Real();
        xybasis[3] = new Real();
        xybasis[4] = new Real();
        xybasis[5] = new Real();
        PerspectiveTransform acppbasis = new PerspectiveTransform();
        int[] fweight = {256, 254, 248, 238, 226, 210, 192, 172, 150, 128};
        int h = countHalvings(minModuleStep, 537);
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
                        int hi = 10;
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
                            int sumUp = val_h0 + angles_h[hi][0] * val_up;
                            int sqUp = sumUp * sumUp;
                            int sumDown = val_v0 + angles_h[hi][0] * val_down;
                            int sqDown = sumDown * sumDown;
                            if (sqUp < sqDown) {
                                angles_h[hi][3] += sqUp >> 12;
                                if (breakFlag) {
                                    angles_h[hi][3] += sqDown >> 12;
                                }
                            } else {
                                angles_h[hi][3] += sqDown >> 12;
                            }
                            lo--;
                            hi++;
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
        angleRadians = Real.divide(Real.multiply(Real.PI, Real.fromInt(angle)), Real.fromLong(180L));
        sinAngle.set(Real.sin(angleRadians));
        cosAngle.set(Real.cos(angleRadians));
        tanAngle.set(Real.divide(sinAngle, cosAngle));
        xybasis[0].set(Real.ZERO);
        xybasis[1].set(Real.ZERO);
        xybasis[2].set(cosAngle);
        xybasis[5].set(cosAngle);
        xybasis[3].set(sinAngle);
        xybasis[4].set(Real.subtract(Real.ZERO, sinAngle));
        acppbasis.setFields(xybasis);
        TransformCache.resetRow(1, acppbasis);
    }

    Real computeSkew() {
        boolean breakFlag = Config.breakLoops;
        int[] p = new int[2];
        int[] q = new int[2];
        int[] r = new int[2];
        int offset = 30 * imageSize.yPos / 200;
        PerspectiveTransform cp = new PerspectiveTransform();
        PerspectiveTransform inverse = new PerspectiveTransform();
        new Real();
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
        int slope = Real.toInt(Real.multiply(Real.fromLong(1000L), tanAngle));
        hist[histLen - 1] = (slope * (histLen - 1) + 500) / 1000;
        for (int i = histLen - 2; i >= 0; i--) {
            hist[i] = (slope * i + 500) / 1000;
            hist[i + 1] -= hist[i];
            if (breakFlag) {
                break;
            }
        }
        int roff = imageSize.xPos + 3 >> 2 << 2;
        int histSize = maxModuleStep + 2304 + 128 >> 8;
        int lastr = histSize - 7;
        int[] badpix1 = new int[histSize];
        int[] badpix0 = new int[histSize];
        TransformCache.loadInverseCell(0, 1, cp);
        TransformCache.loadForwardCell(0, 0, inverse);
        cp.multiplyState(inverse);
        cp.exportState();
        int unitb = Real.toInt(Real.multiply(Real.SUBPIXELS, cosAngle));
        for (int y = (p[1] - offset) << 8; y < (p[1] + offset) << 8; y += unitb) {
            int c1 = 0;
            cp.projectToScreen((p[0] - offset) << 8, y, q);
            cp.projectToScreen((p[0] + offset) << 8, y, r);
            int x0 = q[0] + 128 >> 8;
            int y0 = q[1] + 128 >> 8;
            int x1 = r[0] + 128 >> 8;
            int bpixelst = x1 - x0 - 1;
            int pos = (imageSize.yPos - 1 - (y0 + hist[0])) * roff + x0;
            int pixel_col = imageData[pos] & 1;
            int col = 1;
            while ((imageData[pos] & 1) == pixel_col && col < bpixelst) {
                col++;
                col++;
                pos += 2 + (hist[col - 1] + hist[col]) * roff;
                if (breakFlag) {
                    break;
                }
            }
            int des1 = 1 - pixel_col;
            if ((imageData[pos - 1 - hist[col] * roff] & 1) == des1) {
                pos -= 1 + hist[col] * roff;
                col--;
            }
            while (col < bpixelst) {
                pos += 2 + (hist[col] + hist[col + 1]) * roff;
                step: {
                    if ((imageData[pos] & 1) == des1) {
                        c1++;
                        if (!breakFlag) {
                            break step;
                        }
                    }
                    if ((imageData[pos - 1 - hist[col + 1] * roff] & 1) == des1) {
                        if ((imageData[pos + 1 + hist[col + 2] * roff] & 1) == des1) {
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
                    pos -= 1 + hist[col + 1] * roff;
                    col--;
                    c1 = 0;
                    des1 = 1 - des1;
                }
                col++;
                col++;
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
            return Real.fromLong(-1L);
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
        int diffLen = c0 + Math.abs(dx);
        int[] bdiff = new int[diffLen];
        int odd = 0;
        int movemid = dx / 2;
        if ((dx & 1) == 1) {
            odd = 1;
        }
        for (int k = movemid > 0 ? 2 * movemid + 1 + odd >> 1 : 1; k < c0; k++) {
            int blackSum = 0;
            if (k - movemid >= 0 && k - movemid < histSize) {
                blackSum += (2 - odd) * badpix0[k - movemid];
            }
            if (k - (movemid + 1) >= 0 && k - (movemid + 1) < histSize) {
                blackSum += odd * badpix0[k - (movemid + 1)];
            }
            int whiteSum = 0;
            if (k + movemid >= 0 && k + movemid < histSize) {
                whiteSum += (2 - odd) * badpix1[k + movemid];
            }
            if (k + (movemid + 1) >= 0 && k + (movemid + 1) < histSize) {
                whiteSum += odd * badpix1[k + (movemid + 1)];
            }
            bdiff[k] = blackSum + whiteSum >> 1;
            if (breakFlag) {
                break;
            }
        }
        int best = 0;
        int bestSum = 0;
        for (int k = 1; k < diffLen; k++) {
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
        Real res;
        if (best > 0 && best < histSize - 1) {
            int rise = bdiff[best] - bdiff[best - 1];
            if (rise < 0) {
                rise = 0;
            }
            int fall;
            if (best >= diffLen - 1) {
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
            res = Real.add(Real.fromInt(best + 1), Real.ratio(rise - fall, 2 * (rise + fall)));
            if (!breakFlag) {
                return res;
            }
        }
        if (best == 0) {
            int sum = bdiff[0] + bdiff[1];
            res = Real.add(Real.ONE, Real.subtract(Real.ONE, Real.ratio(bdiff[0], sum)));
            if (!breakFlag) {
                return res;
            }
        }
        res = Real.fromInt(best + 1);
        return res;
    }

    //! Pass 1 bridges gaps of moduleSize/8*scaleFactor^2*160 = 1.25 modules (+1 px)
    Real scaleFactor = Real.fraction(1L, 64L);

    // Loads the four corners of the given result into the blocks and builds the perspective from them.
    boolean applyResult(int index) {
        boolean altFlow = Config.breakLoops;
        for (int i = 0; i < 4; i++) {
            if (candidates[index][i][0] < 1 || candidates[index][i][0] > imageSize.xPos - 1
                    || candidates[index][i][1] < 1 || candidates[index][i][1] > imageSize.yPos - 1) {
                return false;
            }
            transforms[i].mapPointInverse(0, 0, candidates[index][i][0] << 8, candidates[index][i][1] << 8);
            if (altFlow) break;
        }
        return buildPerspective(2);
    }

    //////////////////////////////////////////////////////////////////////
    // refineQuad
    //
    //  Moves the four corners of one quad of the given entry onto the
    // crossings with the edges of the entry's other quads and stores
    // the result in cornerTable[1].
    //  Each entry takes 74 ints: six quads of 12 ints (four corners of
    // x, y and one spare value) followed by the entry's score.

    boolean refineQuad(int[] src, int srcOffset, int extra, int direction, int index)
    {
        boolean altFlow = Config.breakLoops;
        int prev[] = new int[2];
        int cur[] = new int[2];
        int next[] = new int[2];
        int other[] = new int[2];
        int opposite[] = new int[2];
        int nextBest[] = new int[2];
        int curBest[] = new int[2];
        int nextAlt[] = new int[2];
        int curAlt[] = new int[2];
        int hitNext[] = new int[2];
        int hitCur[] = new int[2];
        int src2[] = new int[srcOffset * 74];
        int srcLen = srcOffset * 74;
        for (int srcIdx = 0; srcIdx < srcLen; srcIdx++) {
            src2[srcIdx] = src[srcIdx];
            if ( altFlow ) break;
        }
        int base = 74*index;
        int radius = 2*moduleStep/256;
        int rthreshold = Math.min(64, radius*radius);
        int paramCur[] = new int[2];
        int paramNext[] = new int[2];
        for (int i = 0; i < 4; i++) {
            int quad = base + direction*12;
            prev[0] = src2[quad + (i + 4 - 1 & 3)*3 + 0];
            prev[1] = src2[quad + (i + 4 - 1 & 3)*3 + 1];
            int curX = src2[quad + (i + 4 & 3)*3 + 0];
            cur[0] = curX;
            curBest[0] = curX;
            curAlt[0] = curX;
            int curY = src2[quad + (i + 4 & 3)*3 + 1];
            cur[1] = curY;
            curBest[1] = curY;
            curAlt[1] = curY;
            int nextX = src2[quad + (i + 4 + 1 & 3)*3 + 0];
            next[0] = nextX;
            nextBest[0] = nextX;
            nextAlt[0] = nextX;
            int nextY = src2[quad + (i + 4 + 1 & 3)*3 + 1];
            next[1] = nextY;
            nextBest[1] = nextY;
            nextAlt[1] = nextY;
            opposite[0] = src2[quad + (i + 4 + 2 & 3)*3 + 0];
            opposite[1] = src2[quad + (i + 4 + 2 & 3)*3 + 1];
            int curLimit = 0;
            int nextLimit = 0;
            int curAltLimit = 0;
            int nextAltLimit = 0;
            for (int j = 0; j < 6; j++) { // corners of the entry's quads, starting at the chosen one
                int ring = (direction + j)%6;
                pickOther: {
                    if ( ring > direction ) {
                        other[0] = src2[base + ring*12 + (i + 4 & 3)*3 + 0];
                        other[1] = src2[base + ring*12 + (i + 4 & 3)*3 + 1];
                        if ( !altFlow ) break pickOther;
                    }
                    other[0] = src2[base + ring*12 + (i + 4 + 1 & 3)*3 + 0];
                    other[1] = src2[base + ring*12 + (i + 4 + 1 & 3)*3 + 1];
                }
                int missCur = 0;
                int missNext = 0;
                if ((other[0] != next[0] || other[1] != next[1]) && (other[0] != cur[0] || other[1] != cur[1])) {
                    if (intersect(prev, cur, next, other, hitCur, paramCur, rthreshold) == 0) {
                        missCur = 1;
                    }
                    if (intersect(opposite, next, cur, other, hitNext, paramNext, rthreshold) == 0) {
                        missNext = 1;
                    }
                    update: {
                        if (missCur == 0 && missNext == 0) {
                            if (paramCur[0] < paramNext[0]) {
                                if (nextLimit <= paramNext[0]) {
                                    break update;
                                }
                                nextLimit = paramNext[0];
                                nextBest[0] = hitNext[0];
                                nextBest[1] = hitNext[1];
                                if ( !altFlow ) break update;
                            }
                            if (curLimit > paramCur[0]) {
                                curLimit = paramCur[0];
                                curBest[0] = hitCur[0];
                                curBest[1] = hitCur[1];
                            }
                        }
                    }
                    if (missCur == 1 && missNext == 0 && nextAltLimit > paramNext[0]) {
                        nextAltLimit = paramNext[0];
                        nextAlt[0] = hitNext[0];
                        nextAlt[1] = hitNext[1];
                    }
                    if (missNext == 1 && missCur == 0 && curAltLimit > paramCur[0]) {
                        curAltLimit = paramCur[0];
                        curAlt[0] = hitCur[0];
                        curAlt[1] = hitCur[1];
                    }
                }
                if ( altFlow ) break;
            }
            int curShift = (curBest[0] - cur[0])*(curBest[0] - cur[0]) + (curBest[1] - cur[1])*(curBest[1] - cur[1]);
            int nextShift = (nextBest[0] - next[0])*(nextBest[0] - next[0]) + (nextBest[1] - next[1])*(nextBest[1] - next[1]);
            int useAlt = 0;
            replaceCur: {
                if (cur[0] != curBest[0] || cur[1] != curBest[1]) {
                    src2[base + direction*12 + (i + 4 & 3)*3 + 0] = cur[0] = curBest[0];
                    src2[base + direction*12 + (i + 4 & 3)*3 + 1] = cur[1] = curBest[1];
                    if ( !altFlow ) break replaceCur;
                }
                useAlt = 1;
                src2[base + direction*12 + (i + 4 + 1 & 3)*3 + 0] = next[0] = nextAlt[0];
                src2[base + direction*12 + (i + 4 + 1 & 3)*3 + 1] = next[1] = nextAlt[1];
            }
            if (next[0] != nextBest[0] || next[1] != nextBest[1]) {
                src2[base + direction*12 + (i + 4 + 1 & 3)*3 + 0] = next[0] = nextBest[0];
                src2[base + direction*12 + (i + 4 + 1 & 3)*3 + 1] = next[1] = nextBest[1];
            }
            if (useAlt == 1) {
                src2[base + direction*12 + (i + 4 & 3)*3 + 0] = cur[0] = curAlt[0];
                src2[base + direction*12 + (i + 4 & 3)*3 + 1] = cur[1] = curAlt[1];
            }
            if ( altFlow ) break;
        }
        int quad = base + direction*12;
        candidates[1][0][0] = src2[quad];
        candidates[1][1][0] = src2[quad + 3];
        candidates[1][2][0] = src2[quad + 6];
        candidates[1][3][0] = src2[quad + 9];
        candidates[1][0][1] = src2[quad + 1];
        candidates[1][1][1] = src2[quad + 4];
        candidates[1][2][1] = src2[quad + 7];
        candidates[1][3][1] = src2[quad + 10];
        return true;
    }

    //////////////////////////////////////////////////////////////////////
    // findCandidates
    //
    //  Scans the image row by row for edge runs, collects candidate
    // quads and stores the corners of the best ones in cornerTable.
    // Returns the number of stored corner sets, or 0 on failure.
    int findCandidates() {
        boolean altFlow = Config.breakLoops;
        Point image = imageSize;
        int stride = (image.xPos + 3) / 4 * 4; // row length padded to 4
        int nextRow = 1;
        int curRow = 0;
        int runCounts[] = new int[2];
        int runs[][] = new int[2][3*(image.xPos/2 + 4)];
        runLengths = new int[3*(image.xPos/2 + 4)];
        int count = 0;
        int direction = 0;
        dirY = new int[6];
        dirX = new int[6];
        int aAngle = -angle + 45;
        new Real();
        int[][][] quads = new int[10][4][3];
        int trip[] = new int[3];
        int countHolder[] = new int[2];
        int areas[] = new int[2];
        int corners[][][] = new int[4][4][2];
        int bestVals[] = new int[5];
        int bestIdx[] = new int[5];
        int groupState[] = new int[2];
        int bestNum = 0;
        new Real();
        int height = image.yPos;
        int width = image.xPos;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        Real size = Real.ratio(moduleStep, 8L);
        int margin = 0;
        pickMargin: {
            if (this.pass == 1) {
                margin = Real.toInt(Real.multiply(Real.multiply(size, scaleFactor), Real.multiply(scaleFactor, Real.ratio(1600L, 10L)))) + 1;
                if ( !altFlow ) break pickMargin;
            }
            if (this.symbology == 2) {
                margin = 1;
            }
        }

        ViewState triggerPts[] = new ViewState[200];
        IntTriple trigger32[] = new IntTriple[200];
        int groupStart = 0;
        groupState[0] = 0;
        groupState[1] = groupStart;
        int slots = width / (margin + 2);
        if (slots > 120) {
            slots = 120;
        }
        int hints[];
        allocHints: {
            if (this.pass == 1 || this.symbology == 2) {
                hints = new int[slots * 74];
                hints[74*(slots - 1) + 72 + 1] = 1;
                if ( !altFlow ) break allocHints;
            }
            hints = new int[1400 + height];
            hints[1399] = 1;
            for (int i = 0; i < 200; i++) {
                triggerPts[i] = new ViewState();
                if ( altFlow ) break;
            }
            for (int i = 0; i < 200; i++) {
                trigger32[i] = new IntTriple();
                if ( altFlow ) break;
            }
        }
        int pairA[] = new int[10];
        int pairB[] = new int[10];
        int rowBase = 1400; // per-row marks follow the first 1400 entries
        if (this.pass == 2 && this.symbology != 2) {
            for (int i = 0; i < height; i++) {
                hints[rowBase + i] = -1;
                if ( altFlow ) break;
            }
        }
        int edges[][] = new int[2][width + margin + 6];
        edges[0][0] = 0;
        edges[1][0] = 0;
        if (aAngle < 0) {
            aAngle += 90;
        }
        while (aAngle - 15 > 0) {
            aAngle -= 15;
            direction++;
            if ( altFlow ) break;
        }

        // step values for six directions, 15 degrees apart
        Real theta = Real.divide(Real.multiply(Real.valueOf(aAngle), Real.PI), Real.valueOf(180L));
        for (int i = 0; i < 6; i++) {
            dirY[i] = Math.max(1, Real.toInt(Real.multiply(Real.valueOf(100L), Real.abs(Real.cos(theta)))));
            dirX[i] = Math.max(1, Real.toInt(Real.multiply(Real.valueOf(100L), Real.abs(Real.sin(theta)))));
            Real.addInPlace(theta, Real.divide(Real.multiply(Real.valueOf(90L), Real.PI), Real.valueOf(1080L)));
            if ( altFlow ) break;
        }
        runCounts[curRow] = 0;
        for (int row = 0; row < height + margin; row++) {
            int runCount = scanRuns(row < height && row > 0 ? (image.yPos - 1 - row)*stride : -1, margin, width);
            runCounts[nextRow] = mergeSegments(edges[curRow], runs[curRow], runCounts[curRow], edges[nextRow], runs[nextRow], runCounts[nextRow], runCount, margin, width);
            count = matchEdges(row, runs[curRow], runCounts[curRow], runs[nextRow], runCounts[nextRow], hints, count, halfWidth, halfHeight);
            if (this.pass == 2
                    && this.symbology != 2
                    && (row + 1 & 0xF) == 0) {
                collectCandidates(hints, count, row, triggerPts, groupState, rowBase, trigger32, 32);
            }
            curRow = 1 - curRow;
            nextRow = 1 - nextRow;
            if ( altFlow ) break;
        }

        candidateCount = 0;
        if (this.pass == 2 && this.symbology != 2) {
            collectCandidates(hints, count, image.yPos + 10, triggerPts, groupState, rowBase, trigger32, 32);
            int pairCount = findPairedEdges(hints, triggerPts, rowBase, width, height, pairA, pairB);
            for (int i = 0; i < pairCount; i++) {
                triggerPts[pairB[i]].mode = -1;
                triggerPts[pairA[i]].mode = -1;
                quads[i][0][2] = triggerPts[pairA[i]].state.left;
                quads[i][1][2] = triggerPts[pairA[i]].state.top;
                quads[i][2][2] = triggerPts[pairA[i]].state.right;
                quads[i][3][2] = triggerPts[pairA[i]].state.bottom;
                int scanNext = 1;
                int scanCur = 0;
                count = 0;
                int slot = 0;
                while (slot < 19) { // reset the entry flags for reuse
                    hints[26*slot + 24 + 1] = 0;
                    slot++;
                    if ( altFlow ) break;
                }
                hints[26*slot + 24 + 1] = 1;
                runCounts[scanCur] = 0;
                if (quads[i][1][2] > image.yPos - 1
                        || quads[i][3][2] > image.yPos - 1) {
                    return 0;
                }
                for (int topRow = quads[i][1][2]; topRow <= quads[i][3][2]; topRow++) {
                    int rowOffset = topRow < height && topRow > 0 ? (image.yPos - 1 - topRow)*stride : -1;
                    int runLen = traceRunBoundaries(runLengths, rowOffset, width, quads[i][0][2], quads[i][2][2] + 3);
                    if (runLen >= 3*(width/2 + 4)) {
                        return 0;
                    }
                    buildSegments(runs[scanNext], runCounts, scanNext, runLengths, runLen);
                    countHolder[0] = count;
                    if (matchSegments(topRow, runs[scanCur], runCounts[scanCur], runs[scanNext], runCounts[scanNext], hints, countHolder) == 0) {
                        return 0;
                    }
                    count = countHolder[0];
                    scanCur = 1 - scanCur;
                    scanNext = 1 - scanNext;
                    if ( altFlow ) break;
                }
                int bestArea = 0;
                for (int k = 0; k < count; k++) {
                    int entry = 26*k;
                    if (hints[entry] >= -4000) {
                        int pos = entry;
                        for (int w = 0; w < 2; w++) { // doubled area of each of the two quads
                            areas[w] = (hints[pos + 4] + hints[pos + 1])*(hints[pos + 3] - hints[pos])
                                    + (hints[pos + 7] + hints[pos + 4])*(hints[pos + 6] - hints[pos + 3])
                                    + (hints[pos + 10] + hints[pos + 7])*(hints[pos + 9] - hints[pos + 6])
                                    + (hints[pos + 1] + hints[pos + 10])*(hints[pos] - hints[pos + 9]);
                            if (areas[w] < 0) {
                                areas[w] = -areas[w];
                            }
                            pos += 12;
                            if ( altFlow ) break;
                        }
                        if (areas[0] > bestArea || areas[1] > bestArea) {
                            int pick;
                            if (areas[0] > areas[1]) {
                                pick = 0;
                                if ( altFlow ) {
                                    pick = 1;
                                }
                            } else {
                                pick = 1;
                            }
                            bestArea = areas[pick];
                            quads[i][0][0] = hints[entry + 12*pick + 0];
                            quads[i][0][1] = hints[entry + 12*pick + 1];
                            quads[i][1][0] = hints[entry + 12*pick + 3];
                            quads[i][1][1] = hints[entry + 12*pick + 4];
                            quads[i][2][0] = hints[entry + 12*pick + 6];
                            quads[i][2][1] = hints[entry + 12*pick + 7];
                            quads[i][3][0] = hints[entry + 12*pick + 9];
                            quads[i][3][1] = hints[entry + 12*pick + 10];
                        }
                    }
                    if ( altFlow ) break;
                }
                if ( altFlow ) break;
            }
            findBestTriple(quads, pairCount, trip);
            if (trip[0] < 0) {
                return 0;
            }

            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 4; ++j) {
                    corners[i][j][0] = quads[trip[i]][j][0];
                    corners[i][j][1] = quads[trip[i]][j][1];
                    if ( altFlow ) break;
                }
                if ( altFlow ) break;
            }
            for (int i = 0; i < 4; ++i) {
                corners[3][i][0] = 0;
                corners[3][i][1] = 0;
                if ( altFlow ) break;
            }
            rotateCorners(corners);
            if (intersectLines(corners) == 0L) {
                return 0;
            }
            candidates[candidateCount][0][0] = corners[0][0][0];
            candidates[candidateCount][0][1] = corners[0][0][1];
            candidates[candidateCount][1][0] = corners[1][1][0];
            candidates[candidateCount][1][1] = corners[1][1][1];
            candidates[candidateCount][2][0] = corners[2][2][0];
            candidates[candidateCount][2][1] = corners[2][2][1];
            candidates[candidateCount][3][0] = corners[3][3][0];
            candidates[candidateCount][3][1] = corners[3][3][1];
            candidateCount++;
            if ( !altFlow ) {
                return candidateCount;
            }
        }

        runLengths = null;
        for (int i = 0; i < count; i++) {
            int hn = 74*i;
            if (hints[hn + 0] > -4000) {
                for (int k = 0; k < 6; ++k) {
                    int pos = hn + k*12;
                    hints[pos] -= margin;
                    hints[pos + 1] -= margin;
                    hints[pos + 4] -= margin;
                    hints[pos + 9] -= margin;
                    if ( altFlow ) break;
                }
                if (symbology != 2 || pass != 2 || refineCorners(hints, hn + direction*12) == 0) {
                    int inserted;
                    insert: {
                        if (bestNum < 5) {
                            bestVals[bestNum] = hints[hn + 72];
                            bestIdx[bestNum] = i;
                            bestNum++;
                            inserted = 1;
                            if ( !altFlow ) break insert;
                        }
                        if (bestVals[bestNum - 1] > hints[hn + 72]) { // replace the worst kept score
                            bestVals[bestNum - 1] = hints[hn + 72];
                            bestIdx[bestNum - 1] = i;
                            inserted = 1;
                            if ( altFlow ) {
                                inserted = 0;
                            }
                        } else {
                            inserted = 0;
                        }
                    }

                    if (inserted == 1) {
                        for (int j = bestNum - 1;
                             j > 0 && bestVals[j] <= bestVals[j - 1];
                             --j) {
                            int tmp = bestVals[j];
                            bestVals[j] = bestVals[j - 1];
                            bestVals[j - 1] = tmp;
                            tmp = bestIdx[j];
                            bestIdx[j] = bestIdx[j - 1];
                            bestIdx[j - 1] = tmp;
                            if ( altFlow ) break;
                        }
                    }
                }
            }
            if ( altFlow ) break;
        }

        if (bestNum <= 0) {
            return 0;
        }
        int emitCount = 1;
        if (symbology == 2 && pass == 2) {
            emitCount = 5;
            if (emitCount > bestNum) {
                emitCount = bestNum;
            }
        }
        if (refineQuad(hints, count, margin, direction, bestIdx[0])) {
            candidateCount++;
        }
        for (int i = 0; i < emitCount; ++i) {
            int entry = 74*bestIdx[i];
            refine: {
                if (pass == 1) {
                    refineHexRing(hints, entry, direction);
                    if ( !altFlow ) break refine;
                }
                if (symbology == 2
                        && pass == 2) {
                    refineHexRingAlt(hints, entry, direction);
                }
            }
            int pos = entry + direction*12;
            int slot = i == 0 ? 0 : i + 1; // slot 1 holds the refined quad
            candidates[slot][0][0] = hints[pos];
            candidates[slot][1][0] = hints[pos + 3];
            candidates[slot][2][0] = hints[pos + 6];
            candidates[slot][3][0] = hints[pos + 9];
            candidates[slot][0][1] = hints[pos + 1];
            candidates[slot][1][1] = hints[pos + 4];
            candidates[slot][2][1] = hints[pos + 7];
            candidates[slot][3][1] = hints[pos + 10];
            candidateCount++;
            if ( altFlow ) break;
        }

        return candidateCount;
    }

    // Intersects the line through yline and P0 with the line through P2 and P3.
    // Returns 0 when P2-P3 is shorter than h (squared) or the lines are parallel;
    // else writes the crossing to xyOut and its position along the first line
    // (10-bit fixed point, 1024 = yline) to paramHere.
    int intersect(int[] yline, int[] P0, int[] P2, int[] P3, int[] xyOut, int[] paramHere, int h) {
        if ( (P3[0] - P2[0])*(P3[0] - P2[0]) + (P3[1] - P2[1])*(P3[1] - P2[1]) < h ) {
            return 0;
        }
        int denom = (P3[0] - P2[0])*(yline[1] - P0[1]) - (P3[1] - P2[1])*(yline[0] - P0[0]);
        if (denom == 0) {
            return 0;
        }
        paramHere[0] = ((P3[0] - P2[0])*(P3[1] - P0[1]) - (P3[1] - P2[1])*(P3[0] - P0[0]) << 10) / denom;
        int rest = 1024 - paramHere[0];
        xyOut[0] = ((paramHere[0]*yline[0] + rest*P0[0] + 0x200) >> 10);
        xyOut[1] = ((paramHere[0]*yline[1] + rest*P0[1] + 0x200) >> 10);
        return 1;
    }

   int[] dirX;
   int[] dirY;

   int refineCorners(int[] points, int offset) {
      boolean earlyExit = Config.earlyExit;
      int[] xs = new int[4];
      int[] ys = new int[4];
      int[] dx = new int[4];
      int[] dy = new int[4];
      int[] lengthSq = new int[4];
      int[] dot = new int[4];
      xs[0] = points[offset];
      xs[1] = points[offset + 3];
      xs[2] = points[offset + 6];
      xs[3] = points[offset + 9];
      ys[0] = points[offset + 1];
      ys[1] = points[offset + 4];
      ys[2] = points[offset + 7];
      ys[3] = points[offset + 10];
      int scale = this.moduleStep;
      int side = 0;
      while(side < 4) {
         int next = side + 1 & 3;
         dx[side] = xs[side] - xs[next];
         dy[side] = ys[side] - ys[next];
         ++side;
         if(earlyExit) {
            break;
         }
      }

      int maxLength = 0;
      int current = 0;
      while(current < 4) {
         int next = current + 1 & 3;
         lengthSq[current] = dx[current] * dx[current] + dy[current] * dy[current];
         dot[current] = dx[current] * dx[next] + dy[current] * dy[next];
         if(maxLength < lengthSq[current]) {
            maxLength = lengthSq[current];
         }

         ++current;
         if(earlyExit) {
            break;
         }
      }

      if(maxLength < 256) {
         return -1;
      }

      // scale the squared lengths down so the products below stay in range
      int shift = 0;
      while(maxLength > 16383) {
         maxLength >>= 1;
         ++shift;
         if(earlyExit) {
            break;
         }
      }

      if(shift > 0) {
         int n = 0;
         do {
            if(n >= 4) {
               break;
            }

            lengthSq[n] >>= shift;
            dot[n] >>= shift;
            ++n;
         } while(!earlyExit);
      }

      int bestNext = -1;
      int bestSide = -1;
      int bestError = 99999999;
      int index = 0;
      while(index < 4) {
         int next = index + 1 & 3;
         if(lengthSq[index] == 0 || lengthSq[next] == 0) {
            break;
         }

         int ratio;
         if(lengthSq[index] < lengthSq[next]) {
            ratio = lengthSq[index] * 100 / lengthSq[next];
            if(earlyExit) {
               ratio = lengthSq[next] * 100 / lengthSq[index];
            }
         } else {
            ratio = lengthSq[next] * 100 / lengthSq[index];
         }

         int orthogonality = 100 - dot[index] * dot[index] * 100 / (lengthSq[index] * lengthSq[next]);
         if(lengthSq[index] * 100 > lengthSq[next] * 75 && lengthSq[next] * 100 > lengthSq[index] * 75
               && dot[index] * dot[index] < (lengthSq[index] * lengthSq[next] >> 4) * 1) {
            int error = ratio * orthogonality - 10000;
            if(error < 0) {
               error *= -1;
            }

            if(error < bestError) {
               bestError = error;
               bestSide = index;
               bestNext = next;
            }
         }

         ++index;
         if(earlyExit) {
            break;
         }
      }

      if(bestSide != -1 && bestNext != -1) {
         int opposite = bestNext + 1 & 3;
         int fourth = opposite + 1 & 3;
         int reference = bestSide;
         if(lengthSq[reference] * 10 * 10 < lengthSq[opposite] * 8 * 8 || lengthSq[opposite] * 10 * 10 < lengthSq[reference] * 8 * 8
               || lengthSq[reference] * 10 * 10 < lengthSq[fourth] * 8 * 8 || lengthSq[fourth] * 10 * 10 < lengthSq[reference] * 8 * 8) {
            // rebuild the fourth corner as a parallelogram from the best right angle
            xs[fourth] = xs[opposite] + dx[reference];
            ys[fourth] = ys[opposite] + dy[reference];
            points[offset] = xs[0];
            points[offset + 3] = xs[1];
            points[offset + 6] = xs[2];
            points[offset + 9] = xs[3];
            points[offset + 1] = ys[0];
            points[offset + 4] = ys[1];
            points[offset + 7] = ys[2];
            points[offset + 10] = ys[3];
         }

         return 0;
      }

      return -1;
   }

   int scanRuns(int start, int step, int length) {
      boolean earlyExit = Config.earlyExit;
      int lastStep = step - 1;
      if(start == -1) {
         this.runLengths[0] = length + step + 1;
         return 1;
      }

      int spareCount = 0;
      int runCount = 0;
      int pos = start;
      int end = start + length;
      // sentinels so that every scan stops before the end of the line
      this.imageData[end - 2] |= 1;
      this.imageData[end - 1] &= 0xfe;

      while(true) {
         if((pos & 3) != 0 && (this.imageData[pos] & 1) != 0) {
            ++pos;
            if(!earlyExit) {
               continue;
            }
         }

         if((this.imageData[pos] & 1) != 0) {
            // skip four set pixels at a time
            int wordPos = pos;
            int word = (this.imageData[wordPos] << 24) + (this.imageData[wordPos + 1] << 16) + (this.imageData[wordPos + 2] << 8) + this.imageData[wordPos + 3];
            while((word & 0x1010101) == 16843009) {
               wordPos += 4;
               word = (this.imageData[wordPos] << 24) + (this.imageData[wordPos + 1] << 16) + (this.imageData[wordPos + 2] << 8) + this.imageData[wordPos + 3];
               if(earlyExit) {
                  break;
               }
            }

            pos = wordPos;
            do {
               if((this.imageData[pos] & 1) == 0) {
                  break;
               }

               ++pos;
            } while(!earlyExit);
         }

         this.runLengths[runCount++] = pos - start;
         if(pos >= end - 1) {
            this.runLengths[runCount - 1] = length + step + 1;
            return runCount;
         }

         while((this.imageData[pos] & 1) == 0) {
            if(step > 0 && pos - start + lastStep < length - 1 && (this.imageData[pos + lastStep] & 1) == 0) {
               pos += step;
               if(!earlyExit) {
                  continue;
               }
            }

            ++pos;
            if(earlyExit) {
               break;
            }
         }

         this.runLengths[runCount++] = pos - start;
      }
   }

   int mergeSegments(int[] previousDepth, int[] previousSegments, int previousCount, int[] depth, int[] segments, int row, int runCount, int maxDepth, int width) {
      boolean earlyExit = Config.earlyExit;
      int prevPos = 1;
      int depthPos = 1;
      int runIndex = 0;
      int inSegment = 0;
      int segmentEnd = -1;
      int segmentIndex = -1;
      int segmentCount = 0;
      ++maxDepth;
      int x = 0;
      int segmentStart = 0;
      int runNumber = 0;

      while(runNumber < runCount) {
         scan:
         while(x < this.runLengths[runIndex]) {
            if(x > segmentEnd) {
               if(++segmentIndex < previousCount) {
                  segmentStart = previousSegments[3 * segmentIndex];
                  segmentEnd = previousSegments[3 * segmentIndex + 1];
                  if(earlyExit) {
                     segmentEnd = segmentStart = width + maxDepth + 9;
                  }
               } else {
                  segmentEnd = segmentStart = width + maxDepth + 9;
               }
            }

            int gapEnd = segmentStart < this.runLengths[runIndex] ? segmentStart : this.runLengths[runIndex];
            while(true) {
               gap: {
                  if(x < gapEnd) {
                     decrement: {
                        if(depth[depthPos - 1] > 1) {
                           depth[depthPos] = depth[depthPos - 1] - 1;
                           if(!earlyExit) {
                              break decrement;
                           }
                        }

                        depth[depthPos] = 0;
                        if(!earlyExit) {
                           break gap;
                        }
                     }

                     ++x;
                     ++depthPos;
                     ++prevPos;
                     if(!earlyExit) {
                        continue;
                     }
                  }
               }

               if(x < gapEnd) {
                  if(inSegment == 1) {
                     segments[3 * segmentCount + 1] = x - 1;
                     segments[3 * segmentCount + 2] = -1;
                     ++segmentCount;
                     inSegment = 0;
                  }

                  depthPos += gapEnd - x;
                  prevPos += gapEnd - x;
                  x = gapEnd;
                  if(!earlyExit) {
                     continue scan;
                  }
               }

               int overlapEnd = segmentEnd + 1 < this.runLengths[runIndex] ? segmentEnd + 1 : this.runLengths[runIndex];
               while(x < overlapEnd) {
                  int value;
                  if(previousDepth[prevPos] < previousDepth[prevPos - 1]) {
                     value = previousDepth[prevPos - 1];
                     if(earlyExit) {
                        value = previousDepth[prevPos];
                     }
                  } else {
                     value = previousDepth[prevPos];
                  }

                  if(inSegment == 1 && value < depth[depthPos - 1]) {
                     value = depth[depthPos - 1];
                  }

                  depth[depthPos] = value - 1;
                  update: {
                     if(depth[depthPos] == 0) {
                        if(inSegment != 1) {
                           break update;
                        }

                        segments[3 * segmentCount + 1] = x - 1;
                        segments[3 * segmentCount + 2] = -1;
                        ++segmentCount;
                        inSegment = 0;
                        if(!earlyExit) {
                           break update;
                        }
                     }

                     if(inSegment == 0) {
                        segments[3 * segmentCount] = x;
                        depth[depthPos - 1] = 0;
                        inSegment = 1;
                     }
                  }

                  ++x;
                  ++depthPos;
                  ++prevPos;
                  if(earlyExit) {
                     break;
                  }
               }

               if(x < this.runLengths[runIndex]) {
                  depth[depthPos] = 0;
                  if(0 < depth[depthPos - 1] - 1) {
                     depth[depthPos] = depth[depthPos - 1] - 1;
                  }

                  if(depth[depthPos] == 0 && inSegment == 1) {
                     segments[3 * segmentCount + 1] = x - 1;
                     segments[3 * segmentCount + 2] = -1;
                     ++segmentCount;
                     inSegment = 0;
                  }

                  ++x;
                  ++depthPos;
                  ++prevPos;
                  if(earlyExit) {
                     break;
                  }
               }

               continue scan;
            }

            break;
         }

         ++runIndex;
         if(++runNumber >= runCount) {
            return segmentCount;
         }

         if(inSegment == 0) {
            segments[3 * segmentCount] = x;
            if(x > 0) {
               depth[depthPos - 1] = 0;
            }

            inSegment = 1;
         }

         prevPos += this.runLengths[runIndex] - x;
         do {
            depth[depthPos++] = maxDepth;
            ++x;
         } while(x < this.runLengths[runIndex]);

         ++runIndex;
         ++runNumber;
         if(earlyExit) {
            return segmentCount;
         }
      }

      return segmentCount;
   }

   int matchEdges(int row, int[] previousSegments, int previousCount, int[] currentSegments, int currentCount, int[] candidates, int candidateCount, int refX, int refY) {
      boolean earlyExit = Config.earlyExit;
      int previousPos = 0;
      int currentPos = 0;
      int previousIndex = 0;
      int currentIndex = 0;

      while(previousIndex < previousCount && currentIndex < currentCount) {
         if(previousSegments[previousPos] < currentSegments[currentPos]) {
            if(previousSegments[previousPos + 1] + 1 < currentSegments[currentPos]) {
               ++previousIndex;
               previousPos += 3;
               if(!earlyExit) {
                  continue;
               }
            }

            if(currentSegments[currentPos + 2] < 0) {
               currentSegments[currentPos + 2] = previousSegments[previousPos + 2];
               candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
               if(earlyExit) {
                  this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
               }
            } else {
               this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
            }

            if(previousSegments[previousPos + 1] < currentSegments[currentPos + 1]) {
               ++previousIndex;
               previousPos += 3;
               if(!earlyExit) {
                  continue;
               }
            }

            ++currentIndex;
            currentPos += 3;
            if(!earlyExit) {
               continue;
            }
         }

         if(currentSegments[currentPos + 1] + 1 < previousSegments[previousPos]) {
            if(currentSegments[currentPos + 2] < 0) {
               candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
            }

            ++currentIndex;
            currentPos += 3;
            if(!earlyExit) {
               continue;
            }
         }

         if(currentSegments[currentPos + 2] < 0) {
            currentSegments[currentPos + 2] = previousSegments[previousPos + 2];
            candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
            if(earlyExit) {
               this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
            }
         } else {
            this.linkGroups(candidates, previousSegments[previousPos + 2], currentSegments[currentPos + 2]);
         }

         if(previousSegments[previousPos + 1] < currentSegments[currentPos + 1]) {
            ++previousIndex;
            previousPos += 3;
            if(!earlyExit) {
               continue;
            }
         }

         ++currentIndex;
         currentPos += 3;
         if(earlyExit) {
            break;
         }
      }

      while(currentIndex < currentCount) {
         candidateCount = this.recordCandidate(candidates, candidateCount, row, currentSegments, currentPos, refX, refY);
         ++currentIndex;
         currentPos += 3;
         if(earlyExit) {
            break;
         }
      }

      return candidateCount;
   }

   int recordCandidate(int[] candidates, int candidateCount, int row, int[] segments, int pos, int refX, int refY) {
      boolean earlyExit = Config.earlyExit;
      // each candidate holds 12 values per direction, then its distance and last row
      int stride = 74;
      int directions = 6;
      if(this.pass == 2 && this.symbology != 2) {
         stride = 14;
         directions = 1;
      }

      if(segments[pos + 2] < 0) {
         int base = candidateCount * stride;
         if(candidates[base + directions * 12 + 1] != 0) {
            int reused = this.findBestRow(candidates, candidateCount, row);
            segments[pos + 2] = reused;
            base = reused * stride;
            if(earlyExit) {
               segments[pos + 2] = candidateCount++;
            }
         } else {
            segments[pos + 2] = candidateCount++;
         }

         int direction = 0;
         while(direction < directions) {
            int dx = this.dirX[direction];
            int dy = this.dirY[direction];
            int cell = base + direction * 12;
            int segmentEnd = segments[pos + 1];
            candidates[cell + 9 + 0] = segmentEnd;
            candidates[cell + 0 + 0] = segmentEnd;
            int segmentStart = segments[pos];
            candidates[cell + 6 + 0] = segmentStart;
            candidates[cell + 3 + 0] = segmentStart;
            candidates[cell + 9 + 1] = row;
            candidates[cell + 6 + 1] = row;
            candidates[cell + 3 + 1] = row;
            candidates[cell + 0 + 1] = row;
            candidates[cell + 0 + 2] = dy * segments[pos + 1] + dx * row;
            candidates[cell + 3 + 2] = -dx * segments[pos] + dy * row;
            candidates[cell + 6 + 2] = -dy * segments[pos] - dx * row;
            candidates[cell + 9 + 2] = dx * segments[pos + 1] - dy * row;
            ++direction;
            if(earlyExit) {
               break;
            }
         }

         candidates[base + direction * 12] = Math.abs(segments[pos] - refX) + Math.abs(row - refY);
         candidates[base + direction * 12 + 1] = row;
         if(!earlyExit) {
            return candidateCount;
         }
      }

      int base = segments[pos + 2] * stride;
      // follow merged candidates to their target
      while(candidates[base + 0] < -4000) {
         segments[pos + 2] = candidates[base + 1];
         base = candidates[base + 1] * stride;
         if(earlyExit) {
            break;
         }
      }

      int direction = 0;
      while(direction < directions) {
         int dx = this.dirX[direction];
         int dy = this.dirY[direction];
         int cell = base + direction * 12;
         int extent0 = dy * segments[pos + 1] + dx * row;
         if(candidates[cell + 0 + 2] < extent0) {
            candidates[cell + 0 + 2] = extent0;
            candidates[cell + 0] = segments[pos + 1];
            candidates[cell + 1] = row;
         }

         int extent1 = -dx * segments[pos] + dy * row;
         if(candidates[cell + 3 + 2] < extent1) {
            candidates[cell + 3 + 2] = extent1;
            candidates[cell + 3] = segments[pos];
            candidates[cell + 4] = row;
         }

         int extent2 = -dy * segments[pos] - dx * row;
         if(candidates[cell + 6 + 2] < extent2) {
            candidates[cell + 6 + 2] = extent2;
            candidates[cell + 6] = segments[pos];
            candidates[cell + 7] = row;
         }

         int extent3 = dx * segments[pos + 1] - dy * row;
         if(candidates[cell + 9 + 2] < extent3) {
            candidates[cell + 9 + 2] = extent3;
            candidates[cell + 9] = segments[pos + 1];
            candidates[cell + 10] = row;
         }

         ++direction;
         if(earlyExit) {
            break;
         }
      }

      int distance = Math.abs(segments[pos] - refX) + Math.abs(row - refY);
      if(candidates[base + directions * 12] > distance) {
         candidates[base + directions * 12] = distance;
      }

      candidates[base + directions * 12 + 1] = row;
      return candidateCount;
   }

   int findBestRow(int[] candidates, int count, int row) {
      boolean earlyExit = Config.earlyExit;
      // with no stale slot, the spare last slot, which no list reads
      int result = count;
      int[] best = new int[2];
      int stride = 74;
      int directions = 6;
      if(this.pass == 2 && this.symbology != 2) {
         stride = 14;
         directions = 1;
      }

      int found = 0;
      int index = 0;
      while(index < count) {
         int base = index * stride;
         check: {
            if(candidates[base + directions * 12 + 1] < row - 1) {
               if(candidates[base + 0] < -4000) {
                  return index;
               }

               if(found == 0) {
                  best[0] = index;
                  best[1] = candidates[base + directions * 12];
                  result = index;
                  ++found;
                  if(!earlyExit) {
                     break check;
                  }
               }

               int chosen;
               if(best[1] > candidates[base + directions * 12]) {
                  chosen = best[0];
                  if(!earlyExit) {
                     return chosen;
                  }
               }

               chosen = index;
               return chosen;
            }
         }

         ++index;
         if(earlyExit) {
            break;
         }
      }

      return result;
   }

   void linkGroups(int[] candidates, int first, int second) {
      boolean earlyExit = Config.earlyExit;
      int stride = 74;
      int directions = 6;
      if(this.pass == 2 && this.symbology != 2) {
         stride = 14;
         directions = 1;
      }

      int firstBase = first * stride;
      while(candidates[firstBase + 0] < -4000) {
         first = candidates[firstBase + 1];
         firstBase = first * stride;
         if(earlyExit) {
            break;
         }
      }

      int secondBase = second * stride;
      while(candidates[secondBase + 0] < -4000) {
         second = candidates[secondBase + 1];
         secondBase = second * stride;
         if(earlyExit) {
            break;
         }
      }

      if(first == second) {
         return;
      }

      int target = firstBase;
      int source = secondBase;
      int n = 0;
      while(n < 4 * directions) {
         if(candidates[target + 2] < candidates[source + 2]) {
            candidates[target + 2] = candidates[source + 2];
            candidates[target + 0] = candidates[source + 0];
            candidates[target + 1] = candidates[source + 1];
         }

         target += 3;
         source += 3;
         ++n;
         if(earlyExit) {
            break;
         }
      }

      if(candidates[target + 0] > candidates[source + 0]) {
         candidates[target + 0] = candidates[source + 0];
      }

      if(candidates[target + 1] < candidates[source + 1]) {
         candidates[target + 1] = candidates[source + 1];
      }

      // mark the second group as merged into the first
      candidates[secondBase + 0] = -4001;
      candidates[secondBase + 1] = first;
   }

   boolean buildPerspective(int index) {
      boolean earlyExit = Config.earlyExit;
      int[][] corners = new int[4][2];
      Real[][] values = new Real[4][2];
      int n = 0;
      while(n < 4) {
         this.transforms[n].mapPointForward(0, 0, corners[n]);
         values[n][0] = Real.fromFraction(corners[n][0], 256L);
         values[n][1] = Real.fromFraction(corners[n][1], 256L);
         ++n;
         if(earlyExit) {
            break;
         }
      }

      PerspectiveTransform transform = new PerspectiveTransform();
      transform.combineStates(values[1], values[0], values[2], values[3]);
      this.gridMatrix = transform;
      // area of the quadrilateral
      this.pointCount = 0;
      int k = 0;
      while(k < 4) {
         int next = (k + 1) % 4;
         this.pointCount += (corners[next][1] + corners[k][1] >> 8) * (corners[next][0] - corners[k][0] >> 8);
         ++k;
         if(earlyExit) {
            break;
         }
      }

      this.pointCount /= 2;
      if(this.pointCount < 0) {
         this.pointCount = -this.pointCount;
      }

      Real size = new Real(Real.sqrt(Real.valueOf(this.pointCount)));
      PerspectiveTransform scaled = new PerspectiveTransform();
      scaled.scaleLinear(Real.divide(Real.ONE, size));
      scaled.multiplyState(transform);
      PerspectiveTransform result = new PerspectiveTransform();
      result.computeCoefficients(scaled);
      TransformCache.resetRow(index, result);
      return true;
   }

   boolean locateFinders() {
      boolean earlyExit = Config.earlyExit;
      int[] first = new int[2];
      int[] second = new int[2];
      int near = 200;
      int far = 800;
      int threshold = 80;
      this.transforms[0].mapPointForward(0, 2, first);
      this.transforms[1].mapPointForward(0, 2, second);
      this.moduleStep = Math.abs(first[1] - second[1]) / (this.moduleCount * 4 + 17);
      int shift = this.countHalvings(this.moduleStep, 512);
      int expected = (this.moduleStep >> shift) * 9 + 128 >> 8;
      int[] corner = new int[2];
      int[] scaled = new int[2];
      int[] bounds = new int[6];
      int[] offset = new int[2];
      int count = 0;
      int block = 0;

      while(block < 4) {
         this.cornerFlags[block] = 0;
         setBounds: {
            thirdCase: {
               secondCase: {
                  switch(block) {
                  case 0:
                     bounds[0] = -near;
                     bounds[1] = -far;
                     bounds[2] = far;
                     bounds[3] = near;
                     if(earlyExit) {
                        break;
                     }

                     break setBounds;
                  case 1:
                     break;
                  case 2:
                     break secondCase;
                  case 3:
                     break thirdCase;
                  default:
                     break setBounds;
                  }

                  bounds[0] = -near;
                  bounds[1] = -near;
                  bounds[2] = far;
                  bounds[3] = far;
                  if(!earlyExit) {
                     break setBounds;
                  }
               }

               bounds[0] = -far;
               bounds[1] = -near;
               bounds[2] = near;
               bounds[3] = far;
               if(!earlyExit) {
                  break setBounds;
               }
            }

            bounds[0] = -far;
            bounds[1] = -far;
            bounds[2] = near;
            bounds[3] = near;
         }

         setOffset: {
            thirdOffset: {
               secondOffset: {
                  switch(block) {
                  case 0:
                     offset[0] = 350;
                     offset[1] = -350;
                     if(earlyExit) {
                        break;
                     }

                     break setOffset;
                  case 1:
                     break;
                  case 2:
                     break secondOffset;
                  case 3:
                     break thirdOffset;
                  default:
                     break setOffset;
                  }

                  offset[0] = 350;
                  offset[1] = 350;
                  if(!earlyExit) {
                     break setOffset;
                  }
               }

               offset[0] = -350;
               offset[1] = 350;
               if(!earlyExit) {
                  break setOffset;
               }
            }

            offset[0] = -350;
            offset[1] = -350;
         }

         this.transforms[block].mapPointForward(shift, 2, corner);
         scaled[0] = corner[0] * 100 >> 8;
         scaled[1] = corner[1] * 100 >> 8;
         if(!this.refinePattern(block, shift, scaled, bounds, offset, expected, 0)) {
            return false;
         }

         if(this.cornerFlags[block] < threshold) {
            ++count;
         }

         ++block;
         if(earlyExit) {
            break;
         }
      }

      if(count == 0) {
         int lowestScore = 1000;
         int lowestBlock = -1;
         int k = 0;
         while(k < 4) {
            if(this.cornerFlags[k] >= 200) {
               ++count;
            }

            if(this.cornerFlags[k] < lowestScore) {
               lowestScore = this.cornerFlags[k];
               lowestBlock = k;
            }

            ++k;
            if(earlyExit) {
               break;
            }
         }

         if(lowestBlock != -1 && count == 3) {
            this.cornerFlags[lowestBlock] = 0;
            if(!earlyExit) {
               return true;
            }
         }

         if(this.cornerFlags[lowestBlock] < threshold) {
            this.cornerFlags[lowestBlock] = 0;
            if(!earlyExit) {
               return true;
            }
         }

         this.cornerFlags[3] = 0;
         return true;
      }

      return true;
   }

/**
 * Locates pattern centres, estimates binarization thresholds and searches for
 * alignment patterns in a sampled image.
 */

  boolean refinePattern(int index, int bits, int[] patterns, int[] range, int[] offset, int strip, int flags)
  {
    int fraction = (flags == 0) ? 9 : 5;
    Bounds bounds = new Bounds();

    byte[][] source = new byte[1][];

    bounds.left   = (patterns[0] + range[0]*strip/fraction)/100;
    bounds.top    = (patterns[1] + range[1]*strip/fraction)/100;
    bounds.right  = (patterns[0] + range[2]*strip/fraction)/100;
    bounds.bottom = (patterns[1] + range[3]*strip/fraction)/100;

    prepareBinary(bits, 2,bounds, source);

    int width = bounds.width();
    int height = bounds.height();

    int[] point = new int[2];

    Point first = new Point(width, height);
    Point dest = new Point(bounds.left,bounds.top);
    
    int pivot = estimateCenter(bits, source[0], bounds, point);

    cornerFlags[index] = measureContrast(bounds, source[0], pivot, point);

    activeTransforms[index].mapPointInverse(bits, 2, (point[0] + (dest.xPos<<8)), (point[1] + (dest.yPos<<8)));

    return true;
  }
  
  /**
   * Measure the degree of bimodalism (intensity separation) between "dark"
   * and "light" regions within a pattern sampling window.  This is used to
   * both quantify the degree of binarization and determine overall viability.
   */
  
  int measureContrast(Bounds bounds, byte[] grey, int reference, int[] center)
  {
    long width = bounds.right - bounds.left;
    long rowstride = (width+3) & ~3L;
    long height = bounds.bottom - bounds.top;
    long size = moduleStep;

    long quartWidth = size*3/2;
    
    long x1 = (centerX - quartWidth + 0x100) >> 8;
    long x4 = (centerX + quartWidth) >> 8;
    long y1 = (centerY - quartWidth + 0x100) >> 8;
    long y4 = (centerY + quartWidth) >> 8;
    
    if (y4 >= width)  y4 = width-1; 
    if (x4 >= height) x4 = height-1; 
    if (y1 <= 0)      y1 = 0; 
    if (x1 <= 0)      x1 = 0; 

    long areaInner = (y4-y1)*(x4-x1), countBlack = 0;
    
    for (long x = x1; x < x4; x++) {
      int pos = (int) (x*rowstride + y1);
      for (long y = y1; y < y4; y++) {
        if (grey[pos++] < reference) countBlack++;
      }
    }

    long countWhite = areaInner - countBlack;
    
    long x1gap1 = -1, x1gap2 = -1, x2gap1 = -1, x2gap2 = -1;
    long y1gap1 = -1, y1gap2 = -1, y2gap1 = -1, y2gap2 = -1;
    
    if ((((centerX - quartWidth + 0x80) & 0xFF) > 0x7F) && 
        (((centerX - quartWidth) & 0xFF) < 0x40)) 
      x1gap2 = (centerX - quartWidth) >> 8;
    
    if ((((centerX + quartWidth) & 0xFF) < 0xC0) && 
        (((centerX + quartWidth) & 0xFF) > 0x40)) 
      x2gap2 = (centerX + quartWidth) >> 8;
    
    if ((((centerY - quartWidth + 0x80) & 0xFF) > 0x7F) && 
        (((centerY - quartWidth) & 0xFF) < 0x40)) 
      y1gap2 = (centerY - quartWidth) >> 8;
    
    if ((((centerY + quartWidth) & 0xFF) < 0xC0) && 
        (((centerY + quartWidth) & 0xFF) > 0x40)) 
      y2gap2 = (centerY + quartWidth) >> 8;

    
    // Widen the window to a middle ring around the center, skipping the
    // rows and columns that straddle the inner window's border, and count
    // the light pixels there.

    quartWidth = size*5/2;
    
    x1 = (centerX - quartWidth + 0x100) >> 8;
    x4 = (centerX + quartWidth) >> 8;
    y1 = (centerY - quartWidth + 0x100) >> 8;
    y4 = (centerY + quartWidth) >> 8;
    
    if (y4 >= width)  y4 = width-1; 
    if (x4 >= height) x4 = height-1; 
    if (y1 <= 0)      y1 = 0; 
    if (x1 <= 0)      x1 = 0; 

    long areaMiddle = 0, countWhite2 = 0;
    
    for (long x = x1; x < x4; x++) {
      if ((x != x1gap2) && (x != x2gap2)) { 
        int pos = (int) (x*rowstride + y1);
        for (long y = y1; y < y4; y++)  {
          if ((y == y1gap2) || (y == y2gap2)) { pos++; continue; }
          if (grey[pos++] >= reference) countWhite2++;
          areaMiddle++;
        }
      }
    }
    
    long contrast1 = countWhite2 - countWhite;  
    long excess = areaMiddle - areaInner - contrast1;
    long adjusted = countWhite + (areaMiddle - areaInner - contrast1);

    if ((((centerX - quartWidth + 0x80) & 0xFF) > 0x7F) && 
        (((centerX - quartWidth) & 0xFF) < 0x40)) 
      x1gap1 = (centerX - quartWidth) >> 8;
    
    if ((((centerX + quartWidth) & 0xFF) < 0xC0) && 
        (((centerX + quartWidth) & 0xFF) > 0x40)) 
      x2gap1 = (centerX + quartWidth) >> 8;
    
    if ((((centerY - quartWidth + 0x80) & 0xFF) > 0x7F) && 
        (((centerY - quartWidth) & 0xFF) < 0x40)) 
      y1gap1 = (centerY - quartWidth) >> 8;
    
    if ((((centerY + quartWidth) & 0xFF) < 0xC0) && 
        (((centerY + quartWidth) & 0xFF) > 0x40)) 
      y2gap1 = (centerY + quartWidth) >> 8;
    

    quartWidth = size*7/2;
    
    x1 = (centerX - quartWidth + 0x100) >> 8;
    x4 = (centerX + quartWidth) >> 8;
    y1 = (centerY - quartWidth + 0x100) >> 8;
    y4 = (centerY + quartWidth) >> 8;
    
    if (y4 >= width)  y4 = width-1; 
    if (x4 >= height) x4 = height-1; 
    if (y1 <= 0)      y1 = 0; 
    if (x1 <= 0)      x1 = 0; 

    long areaOuter = 0, countBlack3 = 0;
    
    for (long x = x1; x < x4; x++) {
      if ((x != x1gap2) && (x != x2gap2) && 
          (x != x1gap1) && (x != x2gap1)) {
        int pos = (int) (x*rowstride + y1);
        for (long y = y1; y < y4; y++) {
          if ((y == y1gap2) || (y == y2gap2) ||
              (y == y1gap1) || (y == y2gap1)) { pos++; continue; }
          if (grey[pos++] < reference) countBlack3++;
          areaOuter++;
        }
      }
    }
    
    long contrast2 = adjusted + (areaOuter - areaMiddle - (countBlack3 - (countBlack + excess)));
    
    if (areaOuter == 0) return 0;
    return (int) (255L * (areaOuter - contrast2) / areaOuter);
  }

  int centerX, centerY;
  
  /**
   * Evaluate a pattern sampling window to determine if a centered pattern element appears
   * within and, if so, determine the intensity threshold to decide between intensity
   * values designated "dark" versus "light".
   */

  int estimateCenter(int bits, byte[] grey, Bounds bounds, int[] center)
  {
    int threshold = 0, hits = 0, hitterRow = 0, hitterColumn = 0, sampleArea = 0;

    int moduleSize1 = moduleStep >> bits;
    int modules = moduleSize1 >> 8, moduleHalf = (3*moduleSize1) >> 8;
    
    threshold = estimateThreshold(
        grey, bounds, moduleHalf*moduleHalf + ((24*moduleSize1)>>8)); 
    
    int boundsWidth = bounds.width();
    int rowstride = (boundsWidth+3)/4 * 4;
    int boundsHeight = bounds.height();

    int moduleCenter = ((5*moduleSize1)>>8) - 1;
    int strict = (5*moduleSize1)>>9;

    int xi, yi, i;
    
    // Scan the pattern region and empirically register which areas appear
    // to have dark black pixels indicative of where the central dark module
    // would be.
    
    threshold += 2; hits = moduleCenter+2; 
    
    for (i = 0; hits > moduleCenter+1 && i++ < 3; ) {

      // Lower the threshold while too many dark runs are found.
      
      threshold -= 2; hitterRow = 0; hitterColumn = 0; hits = 0;
      
      for (yi = 1; yi < boundsHeight-1; yi++) {
        int pos = yi*rowstride + 1;
        for (xi = 1; xi < boundsWidth-1; ) {
          if (grey[pos] < threshold) {
            int k1 = 0;
            while ((grey[pos] < threshold) && (xi < boundsWidth-1)) {
              k1++;pos++;xi++;
            }
            if (k1 > strict) {
              // Accumulate the midpoint of the dark run.
              hitterColumn += ((xi<<8) - (k1<<7));
              hitterRow += (yi<<8);
              hits++;
            }
          }
          pos++; xi++;
        }
      }
    }
    
    if (hits == 0) return 0;
    
    for (i = 0; hits < moduleCenter && i++ < 3; ) {
      // Raise the threshold while too few dark runs are found.
      threshold+=2; hitterRow = 0; hitterColumn = 0; hits = 0;
      for (yi = 1; yi < boundsHeight-1; yi++) {
        int pos = yi*rowstride + 1;
        for (xi = 1; xi < boundsWidth-1; ) {
          if (grey[pos] < threshold) {
            int k1 = 0;
            while ((grey[pos] < threshold) && (xi < boundsWidth-1)) {
              k1++;pos++;xi++;
            }
            if (k1 > strict) {
              hitterColumn += ((xi<<8) - (k1<<7));
              hitterRow += (yi<<8);
              hits++;
            }
          }
          pos++; xi++;
        }
      }
    }
    
    center[0] = hitterColumn / hits; center[1] = hitterRow / hits; sampleArea = (4*moduleSize1);
    
    int x2, x3, y2, y3;
        
    y2 = (center[1]-sampleArea+256) >> 8;
    y3 = (center[1]+sampleArea) >> 8;
    x2 = (center[0]-sampleArea+256) >> 8;
    x3 = (center[0]+sampleArea) >> 8;
    
    // Correct extreme values for row and column sample positions to within
    // the margins of the immediate region.
    
    if (y2 < 1) y2 = 1;
    if (y3 > boundsHeight -2) y3 = boundsHeight-2; 
    if (x2 < 1) x2 = 1;
    if (x3 > boundsWidth - 1) x3 = boundsWidth-1; 

    // Determine the center of a black region by averaging all coordinates in any
    // sampled region that is deemed "black".
    
    int offset = 0;
    int xCorrectionPos = 0, yCorrectionPos = 0, darkCount = 0;
    
    for (yi = y2; yi <= y3; yi++) {
      offset = yi*rowstride + x2;
      for (xi = x2; xi <= x3; xi++)  {
        if (grey[offset++] < threshold) {
          xCorrectionPos += xi;
          yCorrectionPos += yi; 
          darkCount++;
        }
      }
    }
    
    if (darkCount == 0) return 0;
    
    center[0] = (xCorrectionPos<<8)/darkCount;
    center[1] = (((boundsHeight-1)*darkCount - yCorrectionPos)<<8)/darkCount;

    centerX = ((yCorrectionPos<<8)/darkCount);
    centerY = ((xCorrectionPos<<8)/darkCount);
    
    return threshold; 
  }
  

  /**
   * Estimates a threshold of confidence for binarizing the light dark regions within a specified
   * pattern distribution image.
   */
  int estimateThreshold(byte[] image, Bounds bounds, int limit)
  {
    int boundsWidth = bounds.width();
    int rowstride = (boundsWidth+3)>> 2 << 2;
    int boundsHeight = bounds.height();

    int minOffset = 0, trivialOffset = 0, offset = 9999999;
    int minimumValue = 0;
    short lightValue = 0;
    short[] hist = new short[64];


    // Build a histogram of the grey scale brightness values.
    for (int y = 0; y < boundsHeight; y++) {
      for (int x = boundsWidth-1, xi = y*rowstride; x >= 0; x--)
      {
        hist[image[xi++]]++; 
      }
    }

    // Break at an intensity whose value covers a minimum number of items.
    for (int xi = 0; xi < 64; xi++) {
      minimumValue += hist[xi];
      if (minimumValue >= limit) {minOffset = xi; break;}
    }
    
    // Find the most populated bin above it; the threshold lies midway
    // between both.
    
    for (int xi = minOffset+1; xi < 64; xi++) {        
      if (hist[xi] > lightValue) 
        {lightValue = hist[xi]; trivialOffset = xi;} }
    
    return (trivialOffset+minOffset)>>1; 
    
  }

  /**
   * Resamples the given region of the image through the inverse cell
   * transform into a binarization buffer.
   */
  void prepareBinary(int bits, int polys, Bounds bounds, byte[][] output)
  {
  PerspectiveTransform p1x = new PerspectiveTransform();
  TransformCache.loadInverseCell(bits, polys, p1x);

  p1x.exportState();

  int width = (bounds.width()+3)/4 * 4;
  output[0] = new byte[width * bounds.height()];

  interpolateRows(imageData, imageSize, p1x, bounds, output[0]);

  }

 
  /**
   * Rotates the corner candidates so that the lowest scoring one comes last,
   * estimates the fourth corner and sets up the layer layout for the corner
   * that lies furthest along the diagonal.
   */
  
  int arrangeCorners()
  {
    TransformCache[] base = new TransformCache[4];
    int[] order = new int[4];
        
    int j1 = 0, j2 = 1000, k1 = -1;
    
    for (int i=0; i<4; i++) {
      if (cornerFlags[i] <= 0) {
        j1++;
        k1 = i; j2 = -1000;
        continue;
      }
      if (j2 > cornerFlags[i]) { k1 = i; j2 = cornerFlags[i];}
    }

    if (j1 > 1) return 0;
    
    if (k1 != 3) {
      for (int k = 0; k < 4; k++) {
        base[k] = activeTransforms[(k+k1+1)&3];
        order[k] = cornerFlags[(k+k1+1)&3];
      }
      
      for (int k = 0; k < 4; k++) {
        activeTransforms[k] = base[k];
        cornerFlags[k] = order[k];
      }

      for (int k = 0; k < 4; k++) {
        base[k] = transforms[(k+k1+1)&3];
      }
      for (int k = 0; k < 4; k++) {
        transforms[k] = base[k];
      }
      
    }

    int[][] coords = new int[4][2];

    activeTransforms[0].mapPointForward(0, 2, coords[0]);
    activeTransforms[1].mapPointForward(0, 2, coords[1]);
    activeTransforms[2].mapPointForward(0, 2, coords[2]);
    
    if (Math.abs(coords[1][0]-coords[2][0]) > Math.abs(coords[1][0]-coords[0][0])) {
      coords[3][0] = coords[2][0];
      coords[3][1] = coords[0][1];
    } else  {
      coords[3][0] = coords[0][0];
      coords[3][1] = coords[2][1];
    }

    activeTransforms[3].mapPointInverse(0, 2, coords[3][0], coords[3][1]);

    int max4 = -10000;
    int corner = 0;
    
    for (int k = 0; k < 4; k++) {
      int v4 = coords[k][0] + coords[k][1];
      if (max4 < v4) {max4 = v4; corner = k;}
    }    
    
    // Choose the left and right layer patterns for the corner that was found.

    Real rightPiece = new Real();
    Real leftPiece = new Real();

        switch(corner) {
        case 0:
            leftPiece.set(Real.SECONDARY);
            Real.invert(leftPiece);
            rightPiece.set(Real.PRIMARY);
            break;
        case 1:
            leftPiece.set(Real.PRIMARY);
            rightPiece.set(Real.SECONDARY);
            Real.invert(rightPiece);
            break;
        case 2:
            leftPiece.set(Real.SECONDARY);
            rightPiece.set(Real.PRIMARY);
            break;
        case 3:
            leftPiece.set(Real.PRIMARY);
            rightPiece.set(Real.SECONDARY);
            break;
        }

    PerspectiveTransform x = new PerspectiveTransform();
    Real rotLayers[] = new Real[6];

    for (int i = 0; i < rotLayers.length; i++) {
      rotLayers[i] = new Real();
    }
    
    rotLayers[0].set(Real.PRIMARY);
    rotLayers[1].set(Real.PRIMARY);

    rotLayers[2].set(rightPiece);

    rotLayers[5].set(rightPiece);

    rotLayers[4].set(leftPiece);
    
    Real.invert(leftPiece);
    
    rotLayers[3].set(leftPiece);

    x.setFields(rotLayers);

    PerspectiveTransform p2 = new PerspectiveTransform();
    TransformCache.loadBaseCell(2, p2);
    p2.multiplyState(x);

    TransformCache.resetRow(3, p2);

    return 1;

  }

  /**
   * Search for an alignment pattern within a specified search window, 
   * starting from the provided coordinate position.
   */
  int searchAlignment(IntegralImage image, Point ptPixelSize, Point startOffset, 
      int moduleCount, int symBits, Point startCoord, int range, 
      int[] alignment, int[] alignScore, Bounds alignWindow)
  {
    int maxRadius = 50; 
    
    int[] profile = new int[maxRadius];
    int moduleRadius = buildWeights(symBits, moduleCount, profile);

    Bounds roi = new Bounds();
    
    int[] absDiff = new int[maxRadius];
    int[] diff = new int[maxRadius];
    int[] sumInfo = new int[2];

    int moduleCountAdjusted = 0;
    
    diff[moduleRadius-1] = profile[moduleRadius-1];
    if (diff[moduleRadius-1] != 0) absDiff[moduleCountAdjusted++] = moduleRadius-1;
    
    for (int m = moduleRadius-2; m >= 0; m--) {
      diff[m] = profile[m] - profile[m+1];
      if (diff[m] != 0)
        absDiff[moduleCountAdjusted++] = m;
    }
    
    int centerWidth = ((moduleCount%2)==0) ? 2 : 1; 
    
    int k=0, w1 = 0, w2 = 0;
    
    for (k=0; k<moduleRadius; k++) {
      int side = 2*k + centerWidth;
      int t = side * side - (side-2) * (side-2);
      w1 += t * profile[k];
      w2 += t * profile[k] * profile[k];
    }

    int span = 2*(moduleRadius-1) + centerWidth; 
    int spanArea = span * span;

    int scale = (w2-w1/spanArea*w1)/spanArea*256/10000;
    int mean = w1/100;
    
    int rowstride = (ptPixelSize.xPos+3)/4*4;
    
    int startY = ptPixelSize.yPos-1 - (startCoord.yPos-startOffset.yPos)+startOffset.yPos;

    int left = Math.max(startCoord.xPos-range, startOffset.xPos+moduleRadius);
    int right = Math.min(startCoord.xPos+range, startOffset.xPos+ptPixelSize.xPos-moduleRadius-1);
    int top = Math.max(startY-range, startOffset.yPos+moduleRadius);
    int bottom = Math.min(startY+range, startOffset.yPos+ptPixelSize.yPos-moduleRadius-1);

    boolean found = false;
    
    alignWindow.setBounds(left, top, right, bottom);

    alignScore[0] = 0;
    
    int[] statsInfo = new int[3];

    int fy1 = 0, fy2 = 0, cx = 0;
    
    for (int y = top; y < bottom; y++) {
      for (int x = left; x <= right; x++) {
        // evaluate integral diffs at align test bounds for various
        // module radii (sizes)...  
        
        int sum2 = 0;
        for (int yi = 0; yi < moduleCountAdjusted; yi++) {
          k = absDiff[yi];
          roi.setBounds(x-k, y-k, (x+k)+centerWidth, (y+k)+centerWidth);
          image.computeRegionSum(roi, sumInfo);
          sum2 += sumInfo[0] * diff[k];
        }

        // then compute the statistical support within the full search window

        roi.setBounds(x-(moduleRadius-1), y-(moduleRadius-1), (x+(moduleRadius-1))+centerWidth, (y+(moduleRadius-1))+centerWidth); 
        image.computeRegionStats(roi, statsInfo);

        // Compare the weighted ring sums against the window's mean and variance
        // to rate how likely an alignment pattern is centered here.
        
        int sum = statsInfo[1], N = statsInfo[0];

        int xDist = ((statsInfo[2]<<8) - 256*sum*sum/N)/N; 
        
        if (xDist >= 2560) { 
          
          int xSum2 = (sum2<<8)/100;
          if (xSum2 <= mean*sum*256/N) {
            int gap = ((mean*sum<<8)/N - xSum2)/N; 
            int score = ((gap<<8)/scale*gap/xDist >> 1)+127;
          
            if (alignScore[0] < score) {
                alignScore[0] = score;

                // Store the candidate position relative to the start offset,
                // in 1/256 units with the y axis flipped.
                alignment[0] = ((x-startOffset.xPos)<<8)+((centerWidth-1)<<7);

                alignment[1] = ((ptPixelSize.yPos-1-y+startOffset.yPos)<<8)-((centerWidth-1)<<7);
                                    
                cx = x; fy1 = y;
              
                found = true;
            }
          }

        }
        
      }
    }

    return found ? 1:0;
  }

  /**
   * Computes a profile of expected module surroundings for a specified pattern and 
   * search window.
   */
  
  int buildWeights(int symBits, int moduleCount, int[] moduleWeight)
  {
    
    final int symbolWeight[] = {100, 100, 100, 0, 0, 100, 100, 0, 0, 0};

    final int parity[] = {100, 10, 0, 100, 100};

    final int dither[] = {130, 100, 70, 30, 0, 0};

    int[] topography = null;

    int coeff = 0;
        
    switch (symBits) {
    case 1:
      topography = symbolWeight;
      coeff = 10;
      break;
    case 2:
      topography = parity;
      coeff = 5;
      break;
    case 3:
      topography = dither;
      coeff = 6;
      break;
    default:
      topography = symbolWeight;
    }
    
    int radix = ((moduleCount%2)==0)?1:0;
    int moduleRadius = (moduleCount+1)/2;
    
    int k1, k2;
    
    for (int k = 0; k < moduleRadius; k++) {
     int yu = (2*k + radix)*1000*(coeff-1) / moduleCount - 500;
     if (yu > 0) {
                k1 = yu/1000;
                k2 = yu - k1*1000;
                moduleWeight[k] = (topography[k1] * (1000-k2) + topography[k1+1] * k2 + 500) / 1000;
            } else {
                moduleWeight[k] = topography[0];
            }
        }

        return moduleRadius;
    }

  int scaleBits ;

  int count ;
  int shiftX ;

  void interpolateRows(
    byte[] image,
    Point bounds,
    PerspectiveTransform curve,
    Bounds region,
    byte[] out
  ) {
    // Interpolate a quadrilateral region in the image, and output the
    // linearized bitmap into out.
    Bounds rowB = region ;
    int xRes = rowB.width() ;
    int yRes = rowB.height() ;

    int widX = 256 * (bounds.xPos - 2) ;
    int widY = 256 * (bounds.yPos - 2) ;
    int stride = (bounds.xPos + 3) / 4 * 4 ;
    int strideY = (bounds.yPos - 1) * stride ;
    int pixelCount = bounds.xPos * bounds.yPos ;

    int[] xArr = new int[xRes] ;
    int[] yArr = new int[xRes] ;

    for (int j = 0 ; j < yRes ; j++) {
      int startJ = (yRes - 1 - j) * ((xRes + 3) / 4) * 4 ;
      curve.ladderPoints(
        rowB.left, rowB.right - 1, rowB.top + j,
        xArr, yArr, j
        );
      boolean clipped =
        (yArr[0] < 0 || yArr[0] > widY ||
        xArr[0] < 0 || xArr[0] > widX) ||
        (yArr[xRes - 1] < 0 || yArr[xRes - 1] > widY ||
        xArr[xRes - 1] < 0 || xArr[xRes - 1] > widX) ;
      if (clipped) {
        for (int i = 0 ; i < xRes ; i++) {
          if ((yArr[i] < 0 || yArr[i] > widY ||
            xArr[i] < 0 || xArr[i] > widX)
            ) {
            out[startJ++] = 63 ;
            if (Config.j_performance_mode){
              int x = xArr[i] + 128 >> 8 ;
              int y = yArr[i] + 128 >> 8 ;
              out[startJ ++] = (byte) (image [
                (bounds.yPos - 1 - y) * stride + x] >> 1) ;
            }
          } else {
            int x = xArr[i] + 128 >> 8 ;
            int y = yArr[i] + 128 >> 8 ;
            out[startJ ++] = (byte) (image [
              (bounds.yPos - 1 - y) * stride + x] >> 1) ;
          }
          if (Config.j_performance_mode){
            break ;
          }
        }
      }
      if (!clipped || Config.j_performance_mode) {

        for (int i = 0 ; i < xRes ; i++) {
          int xSub = xArr[i] & 0xff ;
          int ySub = yArr[i] & 0xff ;
          int subX = 256 - xSub ;
          int subY = 256 - ySub ;
          int index0 = strideY - (yArr[i] >> 8) * stride + (xArr[i] >> 8) ;
          int index1 = index0 - stride ;

          if (index0 < 0 || index1 < 0 ||
            index0 >= pixelCount || index1 >= pixelCount) {
            out[startJ++] = (byte) 0 ;
            if (!Config.j_performance_mode){
              continue ;
            }
          }

          int sum =
            subX * subY * image[index0] +
            xSub * subY * image[index0 + 1] +
            subX * ySub * image[index1] +
            xSub * ySub * image[index1 + 1] ;
          out[startJ++] = (byte) (sum >> 18) ;

          if (Config.j_performance_mode){
            break ;
          }
        }
      }
      if (Config.j_performance_mode){
        break ;
      }
    }
  }

  void buildGrid() {
    if (moduleCount == 1)  count = 0 ;
    else count = moduleCount / 7 + 2 ;

    int i, j ;
    if (count>0) {
      rowOffsets = new int[count] ;
      transformSets = new TransformCache[count][count] ; ;
      for (int y = 0 ; y < count ; y++) {
        for (int x = 0 ; x < count ; x++) {
          transformSets[y][x] = new TransformCache () ;
          if (Config.j_performance_mode){
            break ;
          }
        }
        if (Config.j_performance_mode){
          break ;
        }
      }
    } else {
      return ;
    }

    columnOffsets = new int[gridSize] ;
    computeCellStarts(moduleCount, count, rowOffsets) ;

    for (i = 0 ; i < count - 1 ; i++) {
      int lo, hi ;
      if (i == 0){
        lo = 0 ;
        if (Config.j_performance_mode){
          lo = rowOffsets[i] ;
        }
      }
      else{
        lo = rowOffsets[i] ;
      }
      if (i < count - 2){
        hi = rowOffsets[i + 1] ;
        if (Config.j_performance_mode){
          hi = gridSize ;
        }
      }
      else{
        hi = gridSize ;
      }
      for (j = lo ; j < hi ; j++) {
        columnOffsets[j] = i ;
        if (Config.j_performance_mode){
          break ;
        }
      }
      if (Config.j_performance_mode){
        break ;
      }
    }

    int[] cornerX = new int[2] ;
    int[] cornerY = new int[2] ;
    int[] cornerX_2 = new int[2] ;
    int[] cornerY_2 = new int[2] ;

    activeTransforms [0].mapPointForward(0, 3, cornerX) ;
    activeTransforms [1].mapPointForward(0, 3, cornerX_2) ;
    activeTransforms [2].mapPointForward(0, 3, cornerY) ;
    activeTransforms [3].mapPointForward(0, 3, cornerY_2) ;

    int x0 = cornerX[0] ;
    int y0 = cornerX[1] ;
    int x1 = cornerX_2[0] ;
    int y1 = cornerX_2[1] ;
    int x2 = cornerY[0] ;
    int y2 = cornerY[1] ;
    int x3 = cornerY_2[0] ;
    int y3 = cornerY_2[1] ;

    int prevY0 = 0 ;
    int prevX0 = 0 ;
    int[] cPadded = new int[2] ;
    int Z2 = gridSize - 7 ;

    shiftX = countHalvings(maxModuleStep, 768) ;

    for (i = 0 ; i < count ; i++) {
      int nowV = rowOffsets[i] - 3 ;
      for (j = 0 ; j < count ; j++) {
        int nowU = rowOffsets[j] - 3 ;

        int nowY0 = y1 * (Z2 - nowV) * (Z2 - nowU) +
          y2 * (Z2 - nowV) * nowU +
          y0 * nowV * (Z2 - nowU) +
          y3 * nowV * nowU ;
        if (i > 0){
          int prevV = rowOffsets[i - 1] - 3 ;
          prevY0 = y1 * (Z2 - prevV) * (Z2 - nowU) +
            y2 * (Z2 - prevV) * nowU +
            y0 * prevV * (Z2 - nowU) +
            y3 * prevV * nowU ;
        }

        int nowX0 = x1 * (Z2 - nowV) * (Z2 - nowU) +
          x2 * (Z2 - nowV) * nowU +
          x0 * nowV * (Z2 - nowU) +
          x3 * nowV * nowU ;
        if (j > 0){
          int prevUd = rowOffsets[j - 1] - 3 ;
          prevX0 = x1 * (Z2 - nowV) * (Z2 - prevUd) +
            x2 * (Z2 - nowV) * prevUd +
            x0 * nowV * (Z2 - prevUd) +
            x3 * nowV * prevUd ;
        }

        int cVird = nowY0 ;
        if (i > 0){
          transformSets[i - 1][j].mapPointForward(0, 3, cPadded) ;
          cVird += cPadded[1] * Z2 * Z2 - prevY0 ;
        }
        int cUind = nowX0 ;
        if (j > 0){
          transformSets[i][j - 1].mapPointForward(0, 3, cPadded) ;
          cUind += cPadded[0] * Z2 * Z2 - prevX0 ;
        }
        transformSets[i][j].mapPointInverse(
          0, 3,
          (cUind + (Z2 * Z2 >> 1)) / (Z2 * Z2),
          (cVird + (Z2 * Z2 >> 1)) / (Z2 * Z2)
          ) ;

        if (i * j == 0 && (i + j) % (count - 1) == 0) {
        } else {
          refineCell(i, j, transformSets[i][j]) ;
        }

        if (Config.j_performance_mode){
          break ;
        }
      }

      if (Config.j_performance_mode){
        break ;
      }

    }
    inverted = true ;
  }

  void refineCell(int row, int col, TransformCache trans) {
    int tsz = moduleStep >> shiftX ;
    int border = (tsz * 17 / 10 + 128 >> 8) ;
    if (count > 2) {
      border = Math.min(border, 3 << 0) ;
    }
    int blockSize = (4 * tsz + 128 >> 8) ;
    int szIn = 2 * tsz + 256 * (border + 1) ;

    int[] centerXY = new int[2] ;
    trans.mapPointForward(shiftX, 3, centerXY) ;

    Bounds box = new Bounds() ;
    box.setBounds(
      centerXY[0] - szIn >> 8,
      centerXY[1] - szIn >> 8,
      centerXY[0] + szIn >> 8,
      centerXY[1] + szIn >> 8
      ) ;

    byte[][] P3 = new byte[1][] ;
    prepareBinary(shiftX, 3, box, P3) ;

    IntegralImage p10 = new IntegralImage() ;
    Point bounds10 = new Point(box.width(), box.height()) ;
    Point origin10 = new Point(box.left, box.top) ;
    p10.setup(P3 [0], bounds10, origin10, box) ;

    int[] max = new int[1] ;
    int[] finalXY = new int[2] ;
    int ret =
      searchAlignment(
        p10, bounds10, origin10, blockSize, 2,
        new Point(centerXY[0] >> 8, centerXY[1] >> 8),
        border, finalXY, max, new Bounds()) ;
    if (ret == 1) {
      trans.mapPointInverse(
        shiftX, 3,
        finalXY[0] + (origin10.xPos << 8),
        finalXY[1] + (origin10.yPos << 8)) ;
    }
  }

  void computeCellStarts(int n, int B, int[] Z) {
    int Y = 4 * n + 17 ;
    if (B <= 0) return ;
    Z[0] = 6 ;
    Z[B - 1] = Y - 7 ;
    if (B <= 2) return ;
    int avgCellSize = (Y - 13) / (B - 1) / 2 * 2 ;
    int smallCellSize ;
    int bigCellSize ;
    if (avgCellSize * (B - 1) == Y - 13) {
      smallCellSize = avgCellSize ;
      bigCellSize = avgCellSize ;
      if (Config.j_performance_mode){
        smallCellSize = avgCellSize + 2 ;
        bigCellSize = Y - 13 - (B - 2) * smallCellSize ;
      }
    } else {
      smallCellSize = avgCellSize + 2 ;
      bigCellSize = Y - 13 - (B - 2) * smallCellSize ;
    }
    Z[1] = Z[0] + bigCellSize ;
    for (int i = 2 ; i < B - 1 ; i++) {
      Z[i] = Z[i - 1] + smallCellSize ;
      if (Config.j_performance_mode){
        break ;
      }
    }
  }

  void initScale() {
    scaleBits = countHalvings(minModuleStep, 256) ;
    if (scaleBits < 3) scaleBits = 3 ;
    gridDims.xPos = scaledWidth >> scaleBits >> 8 ;
    gridDims.yPos = scaledHeight >> scaleBits >> 8 ;

    sampleY =
      (gridDims.xPos + 3) / 4 * 4 ;

    int pixelCount = sampleY * gridDims.yPos ;
    workBuffer = new byte[pixelCount] ;
    maskBuffer = new byte[pixelCount] ;
    sampleBuffer = new byte[pixelCount] ;

    sampleX =
      (imageSize.xPos + 3) / 4 * 4 ;

    blendEdgeMaps() ;

    BitmapBuffer.ThresholdBits(
      imageSize, imageData, scaleBits, gridDims, sampleBuffer) ;
  }

  int sampleLevel(int xFrac, int yFrac) {
    if (xFrac < 0 || yFrac < 0 ||
      xFrac >= scaledWidth - 256 || yFrac >= scaledHeight - 256)  return 255 ;

    // Bilinear interpolation.
    int yLimit = (imageSize.yPos - 1) ;
    int pixelFrac = xFrac >> 8 ;
    int pixelStartY = yLimit - (yFrac >> 8) ;
    int weightFracX = xFrac & 0xff ;
    int weightFracY = yFrac & 0xff ;
    int centerIndex = pixelStartY * sampleX + pixelFrac ;
    int topIndex = centerIndex - sampleX ;

    int v0 = imageData[centerIndex] ;
    int v1 = imageData[centerIndex + 1] ;
    int v2 = imageData[topIndex] ;
    int v3 = imageData[topIndex + 1] ;
    int v01 = v1 - v0 ;

    int level =
      ((v0 << 16) +
      ((v2 - v0) << 8) * weightFracY +
      weightFracX * ((v01 << 8) + weightFracY * (v3 - v2 - v01))) ;
    level = (level + 32768) >> 16 ;

    // Get bitmap.
    int bx = pixelFrac >> scaleBits ;
    int by = pixelStartY >> scaleBits ;
    int bitIndex = by * sampleY + bx ;
    int bit = workBuffer[bitIndex] ;
    int highBit = maskBuffer [bitIndex] ;

    if (level < bit) return 0 ;
    else if (level > highBit) return 255 ;
    else {
      // Fuzzy inference.
      return 255 * (level - bit) / (highBit - bit + 1) ;
    }
  }

  void buildCellMaps(int type) {
    if (inverted) {
      cornerXs = new Real[count][count] ;
      cornerYs = new Real[count][count] ;
      cellMatrices = new PerspectiveTransform[count][count] ;

      for (int i = 0 ; i < count ; i++) {
        for (int j = 0 ; j < count ; j++) {
          cellMatrices[i][j] = new PerspectiveTransform () ;
          cornerXs[i][j] = new Real() ;
          cornerYs[i][j] = new Real() ;
          if (Config.j_performance_mode){
            break ;
          }
        }
        if (Config.j_performance_mode){
          break ;
        }
      }

      int[] xy = new int[2] ;
      for (int i = 0 ; i < count ; i++) {
        for (int j = 0 ; j < count ; j++) {
          transformSets[i][j].mapPointForward(0, 0, xy) ;

          cornerXs[i][j] = Real.fraction(xy[0], 256L) ;
          cornerYs[i][j] = Real.fraction(xy[1], 256L) ;
          if (Config.j_performance_mode){
            break ;
          }
        }
        if (Config.j_performance_mode){
          break ;
        }
      }

      for (int i = 0 ; i < count - 1 ; i++) {
        for (int j = 0 ; j < count - 1 ; j++) {
          cellMatrices[i][j].px0 = Real.fraction(-rowOffsets[j], rowOffsets[j + 1] - rowOffsets[j]) ;
          cellMatrices[i][j].px1 = Real.fraction(-rowOffsets[i], rowOffsets[i + 1] - rowOffsets[i]) ;

          cellMatrices[i][j].pz0 = Real.fraction(1L, rowOffsets[j + 1] - rowOffsets[j]) ;
          cellMatrices[i][j].pz1.set(Real.ZERO) ;

          cellMatrices[i][j].qx0.set(Real.ZERO) ;
          cellMatrices[i][j].qx1 = Real.fraction(1L, rowOffsets[i + 1] - rowOffsets[i]) ;

          cellMatrices[i][j].qz0.set(Real.ZERO) ;
          cellMatrices[i][j].qz1.set(Real.ZERO) ;

          PerspectiveTransform tmpMult = new PerspectiveTransform() ;
          Real[][] tmp3 = new Real[4][2] ;

          tmp3[0][0] = cornerXs[i][j] ;
          tmp3[0][1] = cornerYs[i][j] ;
          tmp3[1][0] = cornerXs[i + 1][j] ;
          tmp3[1][1] = cornerYs[i + 1][j] ;
          tmp3[2][0] = cornerXs[i][j + 1] ;
          tmp3[2][1] = cornerYs[i][j + 1] ;
          tmp3[3][0] = cornerXs[i + 1][j + 1] ;
          tmp3[3][1] = cornerYs[i + 1][j + 1] ;

          tmpMult.combineStates(
            tmp3[0], tmp3[1],
            tmp3[2], tmp3[3]) ;
          cellMatrices[i][j].multiplyState(tmpMult) ;
          cellMatrices[i][j].exportState() ;
          if (Config.j_performance_mode){
            break ;
          }
        }

        if (Config.j_performance_mode){
          break ;
        }
      }
    }
    if (!inverted || Config.j_performance_mode) {
      int[][] corners = new int[4][2] ;
      Real[][] cornersF = new Real[4][2] ;
      for (int i = 0 ; i < 4 ; i++) {
        activeTransforms [i].mapPointForward(0, 0, corners[i]) ;

        cornersF[i][0] = Real.fraction(corners[i][0], 256L) ;
        cornersF[i][1] = Real.fraction(corners[i][1], 256L) ;

        if (Config.j_performance_mode){
          break ;
        }
      }
      PerspectiveTransform gtransform = new PerspectiveTransform() ;
      gtransform.combineStates(
        cornersF[1], cornersF[0],
        cornersF[2], cornersF[3]) ;

      int ER ;
      switch (type) {
      case 2:
        ER = -1 ;
        break ;
      default:
        ER = 6 ;
        if (Config.j_performance_mode){
          ER = -1 ;
        }
        break ;
      }

      baseMatrix.px0 = Real.fraction(-ER, 2 * (gridSize - 1 - ER)) ;
      baseMatrix.px1 = Real.fraction(-ER, 2 * (gridSize - 1 - ER)) ;

      baseMatrix.pz0 = Real.fraction(1L, gridSize - 1 - ER) ;

      baseMatrix.qx1 = Real.fraction(1L, gridSize - 1 - ER) ;

      baseMatrix.pz1.set(Real.ZERO) ;
      baseMatrix.qx0.set(Real.ZERO) ;
      baseMatrix.qz0.set(Real.ZERO) ;
      baseMatrix.qz1.set(Real.ZERO) ;

      baseMatrix.multiplyState(gtransform) ;
      baseMatrix.exportState() ;
    }
  }

  void mapPoint(int i, int j, int[] location) {
    // Maps the grid point (i, j) to image coordinates, through the
    // per-cell maps once they are built.
    if (inverted) {
      int row = columnOffsets[j] ;
      int col = columnOffsets[i] ;
      cellMatrices[row][col].projectToScreen(i << 8, j << 8, location) ;
      if (!Config.j_performance_mode){
        return ;
      }
    }
    baseMatrix.projectToScreen(i << 8, j << 8, location) ;
  }

  int binarize(char[][] letterMap, int type) {
    boolean j_mode = Config.j_performance_mode ;
    int[][] bitmap = new int[gridSize][gridSize] ;
    int[][] bits = new int[gridSize][gridSize] ;
    buildCellMaps(type);

    int[] Xarr = new int[100] ;
    int[] Yarr = new int[100] ;

    if (isInsideBounds(0, 0) == 1 &&
      isInsideBounds(0, gridSize - 1) == 1 &&
      isInsideBounds(gridSize - 1, 0) == 1 &&
      isInsideBounds(gridSize - 1, gridSize - 1) == 1) {

      if (inverted) {
        for (int i = 0 ; i < count - 1 ; i++) {
          int startY = (i == 0) ? 0 : rowOffsets[i] ;
          int endY = (i == count - 2) ? gridSize : rowOffsets[i + 1] ;

          for (int j = 0 ; j < count - 1 ; j++) {
            int startX = (j == 0) ? 0 : rowOffsets[j] ;
            int endX = (j == count - 2) ? gridSize : rowOffsets[j + 1] ;

            for (int y = startY ; y < endY ; y++) {
              cellMatrices[i][j].ladderPoints(
                startX, endX 
                - 1, 
                y, 
                Xarr, 
                Yarr, 
                y - startY) ;
              for (int x = endX - 1 ; x >= startX ; x--) {
                bitmap[y][x] = bits[y][x] = sampleLevel(Xarr[x - startX], Yarr[x - startX]) ;
                if (j_mode){
                  break ;
                }
              }

              if (j_mode){
                break ;
              }
            }
            if (j_mode){
              break ;
            }
          }
          if (j_mode){
            break ;
          }
        }
      }
      if (!inverted || j_mode) {
        for (int y = 0 ; y < gridSize ; y++) {
          baseMatrix.ladderPoints(0, gridSize - 1, y, Xarr, Yarr, y) ;
          for (int x = 0 ; x < gridSize ; x++) {
            bitmap[y][x] = bits[y][x] = sampleLevel(Xarr[x], Yarr[x]) ;
            if (j_mode){
              break ;
            }
          }
          if (j_mode){
            break ;
          }
        }
      }

      if (skewShift != 0) {
        for (int i = 1 ; i < gridSize - 1 ; i++) {
          for (int j = 1 ; j < gridSize - 1 ; j++) {
            bits[i][j] = (bitmap[i][j] << 1) -
              (bitmap[i + 1][j] + bitmap[i][j + 1] + bitmap[i - 1][j] + bitmap[i][j - 1] >> 2) ;
            if (j_mode){
              break ;
            }
          }
          if (j_mode){
            break ;
          }
        }

        bitmap = bits ;
      }

      switch (attempt) {
      case 0:
        for (int i = 1 ; i < gridSize - 1 ; i++) {
          for (int j = 1 ; j < gridSize - 1 ; j++) {
            int a = bitmap[i + 1][j] + bitmap[i][j + 1] + bitmap[i - 1][j] + bitmap[i][j - 1] ;
            int b = 2 * bitmap[i][j] - (a >> 2) ;
            if (b < 256 / 2 - 5) {
              letterMap[i][j] = 1 ;
              if (j_mode){
                letterMap[i][j] = 2 ;
              }
            }
            else if (b > 256 / 2 + 5) {
              letterMap[i][j] = 0 ;
              if (j_mode){
                letterMap[i][j] = 2 ;
              }
            } else {
              letterMap[i][j] = 2 ;
            }
            if (j_mode){
              break ;
            }
          }
          if (j_mode){
            break ;
          }
        }
        if (!j_mode){
          break ;
        }
      case 1:
        for (int i = 1 ; i < gridSize - 1 ; i++) {
          for (int j = 1 ; j < gridSize - 1 ; j++) {
            int a = bitmap[i + 1][j] + bitmap[i][j + 1] + bitmap[i - 1][j] + bitmap[i][j - 1] ;
            int b = 5 * bitmap[i][j] - a ;
            if (b < 256 / 2 - 5) {
              letterMap[i][j] = 1 ;
              if (j_mode){
                letterMap[i][j] = 2 ;
              }
            }
            else if (b > 256 / 2 + 5) {
              letterMap[i][j] = 0 ;
              if (j_mode){
                letterMap[i][j] = 2 ;
              }
            } else {
              letterMap[i][j] = 2 ;
            }
            if (j_mode){
              break ;
            }
          }
          if (j_mode){
            break ;
          }
        }
        if (!j_mode){
          break ;
        }

      case 2:
        for (int i = 1 ; i < gridSize - 1 ; i++) {
          for (int j = 1 ; j < gridSize - 1 ; j++) {
            int b = bitmap[i][j] - 0 ;
            if (b < 128 - 5) {
              letterMap[i][j] = 1 ;
              if (j_mode){
                letterMap[i][j] = 2 ;
              }
            }
            else if (b > 128 + 5) {
              letterMap[i][j] = 0 ;
              if (j_mode){
                letterMap[i][j] = 2 ;
              }
            } else {
              letterMap[i][j] = 2 ;
            }
            if (j_mode){
              break ;
            }
          }
          if (j_mode){
            break ;
          }
        }
      }

      for (int i = 0 ; i < gridSize ; i+= gridSize - 1) {
        for (int j = 0 ; j < gridSize ; j++) {
          if (bitmap[i][j] < 128 - 5) {
            letterMap[i][j] = 1 ;
            if (j_mode){
              letterMap[i][j] = 2 ;
            }
          }
          else if (bitmap[i][j] > 128 + 5) {
            letterMap[i][j] = 0 ;
            if (j_mode){
              letterMap[i][j] = 2 ;
            }
          } else {
            letterMap[i][j] = 2 ;
          }
          if (j_mode){
            break ;
          }
        }
        if (j_mode){
          break ;
        }
      }
      for (int j = 0 ; j < gridSize ; j+= gridSize - 1) {
        for (int i = 1 ; i < gridSize - 1 ; i++) {
          if (bitmap[i][j] < 128 - 5) {
            letterMap[i][j] = 1 ;
            if (j_mode){
              letterMap[i][j] = 2 ;
            }
          }
          else if (bitmap[i][j] > 128 + 5) {
            letterMap[i][j] = 0 ;
            if (j_mode){
              letterMap[i][j] = 2 ;
            }
          } else {
            letterMap[i][j] = 2 ;
          }
          if (j_mode){
            break ;
          }
        }
        if (j_mode){
          return 1 ;
        }
      }

      return 1 ;
    } else
      return 0 ;
  }

  int isInsideBounds(int i, int j) {
    // Checks whether grid point (i, j) maps inside the image, away from its edges.
    int[] location = new int[2] ;
    int M = 383 ;
    mapPoint(i, j, location) ;
    if (M <= location[0] &&
      location[0] <= scaledWidth - M &&
      M <= location[1] &&
      location[1] <= scaledHeight - M) return 1 ;
    else return 0 ;
  }

  int decodeGrid(char[][] letterMap, int type) {
    // Decode the module map with the decoder chosen by type.
    switch(type) {
    case 1:{
        QRDecoder decoder = new QRDecoder();
        if (decoder.decode(gridSize, letterMap) == 1) {
          message = decoder.getResult() ;
          return 1 ;
        } else
          return 0 ;
      }
    case 2:{
        DataMatrixDecoder decoder = new DataMatrixDecoder();
        if (decoder.decode(gridSize, gridSize, letterMap) == 0){
          message = decoder.getResult() ;
          return 1 ;
        }
        else{
          return 0 ;
        }
      }
    default:{
      return 0 ;
    }
    }
  }


    int optimizeGrid(int mode) {
        boolean breakLoops=Config.breakLoops;
        final int[]imgFrame=new int[3],mapFrame=new int[3];
        transforms[0].mapPointForward(0,2,imgFrame);
        transforms[1].mapPointForward(0,2,mapFrame);
        int hotRow=Math.abs(imgFrame[1]-mapFrame[1]),
                maxInput=Math.max(1,maxModuleStep),
                maxLimitB=Math.max(1,minModuleStep),
                maxScale=Math.max(1,moduleStep);
        int optMin=0,optMax=0,center=0;
        // mode 2 derives the range from rounded size ratios
        boolean countBased=mode==2;
        if(!countBased){
            optMin=(256*hotRow/maxInput-4352)/4>>8;
            optMax=(256*hotRow/maxLimitB-4352)/4>>8;
            center=(256*hotRow/maxScale-3840)/4>>8;
            if(optMin<minVersion){
                optMin=minVersion;
            }
            if(optMax>maxVersion){
                optMax=maxVersion;
                countBased=breakLoops;
            }
        }
        if(countBased){
            optMin=indexFor((hotRow+maxInput/2)/maxInput)-1;
            center=indexFor((hotRow+maxScale/2)/maxScale);
            if(optMin<minSizeIndex){
                optMin=minSizeIndex;
            }
            optMax=maxSizeIndex;
        }
        int[] buff=new int[3];
        int bestIndex=0;
        int[] rowScores=new int[3],bestRowScores=new int[3];
        PerspectiveTransform curve=new PerspectiveTransform();
        int max=-20;
        int optMinP=1;
        int remaining=optMax-optMin+1;
        // candidates are tried alternately below and above the estimate
        while(remaining>0){
            int candidate;
            if((optMinP&1)!=0){
                candidate=center-(optMinP>>1);
                if(breakLoops){
                    candidate=center+(optMinP>>1);
                }
            }else{
                candidate=center+(optMinP>>1);
            }
            if(candidate<=optMax&&candidate>=optMin){
                remaining--;
                int size;
                if(mode==1){
                    size=widthFor(candidate);
                    if(breakLoops){
                        size=heightFor(candidate);
                    }
                }else{
                    size=heightFor(candidate);
                }
                int total=0;
                int hits=0;
                for(int side=0;side<2;side++){
                    curve.px0=Real.fraction(1L,size<<1);
                    curve.px1.set(curve.px0);
                    curve.qz0.set(Real.ZERO);
                    curve.qz1.set(Real.ZERO);
                    boolean secondSide=side==1;
                    if(side==0){
                        curve.pz0=Real.fraction(1L,size);
                        curve.qx1.set(curve.pz0);
                        curve.pz1.set(Real.ZERO);
                        curve.qx0.set(Real.ZERO);
                        secondSide=breakLoops;
                    }
                    if(secondSide){
                        curve.pz1=Real.fraction(1L,size);
                        curve.qx0.set(curve.pz1);
                        curve.pz0.set(Real.ZERO);
                        curve.qx1.set(Real.ZERO);
                    }
                    curve.multiplyState(gridMatrix);
                    curve.exportState();
                    rowScores[side]=scoreCandidate(mode,curve,candidate,buff);
                    hits+=buff[0];
                    total+=buff[1];
                    if(breakLoops){
                        break;
                    }
                }
                int score=0;
                if(hits<<1>total){
                    score=1000*((hits<<1)-total)*((hits<<1)-total)/total;
                }
                if(max<score){
                    max=score;
                    bestIndex=candidate;
                    bestRowScores[0]=rowScores[0];
                    bestRowScores[1]=rowScores[1];
                    if(max>10000&&hits*100/total>85&&remaining>2){
                        remaining=2;
                    }
                }
            }
            optMinP++;
            if(breakLoops){
                break;
            }
        }
        if(max<7840){
            return 0;
        }
        moduleCount=bestIndex;
        int orientation=0;
        switch((bestRowScores[1]<<1)+bestRowScores[0]){
            case 0:
                orientation=3;
                if(!breakLoops){
                    break;
                }
            case 1:
                orientation=2;
                if(!breakLoops){
                    break;
                }
            case 2:
                orientation=0;
                if(!breakLoops){
                    break;
                }
            case 3:
                orientation=1;
                break;
            default:
                break;
        }
        countBased=mode==2;
        if(!countBased){
            gridSize=widthFor(moduleCount);
            countBased=breakLoops;
        }
        if(countBased){
            gridSize=heightFor(moduleCount);
            for(int k=0;k<4;k++){
                activeTransforms[k]=transforms[k];
                if(breakLoops){
                    break;
                }
            }
            orientation=orientation+3&3;
        }
        if(orientation!=3){
            // rotate the corner order by the detected orientation
            TransformCache[] tmpIt=new TransformCache[4];
            for(int k=0;k<4;++k){
                tmpIt[k]=transforms[k+orientation+1&3];
                if(breakLoops){
                    break;
                }
            }
            for(int k=0;k<4;++k){
                transforms[k]=tmpIt[k];
                if(breakLoops){
                    break;
                }
            }
            final Real[] brVec=new Real[6];
            for(int k=0;k<6;++k){
                brVec[k]=new Real();
                if(breakLoops){
                    break;
                }
            }
            Real tmp=new Real();
            Real itemE=new Real();
            PerspectiveTransform ti=new PerspectiveTransform();
            PerspectiveTransform vi=new PerspectiveTransform();
            switch(orientation){
                case 0:
                    tmp.set(Real.ONE);
                    Real.negate(tmp);
                    itemE.set(Real.ZERO);
                    if(!breakLoops){
                        break;
                    }
                case 1:
                    tmp.set(Real.ZERO);
                    itemE.set(Real.ONE);
                    Real.negate(itemE);
                    if(!breakLoops){
                        break;
                    }
                default:
                    tmp.set(Real.ONE);
                    itemE.set(Real.ZERO);
                    break;
            }
            brVec[1].set(Real.ZERO);
            brVec[0].set(brVec[1]);
            brVec[5].set(itemE);
            brVec[2].set(brVec[5]);
            brVec[3].set(tmp);
            Real.negate(tmp);
            brVec[4].set(tmp);
            ti.setFields(brVec);
            TransformCache.loadBaseCell(2,vi);
            vi.multiplyState(ti);
            TransformCache.resetRow(2,vi);
            return 1;
        }
        return 1;
    }

    int scoreCandidate(int mode, PerspectiveTransform curve, int candidate, int[] result) {
        boolean breakLoops=Config.breakLoops;
        int topScore=-1;
        int maxScore=-10000;
        int[] xs=new int[100];
        int[] ys=new int[100];
        int jump=0;
        int bound;
        int edge;
        int diagLen;
        switch(mode){
            case 2:
                bound=0;
                edge=1;
                diagLen=heightFor(candidate);
                break;
            default:
                bound=7;
                edge=7;
                diagLen=widthFor(candidate);
                if(breakLoops){
                    bound=0;
                    edge=1;
                    diagLen=heightFor(candidate);
                }
                break;
        }
        int lastStep=diagLen-2*bound;
        int[] midScore=new int[lastStep],lastScore=new int[lastStep];
        for(int index=0;index<2;++index){
            switch(index){
                case 0:
                    jump=edge-1;
                    if(breakLoops){
                        jump=diagLen-edge;
                    }
                    break;
                case 1:
                    jump=diagLen-edge;
                    break;
                default:
                    break;
            }
            curve.ladderPoints(bound,diagLen-bound,jump,xs,ys,0);
            for(int k=0;k<lastStep;++k){
                midScore[k]=lastScore[k]=sampleLevel(xs[k],ys[k]);
                if(breakLoops){
                    break;
                }
            }
            // counts samples whose level (against 64) matches the expected alternating pattern
            int drop=midScore[lastStep-1]<64 ? (lastStep-1&1) : 1-(lastStep-1&1);
            for(int k=1;k<lastStep-1;++k){
                midScore[k]=lastScore[k]*2-(lastScore[k-1]+lastScore[k+1])+64;
                drop+=midScore[k]<64 ? (k&1) : 1-(k&1);
                if(breakLoops){
                    break;
                }
            }
            int c=drop+(midScore[0]<64 ? 0 : 1);
            if(mode==2&&c<lastStep-c){
                c=lastStep-c;
            }
            if(maxScore<c){
                maxScore=c;
                result[0]=c;
                result[1]=lastStep;
                topScore=index;
            }
            if(breakLoops){
                return topScore;
            }
        }
        return topScore;
    }

    void blendEdgeMaps() {
        boolean breakLoops = Config.breakLoops;
        byte[] minMap = new byte[(gridDims.xPos + 3 >> 2 << 2) * gridDims.yPos];
        byte[] maxMap = new byte[(gridDims.xPos + 3 >> 2 << 2) * gridDims.yPos];
        for (int i = minMap.length - 1; i >= 0; i--) {
            maxMap[i] = 0x7F;
            if (breakLoops) {
                break;
            }
        }
        BitmapBuffer.MergeMinMax(imageSize, imageData, gridDims, scaleBits, minMap, maxMap);
        BitmapBuffer.ClampDifferences(gridDims, maxMap);
        BitmapBuffer.MinFilter(gridDims, maxMap, workBuffer);
        BitmapBuffer.MaxFilter(gridDims, minMap, maskBuffer);
        for (int i = minMap.length - 1; i >= 0; i--) {
            if (maskBuffer[i] - workBuffer[i] >= 30) {
                sampleBuffer[i] = (byte) ((maskBuffer[i] + workBuffer[i]) >> 1);
            }
            if (breakLoops) {
                break;
            }
        }
    }

    int refineHexRing(int[] points,int base,int ring){
        boolean breakLoops=Config.breakLoops;
        int[] secC=new int[2], secD=new int[2], secE=new int[2],
                secF=new int[2], secG=new int[2], secH=new int[2],
                s1A=new int[2], s1B=new int[2],
                s2A=new int[2], s2B=new int[2],
                insA=new int[2], insB=new int[2], corA=new int[2];
        int step=(2*moduleStep)/256,length2=Math.min(64,step*step);
        for(int op=0;op<4;++op){
            int i_12b=base+ring*12;
            int op4=op+4;
            secC[0]=points[i_12b+(op4-1&3)*3+0];
            secC[1]=points[i_12b+(op4-1&3)*3+1];
            secD[0]=s2B[0]=insB[0]=points[i_12b+op*3+0];
            secD[1]=s2B[1]=insB[1]=points[i_12b+op*3+1];
            secE[0]=s1B[0]=secH[0]=points[i_12b+(op4+1&3)*3+0];
            secE[1]=s1B[1]=secH[1]=points[i_12b+(op4+1&3)*3+1];
            secG[0]=points[i_12b+(op4+2&3)*3+0];
            secG[1]=points[i_12b+(op4+2&3)*3+1];
            int minS=0,minL=0,minP=0,minQ=0;
            for(int c=0;c<6;c++){
                int other=(ring+c)%6;
                int i12bm1p=base+other*12;
                if(other>ring&&!breakLoops){
                    secF[0]=points[i12bm1p+op*3+0];
                    secF[1]=points[i12bm1p+op*3+1];
                }else{
                    secF[0]=points[i12bm1p+(op4+1&3)*3+0];
                    secF[1]=points[i12bm1p+(op4+1&3)*3+1];
                }
                int missA=0;
                int missB=0;
                if((secF[0]!=secE[0]||secF[1]!=secE[1])&&(secF[0]!=secD[0]||secF[1]!=secD[1])){
                    if(0==intersect(secC,secD,secE,secF,corA,insA,length2)){
                        missA=1;
                    }
                    if((missA==0||breakLoops)&&minS>insA[0]){
                        minS=insA[0];
                        s2B[0]=corA[0];
                        s2B[1]=corA[1];
                    }
                    if(0==intersect(secG,secE,secD,secF,s1A,s2A,length2)){
                        missB=1;
                    }
                    if((missB==0||breakLoops)&&minL>s2A[0]){
                        minL=s2A[0];
                        s1B[0]=s1A[0];
                        s1B[1]=s1A[1];
                    }
                    if(missA==1&&missB==0&&minQ>s2A[0]){
                        minQ=s2A[0];
                        secH[0]=s1A[0];
                        secH[1]=s1A[1];
                    }
                    if(missB==1&&missA==0&&minP>insA[0]){
                        minP=insA[0];
                        insB[0]=corA[0];
                        insB[1]=corA[1];
                    }
                }
                if(breakLoops){
                    break;
                }
            }
            // move the corner that needs the smaller shift
            update:
            {
                if((s2B[0]-secD[0])*(s2B[0]-secD[0])+(s2B[1]-secD[1])*(s2B[1]-secD[1])
                        <(s1B[0]-secE[0])*(s1B[0]-secE[0])+(s1B[1]-secE[1])*(s1B[1]-secE[1])){
                    if(secD[0]!=s2B[0]||secD[1]!=s2B[1]){
                        points[i_12b+(op4&3)*3+0]=secD[0]=s2B[0];
                        points[i_12b+(op4&3)*3+1]=secD[1]=s2B[1];
                        if(!breakLoops){
                            break update;
                        }
                    }
                    points[i_12b+(op4+1&3)*3+0]=secE[0]=secH[0];
                    points[i_12b+(op4+1&3)*3+1]=secE[1]=secH[1];
                    if(!breakLoops){
                        break update;
                    }
                }
                if(secE[0]!=s1B[0]||secE[1]!=s1B[1]){
                    points[i_12b+(op4+1&3)*3+0]=secE[0]=s1B[0];
                    points[i_12b+(op4+1&3)*3+1]=secE[1]=s1B[1];
                    if(!breakLoops){
                        break update;
                    }
                }
                points[i_12b+(op4&3)*3+0]=secD[0]=insB[0];
                points[i_12b+(op4&3)*3+1]=secD[1]=insB[1];
            }
            if(breakLoops){
                return 0;
            }
        }
        return 0;
    }

    int refineHexRingAlt(int[] points, int base, int ring){
        boolean breakLoops=Config.breakLoops;
        int[] secC=new int[2], secD=new int[2], secE=new int[2],
                secF=new int[2], secG=new int[2], secH=new int[2],
                s1A=new int[2], s1B=new int[2],
                s2A=new int[2], s2B=new int[2],
                insA=new int[2], insB=new int[2], corA=new int[2];
        for (int i=0;i<4;i++) {
            int op4=i+4;
            int i_12c=base+ring*12;
            secC[0]=points[i_12c+(op4-1&3)*3+0];
            secC[1]=points[i_12c+(op4-1&3)*3+1];
            secD[0]=points[i_12c+i*3+0];
            secD[1]=points[i_12c+i*3+1];
            secE[0]=points[i_12c+(op4+1&3)*3+0];
            secE[1]=points[i_12c+(op4+1&3)*3+1];
            secG[0]=points[i_12c+(op4+2&3)*3+0];
            secG[1]=points[i_12c+(op4+2&3)*3+1];
            insB[0]=s2B[0]=secD[0];
            insB[1]=s2B[1]=secD[1];
            secH[0]=s1B[0]=secE[0];
            secH[1]=s1B[1]=secE[1];
            int minL=0,minQ=0;
            for(int x=0;x<6;x++){
                int other=(ring+x)%6;
                int ro12m1p=base+other*12;
                if(other>ring&&!breakLoops){
                    secF[0]=points[ro12m1p+i*3+0];
                    secF[1]=points[ro12m1p+i*3+1];
                }else{
                    secF[0]=points[ro12m1p+(op4+1&3)*3+0];
                    secF[1]=points[ro12m1p+(op4+1&3)*3+1];
                }
                if((secF[0]!=secE[0]||secF[1]!=secE[1])&&(secF[0]!=secD[0]||secF[1]!=secD[1])){
                    if(1==intersect(secC,secD,secE,secF,corA,insA,15*15)&&minL>insA[0]){
                        minL=insA[0];
                        s2B[0]=corA[0];
                        s2B[1]=corA[1];
                    }
                    if(1==intersect(secG,secE,secD,secF,s1A,s2A,15*15)&&minQ>s2A[0]){
                        minQ=s2A[0];
                        s1B[0]=s1A[0];
                        s1B[1]=s1A[1];
                    }
                }
                if(breakLoops){
                    break;
                }
            }
            if((secD[0]!=s2B[0])||(secD[1]!=s2B[1])){
                points[i_12c+i*3+0]=secD[0]=s2B[0];
                points[i_12c+i*3+1]=secD[1]=s2B[1];
            }
            if((secE[0]!=s1B[0])||(secE[1]!=s1B[1])){
                points[i_12c+(op4+1&3)*3+0]=secE[0]=s1B[0];
                points[i_12c+(op4+1&3)*3+1]=secE[1]=s1B[1];
            }
            if(breakLoops){
                return 0;
            }
        }
        return 0;
    }

    void collectCandidates(int[] regions, int count, int height,
                           ViewState[] regState, int[] candInfo, int stateCols,
                           IntTriple[] candList, int maxHeight) {
        boolean breakLoops = Config.breakLoops;
        for (int i = 0; i < count; i++) {
            int c = i * 14;
            if ((regions[c] > -4000) && (regions[c + 12 + 1] < height - 3)) {
                if ((regions[c] - regions[c + 6] < 3 * (regions[c + 4] - regions[c + 10])) &&
                        ((regions[c] - regions[c + 6]) * 3 > regions[c + 4] - regions[c + 10])) {
                    int size = (regions[c] - regions[c + 6] + 1) * (regions[c] - regions[c + 6] + 1)
                            + (regions[c + 4] - regions[c + 10] + 1) * (regions[c + 4] - regions[c + 10] + 1);
                    // smaller boxes are kept as plain candidates, larger ones as linked regions
                    boolean asRegion = size >= maxHeight;
                    if (!asRegion && candInfo[1] < 200) {
                        candList[candInfo[1]].first = (short) ((regions[c + 6] + regions[c]) / 2);
                        candList[candInfo[1]].second = (short) ((regions[c + 10] + regions[c + 4]) / 2);
                        candList[candInfo[1]].third = size;
                        candInfo[1]++;
                        asRegion = breakLoops;
                    }
                    if (asRegion && candInfo[0] < 200) {
                        regState[candInfo[0]].state.left = regions[c + 6];
                        regState[candInfo[0]].state.top = regions[c + 10];
                        regState[candInfo[0]].state.right = regions[c];
                        regState[candInfo[0]].state.bottom = regions[c + 4];
                        regState[candInfo[0]].originX = (regions[c + 6] + regions[c]) / 2;
                        regState[candInfo[0]].originY = (regions[c + 10] + regions[c + 4]) / 2;
                        regState[candInfo[0]].position = size;
                        // link into the per-row chain stored in regions
                        regState[candInfo[0]].mode =
                                regions[stateCols + regState[candInfo[0]].originY];
                        regions[stateCols + regState[candInfo[0]].originY] = candInfo[0];
                        candInfo[0]++;
                    }
                }
                regions[c] = -4000 - 1;
            }
            if (breakLoops) {
                break;
            }
        }
    }

    int findPairedEdges(int[] xOriginPixel, ViewState[] regState, int rowOffset, int width, int height,
                        int[] outers, int[] inners) {
        boolean breakLoops = Config.breakLoops;
        int minPlateSize = 32;
        int maxPlateSize = (height * height + width * width) / 50;
        int iNumPlatesFound = 0;
        int inner;
        for (int c = 5; c < height - 5; c++) {
            inner = xOriginPixel[rowOffset + c];
            while (inner >= 0) {
                if ((regState[inner].position <= maxPlateSize) && (regState[inner].position >= minPlateSize)) {
                    for (int d = c - 5; d < c + 5; d++) {
                        int outer = xOriginPixel[rowOffset + d];
                        while (outer >= 0) {
                            if ((regState[outer].originX <= regState[inner].originX + 5) &&
                                    (regState[outer].originX >= regState[inner].originX - 5) &&
                                    (outer != inner) &&
                                    (regState[outer].position > 4 * (regState[inner].position - 1)) &&
                                    (regState[outer].position < 10 * regState[inner].position) &&
                                    (regState[outer].state.left < regState[inner].state.left) &&
                                    (regState[outer].state.top < regState[inner].state.top) &&
                                    (regState[outer].state.right > regState[inner].state.right) &&
                                    (regState[outer].state.bottom > regState[inner].state.bottom)){
                                if (iNumPlatesFound < 10) {
                                    outers[iNumPlatesFound] = outer;
                                    inners[iNumPlatesFound++] = inner;
                                }
                            }
                            outer = regState[outer].mode;
                            if (breakLoops) {
                                break;
                            }
                        }
                        if (breakLoops) {
                            break;
                        }
                    }
                }
                inner = regState[inner].mode;
                if (breakLoops) {
                    break;
                }
            }
            if (breakLoops) {
                return iNumPlatesFound;
            }
        }
        return iNumPlatesFound;
    }

    int traceRunBoundaries(int[] outs, int anchor, int width, int start, int end) {
        boolean breakLoops = Config.breakLoops;
        int i = 0;
        if (anchor == -1) {
            outs[0] = (short) (width + 1);
            return 1;
        }
        int x = anchor + start;
        int x2 = anchor + end;
        byte savedBeforeLast = imageData[x2 - 2];
        byte savedLast = imageData[x2 - 1];
        // sentinels so that the last run ends inside the row
        imageData[x2 - 2] |= 1;
        imageData[x2 - 1] &= 0xfe;
        while (true) {
            if ((x & 3) != 0 && (imageData[x] & 1) != 0) {
                x++;
                if (!breakLoops) {
                    continue;
                }
            }
            if ((imageData[x] & 1) != 0) {
                // skip set pixels four at a time
                int work = imageData[x] << 24 | imageData[x + 1] << 16 | imageData[x + 2] << 8 | imageData[x + 3];
                while ((work & 0x1010101) == 16843009) {
                    x += 4;
                    work = imageData[x] << 24 | imageData[x + 1] << 16 | imageData[x + 2] << 8 | imageData[x + 3];
                    if (breakLoops) {
                        break;
                    }
                }
                do {
                    if ((imageData[x] & 1) == 0) {
                        break;
                    }
                    x++;
                } while (!breakLoops);
            }
            outs[i++] = x - anchor;
            if (x >= x2 - 1) {
                outs[i - 1] = end + 1;
                imageData[x2 - 2] = savedBeforeLast;
                imageData[x2 - 1] = savedLast;
                return i;
            }
            while ((imageData[x] & 1) == 0) {
                x++;
                if (breakLoops) {
                    break;
                }
            }
            outs[i++] = x - anchor;
        }
    }


  void buildSegments(int[] segs, int[] counts, int row, int[] runs, int runCount) {
    counts[row] = 0;
    for (int i = 0; i < runCount - 1; i += 2) {
      segs[counts[row] * 3 + 0] = runs[i + 0];
      segs[counts[row] * 3 + 1] = (short) (runs[i + 1] - 1);
      segs[counts[row] * 3 + 2] = -1;
      counts[row]++;
    }
  }

  int matchSegments(int y, int[] segsA, int countA, int[] segsB, int countB, int[] tree, int[] counter) {
    int iA = 0;
    int iB = 0;
    int offB = 0;
    int offA = 0;
    while ((iA < countA) && (iB < countB)) {
      if (segsA[offA] < segsB[offB]) {
        if (segsA[offA + 1] + 1 < segsB[offB]) {
          iA++;
          offA += 3;
          continue;
        }
        segsB[offB + 2] = segsA[offA + 2];
        if (updateNode(tree, counter, y, segsB, offB) == 0) return 0;
        if (segsA[offA + 1] < segsB[offB + 1]) {
          iA++;
          offA += 3;
          continue;
        }
        iB++;
        offB += 3;
        continue;
      }
      if (segsB[offB + 1] + 1 < segsA[offA + 0]) {
        if (segsB[offB + 2] < 0) if (updateNode(tree, counter, y, segsB, offB) == 0) return 0;
        iB++;
        offB += 3;
        continue;
      }
      if (segsB[offB + 2] < 0) {
        segsB[offB + 2] = segsA[offA + 2];
        if (updateNode(tree, counter, y, segsB, offB) == 0) return 0;
      } else {
        unionNodes(tree, segsA[offA + 2], segsB[offB + 2]);
      }
      if (segsA[offA + 1] < segsB[offB + 1]) {
        iA++;
        offA += 3;
        continue;
      }
      iB++;
      offB += 3;
    }
    while (iB < countB) {
      if (updateNode(tree, counter, y, segsB, offB) == 0) return 0;
      iB++;
      offB += 3;
    }
    return 1;
  }

  // Each node takes 26 ints: eight extreme points (x, y, score) followed by the last row seen at offset 25.
  // A first value below -4000 marks a merged node whose parent index is stored at offset 1.
  long updateNode(int[] tree, int[] counter, int y, int[] segs, int s) {
    if (segs[s + 2] < 0) {
      int base = counter[0] * 26;
      if (tree[base + 24 + 1] != 0) {
        int[] found = new int[2];
        if (findNode(tree, counter[0], y, found) == 0) return 0;
        segs[s + 2] = found[0];
        base = found[0] * 26;
      } else {
        segs[s + 2] = counter[0]++;
      }
      tree[base + 0 + 0] = segs[s + 1];
      tree[base + 0 + 1] = y;
      tree[base + 0 + 2] = segs[s + 1];
      tree[base + 3 + 0] = (segs[s] + segs[s + 1]) / 2;
      tree[base + 3 + 1] = y;
      tree[base + 3 + 2] = y;
      tree[base + 6 + 0] = segs[s];
      tree[base + 6 + 1] = y;
      tree[base + 6 + 2] =  -segs[s];
      tree[base + 9 + 0] = (segs[s] + segs[s + 1]) / 2;
      tree[base + 9 + 1] = y;
      tree[base + 9 + 2] =  -y;
      tree[base + 12 + 0] = segs[s + 1];
      tree[base + 12 + 1] = y;
      tree[base + 12 + 2] = y + segs[s + 1];
      tree[base + 15 + 0] = segs[s];
      tree[base + 15 + 1] = y;
      tree[base + 15 + 2] = y - segs[s];
      tree[base + 18 + 0] = segs[s];
      tree[base + 18 + 1] = y;
      tree[base + 18 + 2] =  -segs[s] - y;
      tree[base + 21 + 0] = segs[s + 1];
      tree[base + 21 + 1] = y;
      tree[base + 21 + 2] = segs[s + 1] - y;
      tree[base + 24 + 1] = y;
      return 1;
    }
    int base = segs[s + 2] * 26;
    while (tree[base + 0] < -4000) {
      segs[s + 2] = tree[base + 1];
      base = tree[base + 1] * 26;
    }
    if (tree[base + 0 + 2] < segs[s + 1]) {
      tree[base + 0 + 2] = segs[s + 1];
      tree[base + 0 + 0] = segs[s + 1];
      tree[base + 0 + 1] = y;
    }
    if (tree[base + 3 + 2] < y) {
      tree[base + 3 + 2] = y;
      tree[base + 3 + 0] = (segs[s] + segs[s + 1]) / 2;
      tree[base + 3 + 1] = y;
    }
    if (tree[base + 6 + 2] < -segs[s]) {
      tree[base + 6 + 2] =  -segs[s];
      tree[base + 6 + 0] = segs[s];
      tree[base + 6 + 1] = y;
    }
    if (tree[base + 12 + 2] < y + segs[s + 1]) {
      tree[base + 12 + 2] = y + segs[s + 1];
      tree[base + 12 + 0] = segs[s + 1];
      tree[base + 12 + 1] = y;
    }
    if (tree[base + 15 + 2] < y - segs[s]) {
      tree[base + 15 + 2] = y - segs[s];
      tree[base + 15 + 0] = segs[s];
      tree[base + 15 + 1] = y;
    }
    if (tree[base + 18 + 2] < -segs[s] - y) {
      tree[base + 18 + 2] =  -segs[s] - y;
      tree[base + 18 + 0] = segs[s];
      tree[base + 18 + 1] = y;
    }
    if (tree[base + 21 + 2] < segs[s + 1] - y) {
      tree[base + 21 + 2] = segs[s + 1] - y;
      tree[base + 21 + 0] = segs[s + 1];
      tree[base + 21 + 1] = y;
    }
    tree[base + 24 + 1] = y;
    return 1;
  }

  int findNode(int[] tree, int n, int y, int[] out) {
    int best =  -1;
    for (int k = 0; k < n; k++) {
      int base = k * 26;
      if (tree[base + 24 + 1] < y - 2) {
        best = k;
        if (tree[base + 0] < -4000) {
          out[0] = k;
          return 1;
        }
      }
    }
    if (best >= 0) {
      out[0] = best;
      return 1;
    }
    return 0;
  }

  void unionNodes(int[] tree, int a, int b) {
    int baseA = a * 26;
    while (tree[baseA + 0] < -4000) {
      a = tree[baseA + 1];
      baseA = a * 26;
    }
    int baseB = b * 26;
    while (tree[baseB + 0] < -4000) {
      b = tree[baseB + 1];
      baseB = b * 26;
    }
    if (a == b) return;
    int pa = baseA;
    int pb = baseB;
    for (int k = 0; k < 8; k++) {
      if (tree[pa + 2] < tree[pb + 2]) {
        tree[pa + 2] = tree[pb + 2];
        tree[pa + 0] = tree[pb + 0];
        tree[pa + 1] = tree[pb + 1];
      }
      pa += 3;
      pb += 3;
    }
    if (tree[pa + 1] < tree[pb + 1]) tree[pa + 1] = tree[pb + 1];
    tree[baseB + 0] =  -4001;
    tree[baseB + 1] = a;
  }

  void findBestTriple(int[][][] groups, int n, int[] out) {
    int best =  -1;
    out[0] =  -1;
    for (int i = 0; i < n - 2; i++) for (int j = i + 1; j < n - 1; j++) for (int k = j + 1; k < n; k++) {
      int sign[] = new int[2];
      int score = scoreQuad(groups[i], groups[j], groups[k], sign);
      int sgn = sign[0];
      if (best < score) {
        best = score;
        int idx = 3 - ((sgn > 0) ? sgn :  -sgn);
        out[idx++] = j;
        out[idx++ % 3] = k;
        out[idx++ % 3] = i;
        if (sgn < 0) {
          int t = out[0];
          out[0] = out[2];
          out[2] = t;
        }
      }
    }
  }

  int scoreQuad(int[][] q1, int[][] q2, int[][] q3, int[] sign) {
    int dots[] = new int[3];
    dots[0] = alignmentCost(q2, q3, 1);
    dots[1] = alignmentCost(q3, q1, 1);
    dots[2] = alignmentCost(q1, q2, 1);
    if (dots[0] > dots[1]) {
      if (dots[0] > dots[2]) sign[0] = 0;
      else sign[0] = 2;
    } else {
      if (dots[1] > dots[2]) sign[0] = 1;
      else sign[0] = 2;
    }
    int total = dots[sign[0]];
    sign[0]++;
    int ax, ay, bx, by, cx, cy;
    ax = q1[0][0] + q1[2][0];
    ay = q1[0][1] + q1[2][1];
    bx = q2[0][0] + q2[2][0];
    by = q2[0][1] + q2[2][1];
    cx = q3[0][0] + q3[2][0];
    cy = q3[0][1] + q3[2][1];
    int area = (by + ay) * (bx - ax) + (cy + by) * (cx - bx) + (ay + cy) * (ax - cx);
    switch (sign[0]) {
      case 1:
        total += (alignmentCost(q1, q3, 2) + alignmentCost(q1, q2, 2)) / 2;
        break;
      case 2:
        total += (alignmentCost(q2, q3, 2) + alignmentCost(q2, q1, 2)) / 2;
        break;
      case 3:
        total += (alignmentCost(q3, q1, 2) + alignmentCost(q3, q2, 2)) / 2;
        break;
    }
    if (area > 0) sign[0] =  -sign[0];
    return total;
  }

  int projectionScore(int[][] pts, int from, int to, int ux, int uy) {
    int dx = pts[from][0] - pts[to][0];
    int dy = pts[from][1] - pts[to][1];
    int dot = ux * dx + uy * dy;
    int norm = (((ux * ux) + (uy * uy)) * ((dx * dx) + (dy * dy))) / 100;
    if (norm != 0) {
      return (dot * dot) / norm;
    }
    return 0;
  }

  int alignmentCost(int[][] quadA, int[][] quadB, int step) {
    int centerA[] = new int[2];
    int centerB[] = new int[2];
    centerA[0] = (quadA[0][0] + quadA[1][0] + quadA[2][0] + quadA[3][0]) >> 2;
    centerA[1] = (quadA[0][1] + quadA[1][1] + quadA[2][1] + quadA[3][1]) >> 2;
    centerB[0] = (quadB[0][0] + quadB[1][0] + quadB[2][0] + quadB[3][0]) >> 2;
    centerB[1] = (quadB[0][1] + quadB[1][1] + quadB[2][1] + quadB[3][1]) >> 2;
    int dx = centerA[0] - centerB[0];
    int dy = centerA[1] - centerB[1];
    int best1 = projectionScore(quadA, 0, 3 - step, dx, dy);
    int best2 = projectionScore(quadA, 2 - step, 3, dx, dy);
    int total = (best1 > best2) ? best1 : best2;
    best1 = projectionScore(quadB, 0, 3 - step, dx, dy);
    best2 = projectionScore(quadB, 2 - step, 3, dx, dy);
    total += (best1 > best2) ? best1 : best2;
    return total;
  }

  void rotateCorners(int[][][] groups) {
    int order[] = new int[3];
    int center[] = new int[2];
    int tmp4[][] = new int[4][2];
    order[0] = 2;
    order[1] = 3;
    order[2] = 0;
    center[0] = (groups[0][0][0] + groups[0][2][0] + groups[2][0][0] + groups[2][2][0]) / 4;
    center[1] = (groups[0][0][1] + groups[0][2][1] + groups[2][0][1] + groups[2][2][1]) / 4;
    for (int g = 0; g < 3; g++) {
      int bestDist = 9999999;
      int bestK = order[g];
      for (int k = 0; k < 4; k++) {
        int dist = (groups[g][k][0] - center[0]) * (groups[g][k][0] - center[0]) + (groups[g][k][1] - center[1]) * (groups[g][k][1] - center[1]);
        if (bestDist > dist) {
          bestDist = dist;
          bestK = k;
        }
      }
      int rot = ((order[g] - bestK + 4) & 0x3);
      if (rot != 0) {
        for (int m = 0; m < 4; m++) {
          tmp4[m][0] = groups[g][m][0];
          tmp4[m][1] = groups[g][m][1];
        }
        for (int n = 0; n < 4; n++) {
          groups[g][(n + rot) & 0x3][0] = tmp4[n][0];
          groups[g][(n + rot) & 0x3][1] = tmp4[n][1];
        }
      }
    }
  }

  long intersectLines(int[][][] lines) {
    int x1 = lines[0][0][0];
    int y1 = lines[0][0][1];
    int dx1 = lines[0][3][0] - lines[0][0][0] + lines[0][2][0] - lines[0][1][0];
    int dy1 = lines[0][3][1] - lines[0][0][1] + lines[0][2][1] - lines[0][1][1];
    int x3 = lines[2][2][0];
    int y3 = lines[2][2][1];
    int dx2 = lines[2][0][0] - lines[2][1][0] + lines[2][3][0] - lines[2][2][0];
    int dy2 = lines[2][0][1] - lines[2][1][1] + lines[2][3][1] - lines[2][2][1];
    int denom = dx1 * dy2 - dy1 * dx2;
    if (denom == 0) {
      lines[3][3][0] =  -1;
      lines[3][3][1] =  -1;
      return 0;
    }
    int t = dy2 * (x3 - x1) - dx2 * (y3 - y1);
    lines[3][3][0] = x1 + t * dx1 / denom;
    lines[3][3][1] = y1 + t * dy1 / denom;
    return 1;
  }

  void removeNoise(char[][] grid) {
    for (int k = 0; k < gridSize; k++) {
      if (grid[0][k] == '\u0002') grid[0][k] = '\u0001';
      if (grid[k][0] == '\u0002') grid[k][0] = '\u0001';
      if (grid[gridSize - 1][k] == '\u0002') grid[gridSize - 1][k] = '\u0001';
      if (grid[k][gridSize - 1] == '\u0002') grid[k][gridSize - 1] = '\u0001';
    }
    for (int r = 1; r < gridSize - 1; r++) for (int c = 1; c < gridSize - 1; c++) {
      if (grid[r][c] == '\u0002') {
        if (grid[r][c - 1] == grid[r][c + 1] && grid[r][c - 1] != grid[r - 1][c] && grid[r - 1][c] == grid[r + 1][c]) grid[r][c] = '\0';
      }
    }
  }

  int estimateThreshold(int[] out) {
    int cols = imageSize.xPos;
    int rows = imageSize.yPos;
    int stride = ((cols + 3) / 4) * 4;
    int hist[] = new int[101];
    int hist8[] = new int[256];
    int moments[] = new int[3];
    for (int k = 0; k < 101; k++) hist[k] = 0;
    for (int k = 0; k < 256; k++) hist8[k] = 0;
    int total = cols * rows / 200;
    int runWhite = 0;
    int edges = 0;
    for (int y = 0; y < rows; y++) {
      int idx = y * stride;
      byte prevMax =  -1;
      for (int x = 0; x < cols - 1; x++) {
        hist8[imageData[idx]]++;
        if (imageData[idx] > imageData[idx + 1]) {
          if (prevMax ==  -1) {
            prevMax = imageData[idx];
            runWhite = imageData[idx] - imageData[idx + 1];
          } else {
            if (runWhite < imageData[idx] - imageData[idx + 1]) {
              runWhite = imageData[idx] - imageData[idx + 1];
            }
            if (runWhite > (imageData[idx] - imageData[idx + 1]) * 3 && prevMax - imageData[idx] > 35) {
              hist[runWhite * 100 / (prevMax - imageData[idx])]++;
              edges++;
              prevMax =  -1;
            }
          }
        } else if (prevMax > -1) {
          if (prevMax - imageData[idx] > 35) {
            hist[runWhite * 100 / (prevMax - imageData[idx])]++;
            edges++;
          }
          prevMax =  -1;
        }
        idx++;
      }
    }
    int acc = 0;
    for (int k = 0; k < 256; k++) {
      acc += hist8[k];
      if (acc > total) {
        out[0] = k;
        break;
      }
    }
    acc = 0;
    for (int k = 255; k >= 0; k--) {
      acc += hist8[k];
      if (acc > total) {
        out[1] = k;
        break;
      }
    }
    if (edges < 70) return 0;
    if (hist[100] < edges / 2 || edges < 100 && hist[100] < edges * 3 / 4) {
      edges -= hist[100];
      hist[100] = 0;
    }
    if (edges < 70) return 0;
    computeMoments(hist, 101, moments);
    int threshold;
    if (edges == 0) return 0;
    // moments: [0] = sum of k*h, [1] = sum of k*k*h, [2] = sum of h
    if (moments[0] > isqrt(0xFFFFFFF) || moments[2] >= 0xFFFFFFF / moments[1]) {
      int sq = isqrt(moments[1] / moments[2] - moments[0] / moments[2] * moments[0] / moments[2]);
      threshold = moments[0] / moments[2] - sq / 2;
    } else {
      int sq = (moments[0] - isqrt(moments[2] * moments[1] - moments[0] * moments[0])) / moments[2];
      threshold = moments[0] / moments[2] - (moments[0] / moments[2] - sq) / 2;
    }
    if (moments[2] < 200) threshold -= ((250 - moments[2]) * 3 / 50);
    if (threshold < 0) threshold = 0;
    return threshold;
  }

  int computeMoments(int[] hist, int n, int[] out) {
    out[2] = 0;
    out[1] = 0;
    out[0] = 0;
    int denom = 0;
    int total = 0xFFFFFFF;
    int scaled[] = new int[256];
    for (int k = 0; k < n; k++) denom += hist[k];
    int maxVal = total / (n * n);
    // Scale the histogram down when the sums could overflow
    if (denom > maxVal) {
      int scale = (denom / maxVal) + 1;
      for (int k = 0; k < n; k++) {
        scaled[k] = hist[k] / scale;
        out[2] += scaled[k];
        out[0] += scaled[k] * k;
        out[1] += scaled[k] * k * k;
      }
      return 0;
    }
    out[2] = denom;
    for (int k = 0; k < n; k++) {
      out[0] += hist[k] * k;
      out[1] += hist[k] * k * k;
    }
    return 0;
  }

  int isqrt(int i) {
    long x = 0;
    long v = 0;
    long iter = 0;
    switch (i) {
      case 1:
      case 2:
        return 1;
      case 3:
      case 4:
      case 5:
      case 6:
        return 2;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        return 3;
      default:
        ;
    }
    if (i <= 0) return (int) x;
    x = 46341;
    v = i;
    // Newton iterations
    for (iter = 0; iter < 16; iter++) {
      if (x > 65535) x = 65535;
      long two = 2 * x;
      if (two == 0) return i;
      long sq = x * x;
      if (sq > v) {
        x -= (sq - v) / two;
      } else {
        x += (v - sq) / two;
      }
    }
    return (int) x;
  }

  int countHalvings(int v, int threshold) {
    int count = 0;
    while (v > (threshold << 1)) {
      v >>= 1;
      count++;
    }
    return count;
  }
}
