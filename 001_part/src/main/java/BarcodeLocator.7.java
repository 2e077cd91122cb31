public class BarcodeLocator {
  Region state;

  int bitCount;

  int count;

  int mode;

  int height;

  int gridSize2;

  byte[] pixels;

  Point bounds;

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
    for (int k = 0; k < gridSize2; k++) {
      if (grid[0][k] == '\u0002') grid[0][k] = '\u0001';
      if (grid[k][0] == '\u0002') grid[k][0] = '\u0001';
      if (grid[gridSize2 - 1][k] == '\u0002') grid[gridSize2 - 1][k] = '\u0001';
      if (grid[k][gridSize2 - 1] == '\u0002') grid[k][gridSize2 - 1] = '\u0001';
    }
    for (int r = 1; r < gridSize2 - 1; r++) for (int c = 1; c < gridSize2 - 1; c++) {
      if (grid[r][c] == '\u0002') {
        if (grid[r][c - 1] == grid[r][c + 1] && grid[r][c - 1] != grid[r - 1][c] && grid[r - 1][c] == grid[r + 1][c]) grid[r][c] = '\0';
      }
    }
  }

  int estimateThreshold(int[] out) {
    int cols = bounds.xPos;
    int rows = bounds.yPos;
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
        hist8[pixels[idx]]++;
        if (pixels[idx] > pixels[idx + 1]) {
          if (prevMax ==  -1) {
            prevMax = pixels[idx];
            runWhite = pixels[idx] - pixels[idx + 1];
          } else {
            if (runWhite < pixels[idx] - pixels[idx + 1]) {
              runWhite = pixels[idx] - pixels[idx + 1];
            }
            if (runWhite > (pixels[idx] - pixels[idx + 1]) * 3 && prevMax - pixels[idx] > 35) {
              hist[runWhite * 100 / (prevMax - pixels[idx])]++;
              edges++;
              prevMax =  -1;
            }
          }
        } else if (prevMax > -1) {
          if (prevMax - pixels[idx] > 35) {
            hist[runWhite * 100 / (prevMax - pixels[idx])]++;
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
