// Shared cache of per-level transforms and their inverses, built lazily
public class TransformCache
  {
  /**
   * Stays true until powerOfTwo first fills the table, then false until reset sets it back.
   */
  static boolean powersReady = true;
  /**
   * Once filled, holds 2^0 through 2^11.
   */
  static int[] powers = new int[12];
  static PerspectiveTransform [] cells;
  /**
   * counts[row][col] is 0 until buildCell has built that cell, then 1; resetRow clears entries to
   * force a rebuild.
   */
  static int [][] counts;
  static PerspectiveTransform [][] forwardCells;
  static PerspectiveTransform [][] inverseCells;
  /**
   * While true, the next constructor allocates the static tables that every instance shares; reset
   * sets it back to true.
   */
  static boolean initialized = true;
  /**
   * Per-instance scratch point: mapPointInverse writes it and mapPointForward reads it, so callers
   * run them in that order.
   */
  int[] buffer;
  TransformCache()
    {
    if (initialized)
      {
      initialized = false;

      cells = new PerspectiveTransform[4];
      counts = new int[4][6];
      forwardCells = new PerspectiveTransform[4][6];
      inverseCells = new PerspectiveTransform[4][6];
      int levelIdx = 0;

      do
        {
        cells[levelIdx] = new PerspectiveTransform();

        int stepIdx = 0;

        do
          {
          forwardCells[levelIdx][stepIdx] = new PerspectiveTransform();
          inverseCells[levelIdx][stepIdx] = new PerspectiveTransform();
          stepIdx++;
          }
        while (!Config.breakLoops && stepIdx < 6);

        levelIdx++;
        }
      while (!Config.breakLoops && levelIdx < 4);

      powers = new int[12];
      }

    buffer = new int[2];
    }

  /**
   * Drops all tables and restores both flags, so the next constructor reallocates and the next
   * powerOfTwo refills.
   */
  static void reset()
    {
    cells = null;
    counts = null;
    forwardCells = null;
    inverseCells = null;
    powersReady = true;
    powers = new int[12];
    initialized = true;
    }

  static void loadBaseCell(int i, PerspectiveTransform out)
    {
    out.copyFrom(forwardCells[i][0]);
    }

  static void resetRow(int levelIdx, PerspectiveTransform baseCell)
    {
    cells[levelIdx].copyFrom(baseCell);

    // Row 0 clears the built flags of all four rows, so every cell is rebuilt; any other row
    // clears only its own flags.
    if (levelIdx == 0)
      {
      int i = 0;

      do
        {
        int j = 0;

        do
          {
          counts[i][j] = 0;
          j++;
          }
        while (!Config.breakLoops && j < 6);

        i++;
        }
      while (!Config.breakLoops && i < 4);

    return;
      }

    int k = 0;

    do
      {
      counts[levelIdx][k] = 0;
      k++;
      }
    while (!Config.breakLoops && k < 6);
    }

  // builds the forward transform of a cell once, together with its inverse
  static void buildCell(int stepIdx, int zoomLevelIdx)
    {
    // The first index is the row (0..3) and the second the column (0..5), which callers pass as
    // (v, h).
    if (counts[stepIdx][zoomLevelIdx] == 0)
      {
      counts[stepIdx][zoomLevelIdx] = 1;
      forwardCells[stepIdx][zoomLevelIdx].copyFrom(cells[stepIdx]);
      if (zoomLevelIdx > 0)
        {
        PerspectiveTransform scaling = new PerspectiveTransform();
        Real transform[] = new Real[6];

        int i = 0;

        do
          {
          transform[i] = new Real();
          i++;
          }
        while (!Config.breakLoops && i < 6);

        // For column 2 the factor is 4; entries 0 and 1 share one value, 2 and 5 share another,
        // and 3 and 4 take Real.defaultValue.
        int zoomFactor = powerOfTwo(zoomLevelIdx);
        transform[0] = Real.create(-1 + zoomFactor, -zoomFactor* 2);
        transform[1].assign(transform[0]);
        transform[2] = Real.create(1L, zoomFactor);
        transform[5].assign(transform[2]);
        transform[3].assign(Real.defaultValue);
        transform[4].assign(transform[3]);
        scaling.setFields(transform);
        forwardCells[stepIdx][zoomLevelIdx].multiplyState(scaling);
        }

      forwardCells[stepIdx][zoomLevelIdx].exportState();
      // The inverse is computed from the forward cell only after that cell is exported, so keep
      // this order.
      inverseCells[stepIdx][zoomLevelIdx].computeCoefficients(forwardCells[stepIdx][zoomLevelIdx]);
      inverseCells[stepIdx][zoomLevelIdx].exportState();
      }
    }

  static int powerOfTwo(int i)
    {
    if (powersReady)
      {
      powers[0] = 1;

      int j = 1;

      do
        {
        // Each entry doubles the one before, ending with powers[11] = 2048.
        powers[j] = powers[j - 1] << 1;
        j++;
        }
      while (!Config.breakLoops && j < 12);

      powersReady = false;
      }

    return powers[i];
    }

  void mapPointInverse(int h, int v, int in, int out)
    {
    // When both indexes are 0, no transform runs and the point is stored in buffer unchanged.
    if (h != 0 || v != 0)
      {
      buildCell(v, h);
      inverseCells[v][h].projectToScreen(in, out, buffer);

      return;
      }

    buffer[0] = in;
    buffer[1] = out;
    }

  void mapPointForward(int h, int v, int[] res)
    {
    if (h != 0 || v != 0)
      {
      buildCell(v, h);
      forwardCells[v][h].projectToScreen(buffer[0], buffer[1], res);

      return;
      }

    res[0] = buffer[0];
    res[1] = buffer[1];
    }

  void mapPointRounded(int h, int v, int[] out)
    {
    int[] point = new int[2];
    mapPointForward(h, v, point);
    // The + binds before >>, so this divides by 256 rounding halves up: 640 gives 768 >> 8 = 3.
    out[0] = 128 + point[0] >> 8;
    out[1] = 128 + point[1] >> 8;
    }

  static void loadForwardCell(int h, int v, PerspectiveTransform out)
    {
    // Builds the cell on first use before copying it out.
    buildCell(v, h);
    out.copyFrom(forwardCells[v][h]);
    }

  static void loadInverseCell(int h, int v, PerspectiveTransform out)
    {
    buildCell(v, h);
    out.copyFrom(inverseCells[v][h]);
    }
  }
