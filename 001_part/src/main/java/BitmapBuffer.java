public class  BitmapBuffer
{
	public int bpp, width, height, stride;
	public byte[] pixels;

	//---------------------------------------------------------------------------------------------
	// Public constructor.
	public BitmapBuffer () {}

	//---------------------------------------------------------------------------------------------
	// Wraps the given pixels.
	public BitmapBuffer (
		int width,
		int height,
		byte[] pixels)
	{
		this.width  = width;
		this.height = height;
		this.pixels = pixels;
		this.bpp    = 8; // 8 bits per pixel

		// Row bytes rounded up to 4: width 10 at 8 bpp gives (80+7)>>3 = 10, then 12.
		this.stride = (((this.width * this.bpp + 7) >> 3) + 3) >> 2 << 2;
	} // BitmapBuffer

	//---------------------------------------------------------------------------------------------
	// Clamps adjacent differences to 10.
	public static void ClampDifferences (
		Point frameSize,
		byte[] minImage)
	{
		// Limits each pixel to at most 10 above its neighbours. Forward passes pull down right and
		// lower neighbours; backward passes from the bottom right carry lowered values back up and
		// left. Needs yPos of at least 2. Signed-byte values: (byte)(120 + 10) stores -126.
		final int base;
		int x, y, pos0, pos1;

		// Row stride rounded up to a multiple of 4; + binds tighter than &, so width 10 gives 12.
		base = frameSize.xPos + 3 & ~3; // dword base aligned

		// clamp first row
		pos0 = 0;
		pos1 = 1;
		x = 0;
		while (x < frameSize.xPos-1)
		{
			if (minImage[pos0]+10 < minImage[pos1]) minImage[pos1] = (byte) (minImage[pos0] + 10);
			else if (minImage[pos0]-minImage[pos1] > 10) minImage[pos0] = (byte) (minImage[pos1] + 10);
			pos0++;
			pos1++;
			x++;
		}
		// clamp remaining pixels
		y = 1;
		while (y < frameSize.yPos-1)
		{
			pos0 = y * base + 1;
			x = 1;
			while (x < frameSize.xPos-1)
			{
				if (minImage[pos0]-minImage[pos0-1  ] > 10) minImage[pos0] = (byte) (minImage[pos0-1  ] + 10);
				if (minImage[pos0]-minImage[pos0+1  ] > 10) minImage[pos0] = (byte) (minImage[pos0+1  ] + 10);
				if (minImage[pos0]-minImage[pos0-base] > 10) minImage[pos0] = (byte) (minImage[pos0-base] + 10);
				if (minImage[pos0]-minImage[pos0+base] > 10) minImage[pos0] = (byte) (minImage[pos0+base] + 10);
				pos0++;
				x++;
			}
			y++;
		}

		// clamp last row
		pos0 = (frameSize.yPos-1) * base;
		pos1 = pos0+1;
		x = 0;
		while (x < frameSize.xPos-1)
		{
			if (minImage[pos0]+10 < minImage[pos1]) minImage[pos1] = (byte) (minImage[pos0] + 10);
			else if (minImage[pos0]-minImage[pos1] > 10) minImage[pos0] = (byte) (minImage[pos1] + 10);
			if (minImage[pos0]-minImage[pos0-base] > 10) minImage[pos0] = (byte) (minImage[pos0-base] + 10);
			pos0++;
			pos1++;
			x++;
		}

		// clean up last row from right to left
		pos0 = (frameSize.yPos - 1) * base + frameSize.xPos - 2;
		x = frameSize.xPos - 2;
		while (x > 0)
		{
			if (minImage[pos0]+10 < minImage[pos0-1]) minImage[pos0-1] = (byte) (minImage[pos0] + 10); pos0--; x--;
		}
		// clamp remaining pixels from bottom right
		y = frameSize.yPos - 2;
		while (y > 0)
		{
			x = frameSize.xPos - 2;
			pos0 = y * base + frameSize.xPos - 2;
			while (x > 0)
			{
				if (minImage[pos0]-minImage[pos0+1  ] > 10) minImage[pos0] = (byte) (minImage[pos0+1  ] + 10);
				if (minImage[pos0]-minImage[pos0+base] > 10) minImage[pos0] = (byte) (minImage[pos0+base] + 10);
				pos0--; x--;
			}
			y--;
		}
		// clean up first row from right to left
		pos0 = frameSize.xPos - 1;
		x = frameSize.xPos - 1;
		while (x > 0)
		{
			if (minImage[pos0]+10 < minImage[pos0-1]) minImage[pos0-1] = (byte) (minImage[pos0] + 10);
			if (minImage[pos0]-minImage[pos0+base] > 10) minImage[pos0] = (byte) (minImage[pos0+base] + 10);
			pos0--; x--;
		}
	} // ClampDifferences

	//---------------------------------------------------------------------------------------------
	// Merges the input image into decimated max and min images.
	public static void MergeMinMax (
		Point inputSize,
		byte[] in,
		Point outputSize,
		int shift,
		byte[] max,
		byte[] min)
	{
		// Takes every second pixel of every second row. Each output cell keeps the max and min
		// over a block of 1 << shift pixels. Cells are only raised or lowered, so max and min need
		// starting values from the caller.
		final int inWidth, outWidth;
		final int size, scale;
		int posIn, posOut, x, y;

		inWidth  = inputSize.xPos + 3 >> 2 << 2; // dword aligned
		outWidth = outputSize.xPos + 3 >> 2 << 2; // dword aligned
		size = outputSize.yPos << shift; // rows in inImage covered by outImage
		scale = outputSize.xPos << shift; // columns in inImage covered by outImage
		// merge every second pixel of every second row
		posOut = -outWidth;
		y = 0;
		while (y < size)
		{
			// Moves to the next output row each time y crosses a multiple of 1 << shift. Starting
			// at -outWidth makes the first step land on 0.
			if (((y >> shift) << shift) == y) posOut = posOut + outWidth;
			posIn = y * inWidth;
			x = 0;
			while (x < scale)
			{
				if (max[posOut+(x>>shift)] < in[posIn]) max[posOut+(x>>shift)] = in[posIn];
				if (min[posOut+(x>>shift)] > in[posIn]) min[posOut+(x>>shift)] = in[posIn];
				// move 2 pixels right
				x = x + 2; posIn = posIn + 2;
			}
			// move 2 rows down
			y = y + 2;
		}
		// update last merged line for lower side
		y = size;
		// Input rows past size fold into the last output row, which posOut still points at.
		while (y < inputSize.yPos)
		{
			posIn = y * inWidth;
			x = 0;
			while (x < scale)
			{
				if (max[posOut+(x>>shift)] < in[posIn]) max[posOut+(x>>shift)] = in[posIn];
				if (min[posOut+(x>>shift)] > in[posIn]) min[posOut+(x>>shift)] = in[posIn];
				// move 2 pixels right
				x = x + 2; posIn = posIn + 2;
			}
			// move 2 rows down
			y = y + 2;
		}
	} // MergeMinMax

	//---------------------------------------------------------------------------------------------
	// Returns the smaller of two values.
	public static int MinOf (
		int param1,
		int param2)
	{
		return (param1 > param2) ? param2: param1;
	}
	
	//---------------------------------------------------------------------------------------------
	// 3x3 minimum filter.
	public static void MinFilter (
		Point frameSize, 
		byte[] workImage,
		byte[] minImage)
	{
		// Collapses up to three rows into per-column minima, then takes three-column minima. The
		// final step reads window[x] with x at least 2, so width must be at least 3.
		final int width, stride;
		int topY, bottomY, tall;
		final int[] bases = new int[3];
		final byte[] window = new byte[frameSize.xPos]; // min 3x3 sliding window
		int minPos, y, x, k;
		// build line bases aware of edges
		width = frameSize.xPos;
		stride = (width + 3) / 4 * 4;
		y = 0;
		while (y < frameSize.yPos)
		{
			// build line bases at any y
			topY = y-1 > 0? y-1: 0;
			bottomY = MinOf(frameSize.yPos, y+2);
			tall = bottomY - topY;
			bases[0] = topY * stride;
			k = 1;
			while (k < tall) { bases[k] = bases[k-1] + stride; k++; }

			x = width-1;
			while (x >= 0) { window[x] = workImage[bases[0]+x]; x--; }
			// keep min value for each horizontal line
			k = 1;
			while (k < tall)
			{
				x = 0;
				while (x < width)
				{
					if (window[x] > workImage[bases[k]+x]) window[x] = workImage[bases[k]+x];
					x++;
				}
				k++;
			}
			// slide window in x direction advancing 1 byte at a time
			// start of minimized line at this y
			minPos = y * stride;
			// clean up unique left edge
			x = 0;
			// Columns 0 and 1 see only two or three columns. The seed 64 caps these outputs at 64.
			while (x < 2) { minImage[minPos+x] = (byte) 64; k = 0; while (k < x+2) { if (minImage[minPos+x] > window[k]) minImage[minPos+x] = window[k]; k++; } x++; }
			// slide a 3 pixel wide blob and remove peaks vertically
			x = 2; while (x < width-1)
			{
				// The previous output covers columns x-2..x. If its minimum came from column x-2,
				// which leaves the window now, recompute from x-1..x+1. Otherwise that minimum is
				// still inside, so only the new column x+1 needs comparing.
				if (minImage[minPos+x-1] == window[x-2]) {
					minImage[minPos+x] = window[x-1]; k = x; while (k <= x + 1) { if (minImage[minPos+x] > window[k]) minImage[minPos+x] = window[k]; k++; }
				} else {
					minImage[minPos+x] = minImage[minPos+x-1];
					if (minImage[minPos+x] > window[x+1]) minImage[minPos+x] = window[x+1];
				}
				x++;
			}
			// clean up unique last pixel
			if (minImage[minPos+x-1] == window[x-2]) {
				minImage[minPos+x] = window[x-1];
				if (minImage[minPos+x] > window[x]) minImage[minPos+x] = window[x];
			} else {
				minImage[minPos+x] = minImage[minPos+x-1];
				if (minImage[minPos+x] > window[x]) minImage[minPos+x] = window[x];
			}
			y++;
		}
	} // MinFilter

	//---------------------------------------------------------------------------------------------
	// 3x3 maximum filter.
	public static void MaxFilter (
		Point frameSize,
		byte[] workImage,
		byte[] maxImage)
	{
		// Same scheme as MinFilter. Columns 0 and 1 are not reseeded, so existing maxImage values
		// take part in their maximum.
		final int width, stride;
		int topY, bottomY, tall;
		final int[] bases = new int[3];
		final byte[] window = new byte[frameSize.xPos]; // max 3x3 sliding window
		int maxPos, y, x, k;
		// build line bases aware of edges
		width = frameSize.xPos;
		stride = (width + 3) / 4 * 4;
		y = 0;
		while (y < frameSize.yPos)
		{
			// build line bases at any y
			topY = y-1 > 0? y-1: 0;
			bottomY = MinOf(frameSize.yPos, y+2);
			tall = bottomY - topY;
			bases[0] = topY * stride;
			k = 1;
			while (k < tall) { bases[k] = bases[k-1] + stride; k++; }
			x = width-1;
			while (x >= 0) { window[x] = workImage[bases[0]+x]; x--; }
			// keep max value for each horizontal line
			k = 1;
			while (k < tall)
			{
				x = width-1;
				while (x >= 0)
				{
					if (window[x] < workImage[bases[k]+x]) window[x] = workImage[bases[k]+x];
					x--;
				}
				k++;
			}
			// slide window in x direction advancing 1 byte at a time
			maxPos = y * stride;
			// clean up unique left edge
			x = 0; while (x < 2) { k = 0; while (k < x+2) { if (maxImage[maxPos+x] < window[k]) maxImage[maxPos+x] = window[k]; k++; } x++; }
			// slide a 3 pixel wide blob and remove peaks vertically
			x = 2;
			while (x < width-1)
			{
				// Recompute only when the previous maximum came from the leaving column x-2 and
				// column x does not hold the same value. If column x holds it, carrying the value
				// over gives the same result.
				if ((maxImage[maxPos+x-1] == window[x-2]) &&
						 (maxImage[maxPos+x-1] != window[x]))
				{
					maxImage[maxPos+x] = window[x-1];
					k = x;
					while (k <= x + 1) { if (maxImage[maxPos+x] < window[k]) maxImage[maxPos+x] = window[k]; k++; }
				} else {
					maxImage[maxPos+x] = maxImage[maxPos+x-1];
					if (window[x+1] > maxImage[maxPos+x]) maxImage[maxPos+x] = window[x+1];
				}
				x++;
			}
			// clean up unique last pixel
			if ((maxImage[maxPos+x-1] == window[x-2]) && (maxImage[maxPos+x-1] != window[x]))
			{
				maxImage[maxPos+x] = window[x-1];
				if (maxImage[maxPos+x] < window[x]) maxImage[maxPos+x] = window[x];
			} else {
				maxImage[maxPos+x] = maxImage[maxPos+x-1];
				if (window[x] > maxImage[maxPos+x]) maxImage[maxPos+x] = window[x];
			}
			y++;
		}
	} // MaxFilter

	//---------------------------------------------------------------------------------------------
	// Thresholds image to reduce bit depth.
	public static void ThresholdBits (
		Point frameSize,
		byte[] workImage,
		int bitsToCut,
		Point thresholdSize,
		byte[] max)
	{
		// Each threshold cell covers a square tile of 1 << bitsToCut pixels. A pixel at or below
		// its threshold gets low bit 0; above it, low bit 1. Comparisons are on signed bytes.
		final int thresholdWidth, thresholdLimit;
		final int frameStride, frameWidth, frameHeight;
		final int tileSize, tilesPerRow;
		final int remainingPixels;
		int workPos, thresholdPos, xTileX, xTile, y, iThr;
		byte lastThreshold;

		thresholdWidth = (thresholdSize.xPos + 3) / 4 * 4; // dword aligned
		frameHeight = frameSize.yPos;
		frameWidth = frameSize.xPos;
		tileSize = 1 << bitsToCut;
		tilesPerRow = frameWidth >> bitsToCut;
		frameStride = ((frameSize.xPos + 3) / 4) * 4; // dWORD aligned width
		// Example: width 100 and bitsToCut 3 give tileSize 8, tilesPerRow 12 and remainingPixels
		// 4.
		remainingPixels = frameWidth - (tilesPerRow << bitsToCut);
		// frame rows covered by the threshold image
		thresholdLimit = thresholdSize.yPos << bitsToCut;
		y = 0;
		while (y < frameHeight)
		{
			// rows below the threshold image use its last row
			thresholdPos = ((y >= thresholdLimit ? thresholdLimit - 1 : y) >> bitsToCut) * thresholdWidth;
			workPos = y * frameStride;
			xTile = tilesPerRow;
			while (xTile > 0)
			{
				lastThreshold = max[thresholdPos++];
				iThr = tileSize;
				// threshold pixels row-wise
				while (iThr > 0)
				{
					if (workImage[workPos] <= lastThreshold) {
						// pixel turned on (black)
						workImage[workPos] = (byte) (workImage[workPos] & 0xfe);
					} else {
						// pixel turned off (white)
						workImage[workPos] = (byte) (workImage[workPos] | 0x01);
					}
					workPos++;
					iThr--;
				}
				xTile--;
			}
			// remaining pixels use the last threshold of the row
			if (remainingPixels > 0)
			{
				// Reuses the row's last tile threshold, so each row needs at least one full tile
				// (frame width at least 1 << bitsToCut).
				xTileX = 0; lastThreshold = max[thresholdPos - 1];
				while (xTileX < remainingPixels)
				{
					// The low bit comes from the sign of threshold minus pixel, with the upper
					// seven bits kept. For example, threshold 40 and pixel 50 give -10, then -1,
					// then bit 1 (white). Pixel 30 gives 10, then bit 0.
					workImage[workPos] = (byte) (((lastThreshold - workImage[workPos])>>7 & 1 | workImage[workPos] & 0xfe));
					workPos++; xTileX++;
				}
			}
			y++;
		}
	} // ThresholdBits
	//---------------------------------------------------------------------------------------------
} // BitmapBuffer
