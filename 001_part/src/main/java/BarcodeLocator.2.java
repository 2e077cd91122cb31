public class BarcodeLocator
{
    Region state;
    ImageBuffer bounds;
    FixedPoint scale;

    int mode;
    int locatorType;
    int angle;
    int moduleSize;
    Vertex blocks[];
    int[] gridMatrix;
    int gridCols;

    int flags;
    int[] runBuffer;
    int[] cosSteps;
    int[] sinSteps;
    int resultCount;
    int[][][] cornerTable;

    // Loads the four corners of the given result into the blocks and builds the perspective from them.
    boolean applyResult(int index) {
        boolean altFlow = RuntimeFlags.altFlow;
        for (int i = 0; i < 4; i++) {
            if (cornerTable[index][i][0] < 1 || cornerTable[index][i][0] > bounds.width - 1
                    || cornerTable[index][i][1] < 1 || cornerTable[index][i][1] > bounds.height - 1) {
                return false;
            }
            blocks[i].set(0, 0, cornerTable[index][i][0] << 8, cornerTable[index][i][1] << 8);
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
        boolean altFlow = RuntimeFlags.altFlow;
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
        int radius = 2*moduleSize/256;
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
        cornerTable[1][0][0] = src2[quad];
        cornerTable[1][1][0] = src2[quad + 3];
        cornerTable[1][2][0] = src2[quad + 6];
        cornerTable[1][3][0] = src2[quad + 9];
        cornerTable[1][0][1] = src2[quad + 1];
        cornerTable[1][1][1] = src2[quad + 4];
        cornerTable[1][2][1] = src2[quad + 7];
        cornerTable[1][3][1] = src2[quad + 10];
        return true;
    }

    //////////////////////////////////////////////////////////////////////
    // findCandidates
    //
    //  Scans the image row by row for edge runs, collects candidate
    // quads and stores the corners of the best ones in cornerTable.
    // Returns the number of stored corner sets, or 0 on failure.
    int findCandidates() {
        boolean altFlow = RuntimeFlags.altFlow;
        ImageBuffer image = bounds;
        int stride = (image.width + 3) / 4 * 4; // row length padded to 4
        int nextRow = 1;
        int curRow = 0;
        int runCounts[] = new int[2];
        int runs[][] = new int[2][300];
        runBuffer = new int[200];
        int count = 0;
        int direction = 0;
        cosSteps = new int[6];
        sinSteps = new int[6];
        int aAngle = -angle + 45;
        new FixedPoint();
        int[][][] quads = new int[10][4][3];
        int trip[] = new int[3];
        int countHolder[] = new int[2];
        int areas[] = new int[2];
        int corners[][][] = new int[4][4][2];
        int bestVals[] = new int[5];
        int bestIdx[] = new int[5];
        int groupState[] = new int[2];
        int bestNum = 0;
        new FixedPoint();
        int height = image.height;
        int width = image.width;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        FixedPoint size = FixedPoint.ratio(moduleSize, 8L);
        int margin = 0;
        pickMargin: {
            if (this.locatorType == 1) {
                margin = FixedPoint.toInt(FixedPoint.mul(FixedPoint.mul(size, scale), FixedPoint.mul(scale, FixedPoint.ratio(1600L, 10L)))) + 1;
                if ( !altFlow ) break pickMargin;
            }
            if (this.mode == 2) {
                margin = 1;
            }
        }

        Candidate triggerPts[] = new Candidate[200];
        Cluster trigger32[] = new Cluster[200];
        int groupStart = 0;
        groupState[0] = 0;
        groupState[1] = groupStart;
        int slots = width / (margin + 2);
        if (slots > 120) {
            slots = 120;
        }
        int hints[];
        allocHints: {
            if (this.locatorType == 1 || this.mode == 2) {
                hints = new int[slots * 74];
                hints[74*(slots - 1) + 72 + 1] = 1;
                if ( !altFlow ) break allocHints;
            }
            hints = new int[1400 + height];
            hints[1399] = 1;
            for (int i = 0; i < 200; i++) {
                triggerPts[i] = new Candidate();
                if ( altFlow ) break;
            }
            for (int i = 0; i < 200; i++) {
                trigger32[i] = new Cluster();
                if ( altFlow ) break;
            }
        }
        int pairA[] = new int[10];
        int pairB[] = new int[10];
        int rowBase = 1400; // per-row marks follow the first 1400 entries
        if (this.locatorType == 2 && this.mode != 2) {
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
        FixedPoint theta = FixedPoint.div(FixedPoint.mul(FixedPoint.valueOf(aAngle), FixedPoint.PI), FixedPoint.valueOf(180L));
        for (int i = 0; i < 6; i++) {
            cosSteps[i] = Math.max(1, FixedPoint.toInt(FixedPoint.mul(FixedPoint.valueOf(100L), FixedPoint.abs(FixedPoint.cos(theta)))));
            sinSteps[i] = Math.max(1, FixedPoint.toInt(FixedPoint.mul(FixedPoint.valueOf(100L), FixedPoint.abs(FixedPoint.sin(theta)))));
            FixedPoint.addTo(theta, FixedPoint.div(FixedPoint.mul(FixedPoint.valueOf(90L), FixedPoint.PI), FixedPoint.valueOf(1080L)));
            if ( altFlow ) break;
        }
        runCounts[curRow] = 0;
        for (int row = 0; row < height + margin; row++) {
            int runCount = scanRuns(row < height && row > 0 ? (image.height - 1 - row)*stride : -1, margin, width);
            runCounts[nextRow] = matchEdges(edges[curRow], runs[curRow], runCounts[curRow], edges[nextRow], runs[nextRow], runCounts[nextRow], runCount, margin, width);
            count = linkEdges(row, runs[curRow], runCounts[curRow], runs[nextRow], runCounts[nextRow], hints, count, halfWidth, halfHeight);
            if (this.locatorType == 2
                    && this.mode != 2
                    && (row + 1 & 0xF) == 0) {
                collectCandidates(hints, count, row, triggerPts, groupState, rowBase, trigger32, 32);
            }
            curRow = 1 - curRow;
            nextRow = 1 - nextRow;
            if ( altFlow ) break;
        }

        resultCount = 0;
        if (this.locatorType == 2 && this.mode != 2) {
            collectCandidates(hints, count, image.height + 10, triggerPts, groupState, rowBase, trigger32, 32);
            int pairCount = findPairedEdges(hints, triggerPts, rowBase, width, height, pairA, pairB);
            for (int i = 0; i < pairCount; i++) {
                triggerPts[pairB[i]].status = -1;
                triggerPts[pairA[i]].status = -1;
                quads[i][0][2] = triggerPts[pairA[i]].rect.left;
                quads[i][1][2] = triggerPts[pairA[i]].rect.top;
                quads[i][2][2] = triggerPts[pairA[i]].rect.right;
                quads[i][3][2] = triggerPts[pairA[i]].rect.bottom;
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
                if (quads[i][1][2] > image.height - 1
                        || quads[i][3][2] > image.height - 1) {
                    return 0;
                }
                for (int topRow = quads[i][1][2]; topRow <= quads[i][3][2]; topRow++) {
                    int rowOffset = topRow < height && topRow > 0 ? (image.height - 1 - topRow)*stride : -1;
                    int runLen = traceRunBoundaries(runBuffer, rowOffset, width, quads[i][0][2], quads[i][2][2] + 3);
                    if (runLen >= 3*(width/2 + 4)) {
                        return 0;
                    }
                    buildSegments(runs[scanNext], runCounts, scanNext, runBuffer, runLen);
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
            selectTriple(quads, pairCount, trip);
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
            cornerTable[resultCount][0][0] = corners[0][0][0];
            cornerTable[resultCount][0][1] = corners[0][0][1];
            cornerTable[resultCount][1][0] = corners[1][1][0];
            cornerTable[resultCount][1][1] = corners[1][1][1];
            cornerTable[resultCount][2][0] = corners[2][2][0];
            cornerTable[resultCount][2][1] = corners[2][2][1];
            cornerTable[resultCount][3][0] = corners[3][3][0];
            cornerTable[resultCount][3][1] = corners[3][3][1];
            resultCount++;
            if ( !altFlow ) {
                return resultCount;
            }
        }

        runBuffer = null;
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
                if (mode != 2 || locatorType != 2 || refineCorners(hints, hn + direction*12) == 0) {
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
        if (mode == 2 && locatorType == 2) {
            emitCount = 5;
            if (emitCount > bestNum) {
                emitCount = bestNum;
            }
        }
        if (refineQuad(hints, count, margin, direction, bestIdx[0])) {
            resultCount++;
        }
        for (int i = 0; i < emitCount; ++i) {
            int entry = 74*bestIdx[i];
            refine: {
                if (locatorType == 1) {
                    refineHexRing(hints, entry, direction);
                    if ( !altFlow ) break refine;
                }
                if (mode == 2
                        && locatorType == 2) {
                    refineHexRingAlt(hints, entry, direction);
                }
            }
            int pos = entry + direction*12;
            cornerTable[i][0][0] = hints[pos];
            cornerTable[i][1][0] = hints[pos + 3];
            cornerTable[i][2][0] = hints[pos + 6];
            cornerTable[i][3][0] = hints[pos + 9];
            cornerTable[i][0][1] = hints[pos + 1];
            cornerTable[i][1][1] = hints[pos + 4];
            cornerTable[i][2][1] = hints[pos + 7];
            cornerTable[i][3][1] = hints[pos + 10];
            resultCount++;
            if ( altFlow ) break;
        }

        return resultCount;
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

}
