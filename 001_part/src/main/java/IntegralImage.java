/**
 * Builds summed-area tables over a rectangle of an 8-bit pixel buffer, so the area, sum and sum of
 * squares of any sub-rectangle each come from four lookups. setup records the covered bounds and
 * the window origin, derives the padded row stride and fills both tables. computeRegionStats and
 * computeRegionSum only read the tables, so setup must run first. Each table has height+1 rows of
 * width+1 entries, and its first row and first column stay zero.
 */
public class IntegralImage
  {
  /**
   * Rectangle the tables cover; rectangles passed to the compute methods use the same coordinates.
   */
  Bounds imageSize;
  /**
   * Origin of the pixel buffer, subtracted from image coordinates to locate a byte.
   */
  Point windowSize;
  int[] sums = null;
  int[] squaredSums = null;
  int width;
  int height;

  IntegralImage()
    {
    }

  void setup(byte[] pixels, Point imageDimensions, Point windowDimensions, Bounds bounds)
    {
    imageSize = bounds;
    width = imageSize.width();
    height = imageSize.height();

    // rows of the pixel buffer are padded to a multiple of 4 bytes
    int bytesPerRow = (imageDimensions.xPos + 3) / 4* 4;
    windowSize = windowDimensions;

    buildTables(pixels, bytesPerRow);
    }

  // builds the summed-area tables of the pixel values and of their squares
  void buildTables(byte[] pixels, int bytesPerRow)
    {
    // Lookup of i*i for each byte value, so the loops need no multiply for squares.
    int[] sqr = new int[256];

    if (true)
      {
      int i = 0;

      do
        {
        sqr[i] = i* i;
        i++;
        }
      while (!Config.breakLoops && i < 256);
      }

    int arrayWidth = width + 1;

    sums = null;
    squaredSums = null;
    sums = new int[(height + 1)*(arrayWidth)];
    squaredSums = new int[(height + 1)*(arrayWidth)];

    int rowIndex = 1;
    int col = 0;
    int quads = width / 4;
    int remain = width - quads* 4;

    while (rowIndex <= height)
      {
      // Table row r holds sums over pixel rows up to top+r-1, and pixelDataIndex points at the
      // first pixel of that row, shifted by the window origin.
      int arrayIndex = rowIndex* (arrayWidth);
      int arrayIndexPrevRow = arrayIndex - (arrayWidth);
      int invGoodPartIndex = rowIndex* (arrayWidth);
      int invGoodPartIndexPrevRow = invGoodPartIndex - (arrayWidth);
      int pixelDataIndex = (rowIndex + imageSize.top - windowSize.yPos - 1)* bytesPerRow + imageSize.left - windowSize.xPos;
      int goodPartVal = 0;
      int squareVal = 0;

      // Column 0 of each row is zero here, and row 0 is zero from array creation.
      sums[arrayIndex] = 0;
      squaredSums[invGoodPartIndex] = 0;
      int i = 0;

      while (i < quads)
        {
        // goodPartVal is this pixel row's running sum up to the current column, recovered as the
        // left entry minus the entry above it. Each new entry is the entry above plus that running
        // sum.
        goodPartVal = sums[arrayIndex] + pixels[pixelDataIndex] - sums[arrayIndexPrevRow];
        squareVal = squaredSums[invGoodPartIndex] + sqr[pixels[pixelDataIndex]]- squaredSums[invGoodPartIndexPrevRow];

        int i1 = 1;
        sums[arrayIndex + i1] = sums[arrayIndexPrevRow + i1] + goodPartVal;
        squaredSums[invGoodPartIndex + i1] =
          squaredSums[invGoodPartIndexPrevRow + i1] + squareVal;
        i1 = 2;
        goodPartVal += pixels[(pixelDataIndex + i1* 1 - 1)];
        squareVal += sqr[pixels[(pixelDataIndex + i1* 1 - 1)]];
        sums[arrayIndex + i1] = sums[arrayIndexPrevRow + i1] + goodPartVal;
        squaredSums[invGoodPartIndex + i1] =
          squaredSums[invGoodPartIndexPrevRow + i1] + squareVal;
        i1 = 3;
        goodPartVal += pixels[(pixelDataIndex + i1* 1 - 1)];
        squareVal += sqr[pixels[(pixelDataIndex + i1* 1 - 1)]];
        sums[arrayIndex + i1] = sums[arrayIndexPrevRow + i1] + goodPartVal;
        squaredSums[invGoodPartIndex + i1] =
          squaredSums[invGoodPartIndexPrevRow + i1] + squareVal;
        i1 = 4;
        goodPartVal += pixels[(pixelDataIndex + i1* 1 - 1)];
        squareVal += sqr[pixels[(pixelDataIndex + i1* 1 - 1)]];
        sums[arrayIndex + i1] = sums[arrayIndexPrevRow + i1] + goodPartVal;
        squaredSums[invGoodPartIndex + i1] =
          squaredSums[invGoodPartIndexPrevRow + i1] + squareVal;

        pixelDataIndex += 4;
        arrayIndex += 4;
        invGoodPartIndex += 4;
        arrayIndexPrevRow += 4;
        invGoodPartIndexPrevRow += 4;
        i++;
        if (Config.breakLoops) break;
        }

      i = 0;

      // Columns left after the groups of four use the four-term recurrence one at a time; for
      // example, width 10 gives 2 groups and 2 remaining columns.
      while (i < remain)
        {
        sums[arrayIndex + 1] = sums[arrayIndexPrevRow + 1] -
          sums[arrayIndexPrevRow] + sums[arrayIndex] + pixels[pixelDataIndex];
        arrayIndex++;
        arrayIndexPrevRow++;
        squaredSums[invGoodPartIndex + 1] =
          squaredSums[invGoodPartIndexPrevRow + 1]
          - squaredSums[invGoodPartIndexPrevRow]
          + squaredSums[invGoodPartIndex]
          + sqr[pixels[pixelDataIndex]];
        invGoodPartIndex++;
        invGoodPartIndexPrevRow++;
        pixelDataIndex++;
        i++;
        if (Config.breakLoops) break;
        }

      rowIndex++;
      if (Config.breakLoops) break;
      }
    }

  int computeRegionStats(Bounds rect, int[] res)
    {
    int sz = (rect.right - rect.left) *(rect.bottom - rect.top);
    // When the area product is zero or negative, all three outputs are zeroed and 0 is returned.
    if (sz <= 0)
      {
      res[0] = 0;
      res[1] = 0;
      res[2] = 0;

      return 0;
      }

    int arrayIndex1 = (rect.top - imageSize.top)* (width + 1) -
                              imageSize.left - 0;
    int ArrayIndex2 = (rect.bottom - imageSize.top)* (width + 1) -
                              imageSize.left - 0;

    // Right and bottom edges are exclusive, so the rectangle 1,1 to 3,3 has area 4.
    res[0] = sz;
    // Inclusion-exclusion over the four corners. With bounds at 0,0 and width 4, the rectangle 1,1
    // to 3,3 reads entries 18 - 8 - 16 + 6.
    res[1] = sums[(ArrayIndex2 + rect.right)] -
                 sums[(arrayIndex1 + rect.right)] -
                 sums[(ArrayIndex2 + rect.left)] +
                 sums[(arrayIndex1 + rect.left)];
    res[2] = squaredSums[(ArrayIndex2 + rect.right)] -
                 squaredSums[(arrayIndex1 + rect.right)] -
                 squaredSums[(ArrayIndex2 + rect.left)] +
                 squaredSums[(arrayIndex1 + rect.left)];

    return 1;
    }

  int computeRegionSum(Bounds rect, int[] singleArrayRes)
    {
    int arrayIndex1 = (rect.top - imageSize.top)* (width + 1)
                              - imageSize.left - 0;
    int ArrayIndex2 = (rect.bottom - imageSize.top)* (width + 1)
                              - imageSize.left - 0;
    // Uses the same corner lookup as computeRegionStats but writes only the sum, into
    // singleArrayRes[0].
    singleArrayRes[0] = sums[(ArrayIndex2 + rect.right)] -
                              sums[(arrayIndex1 + rect.right)] -
                              sums[(ArrayIndex2 + rect.left)] +
                              sums[(arrayIndex1 + rect.left)];

    return 1;
    }
  }
