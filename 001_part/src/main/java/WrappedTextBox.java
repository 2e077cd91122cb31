import javax.microedition.lcdui.Graphics;

/**
 * An extension to the text label widget that breaks the text into
 * multiple wrapped lines.  This can be configured to wrap at word
 * boundaries.  The lines can also be scrolled, and parts of the text
 * can be shown as selected or marked.
 */
public class WrappedTextBox extends TextLabel
{

  // Word wrapping.
  protected int [] lineBreakLengths = null;
  /**
   * True where a line ended at a newline rather than by wrapping; word merging never crosses
   * these.
   */
  protected boolean [] lineHardBreaks = null;
  protected String [] lines = null;
  protected int lineCount = 0;
  protected boolean wordWrap = true;
  protected boolean noWordMerge = false;
  protected boolean scrollArrowsVisible = false;
  /**
   * Extra pixels between lines, set by measureText.
   */
  protected int lineSpacing2 = 0;

  /**
   * Index of the first line drawn.
   */
  protected int topLine = 0;
  protected TextSprite upArrow = null;
  protected TextSprite downArrow = null;

  // Support for text selection.
  protected int selectStart = -1;		// Start position in the merged text.
  protected int selectEnd = -1;			// End position in the merged text.
  protected int selectStartCol = -1;		// Start column on the given line.
  protected int selectStartLine = -1;		// Start line.
  protected int selectEndCol = -1;		// End column on the given line.
  protected int selectEndLine = -1;		// End line.
  protected int selectTextColor = 0x00ff;
  protected int markTopColor = 0x00000033;
  protected int markBottomColor = 0x006699cc;
  protected int markFillColor = 0x00004373;
  protected int markX = 0;
  protected int markWidth = 0;
  /**
   * Prefix length at which the next width scan begins.
   */
  protected int scanOffset = 0;

  // Saved state about previously marked lines.
  protected int [] markedLines = null;

  // Enable line marks.
  protected boolean marksEnabled = false;
  public boolean scrollable = true;

  /**
   * Standard constructor from a String.
   */
  public WrappedTextBox (String text)
  {
    super (text);
  }

  /**
   * Set the sprites used as the up and down scroll arrows.
   */
  public void setArrows (TextSprite up, TextSprite down)
  {
    upArrow = up;
    downArrow = down;
  }

  /**
   * Set to true to break lines at word boundaries.
   */
  public void setWordWrap (boolean flag)
  {
    wordWrap = flag;
  }

  /**
   * Set to true if you don't want to merge single words onto the
   * previous line.
   */
  public void setNoWordMerge (boolean flag)
  {
    noWordMerge = flag;
  }

  /**
   * Enable scroll arrows at the top and bottom that are only visible if
   * the text overflows the given container.
   */
  public void setScrollArrowsVisible (boolean flag)
  {
    scrollArrowsVisible = flag;
  }

  /**
   * Render the wrapped lines, the selection and the line marks.
   */
  public void paint (Graphics g)
  {
    // A widget that is not focusable draws nothing, not even its background or frame.
    if (!focusable) return;
    g.setFont (getFont());
    if (!isEnabled())
    {
      // Fill the widget area.
      g.setColor (getBackgroundColor());
      g.fillRect (getXCopy(), getYCopy(), getWidthCopy(), getHeightCopy());
    }
    if (isUnderlined())
    {
      // The frame is four bars of getLineSpacing() pixels just outside the widget bounds.
      g.setColor (getHighlightColor());
      int offset = getLineSpacing();
      g.fillRect (getXCopy() - offset, getYCopy() - offset,
        getWidthCopy() + (offset << 1), offset);
      g.fillRect (getXCopy() - offset, getYCopy() + getHeightCopy(),
        getWidthCopy() + (offset << 1), offset);
      g.fillRect (getXCopy() - offset, getYCopy(), offset, getHeightCopy());
      g.fillRect (getXCopy() + getWidthCopy(), getYCopy(),
        offset, getHeightCopy());
    }
    if (lines == null) return;
    int y = getYCopy() + padding + (lineSpacing2 >> 1);
    int lh = getFont().getHeight();
    int lineCount2 = this.lineCount;
    // This is the number of whole lines that fit. For example, height 50, font 12 and spacing 3
    // give 50 / 15 = 3.
    int displ = getHeight() / (lh + lineSpacing2);
    if (lineCount2 > displ) lineCount2 = displ;

    // Vertical placement by anchor index.
    switch (getAnchor())
    {
      // Anchors 0 to 8 form a three-by-three grid: 0-2 are the top row, 6-8 the bottom row and 3-5
      // the middle.
      case 0:
      case 1:
      case 2:
        break;
      case 6:
      case 7:
      case 8:
        y += getHeightCopy() - (padding << 1) - (lh + lineSpacing2)
          * lineCount2;
        break;
      default:
        // The shift halves the whole difference, because >> binds more loosely than - and *. For
        // example, height 60, no padding and 3 lines of 15 give (60 - 45) >> 1 = 7.
        y += getHeightCopy() - (padding << 1) - (lh + lineSpacing2)
          * lineCount2 >> 1;
    }
    for (int i = topLine; i < lineCount; i++)
    {
      if (marksEnabled)
      {
        // Render the tops and bottoms of the lines.
        if (i == topLine)
        {
          int y2 = y - lh / 2 - 2 - 2;
          if (i != (selectEndLine + 1))
          {
            g.setColor (markTopColor);
            g.drawLine (markX, y2, markWidth, y2);
          }
          if (i != selectStartLine)
          {
            g.setColor (markBottomColor);
            g.drawLine (markX, y2 + 1, markWidth, y2 + 1);
          }
        }
        if (i == (lineCount - 1))
        {
          int y2 = y + lh + lh / 2 + 3;
          if (i != (selectEndLine))
          {
            g.setColor (markTopColor);
            g.drawLine (markX, y2, markWidth, y2);
          }
          if (i != (selectStartLine - 1))
          {
            g.setColor (markBottomColor);
            g.drawLine (markX, y2 + 1, markWidth, y2 + 1);
          }
        }
        if (markedLines != null)
        {
          for (int j = 0; j < markedLines.length; j++)
          {
            if (i == markedLines[j])
            {
              // Check for overlap with selection.
              int y2 = y + lh / 2;
              // The top edge is drawn when the line is above the selection, or when the previous
              // mark already lies below it. The bottom edge mirrors this.
              if (i < selectStartLine
                  || (j > 0 && markedLines[j - 1] > selectEndLine))
              {
                g.setColor (markTopColor);
                g.drawLine (markX, y2, markX + markWidth, y2);
              }
              if (i > selectEndLine
                  || (j < markedLines.length - 1
                  && markedLines[j + 1] < selectStartLine))
              {
                g.setColor (markBottomColor);
                g.drawLine (markX, y2 + 1, markX + markWidth, y2 + 1);
              }
            }
          }
        }
      }

      // Render the regions of the lines.
      String text2 = lines[i];
      int textWidth2 = getFont().stringWidth (text2);
      int x = getXCopy() + padding;
      switch (getAnchor())
      {
        // Grid columns: 0, 3 and 6 are left; 2, 5 and 8 are right; 1, 4 and 7 are centred.
        case 0:
        case 3:
        case 6:
          x += lineSpacing2 >> 1;
          break;
        case 2:
        case 5:
        case 8:
          x += getWidthCopy() - (padding << 1) - textWidth2
            - (lineSpacing2 >> 1);
          break;
        default:
          x += getWidthCopy() - (padding << 1) - textWidth2 >> 1;
      }
      // Both selection lines are -1 when nothing is selected, so no line passes this test then.
      if (selectStartLine <= i && selectEndLine >= i)
      {
        // Check to see if either selection point falls on this line.
        int y2 = y - lh / 2 - 2;
        int h2 = (lh << 1) + lineSpacing2 + 2;
        if (i == topLine)
        {
          y2 = y - lh / 2 - 2;
          h2 = (lh << 1) + 2 + 3;
        }
        if (i == (lineCount - 1))
          h2 = (lh << 1) + 4;
        if (selectStartLine == i && selectEndLine == i)
        {
          // If selection is on one line, get the substrings.
          String startText = text2.substring (0, selectStartCol);
          String middleText = text2.substring (selectStartCol, selectEndCol);
          String endText = text2.substring (selectEndCol, text2.length());

          // Find the left and right pixel edges.
          int startW = x + getFont().stringWidth (startText);
          int endW = startW + getFont().stringWidth (middleText);

          // Draw the line in three parts.
          if (marksEnabled)
          {
            g.setColor (markFillColor);
            g.fillRect (markX, y2 - 1, markWidth, h2 + 3);
          }
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (startText, x + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? getMode() : getDisabledColor());
          g.drawString (startText, x, y, Graphics.TOP|Graphics.LEFT);
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (middleText, startW + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
          g.drawString (middleText, startW, y, Graphics.TOP|Graphics.LEFT);
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (endText, endW + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? getMode() : getDisabledColor());
          g.drawString (endText, endW, y, Graphics.TOP|Graphics.LEFT);

          // Draw some lines under the selected text.
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
					if (!marksEnabled)
	          g.drawLine (startW, y + lh, endW - 1, y + lh);
        }
        else if (selectStartLine == i)
        {
          // Selection starts on this line.
          String startText = text2.substring (0, selectStartCol);
          String endText = text2.substring (selectStartCol, text2.length());

          // Find the left pixel edges.
          int startW = x + getFont().stringWidth (startText);

          // Draw the line in two parts.
          if (marksEnabled)
          {
            g.setColor (markFillColor);
            g.fillRect (markX, y2 - 1, markWidth, h2 - lh + (lh / 2) + 1);
          }
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (startText, x + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? getMode() : getDisabledColor());
          g.drawString (startText, x, y, Graphics.TOP|Graphics.LEFT);
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (endText, startW + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
          g.drawString (endText, startW, y, Graphics.TOP|Graphics.LEFT);

          // Draw some lines under the selected text.
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
					if (!marksEnabled)
	          g.drawLine (startW, y + lh, startW + getFont().stringWidth (endText) - 1,
            	y + lh);
        }
        else if (selectEndLine == i)
        {
          // Selection ends on this line.
          String startText = text2.substring (0, selectEndCol);
          String endText = text2.substring (selectEndCol, text2.length());

          // Find the right pixel edge.
          int startW = x + getFont().stringWidth (startText);

          // Draw the line in two parts.
          if (marksEnabled)
          {
            g.setColor (markFillColor);
            g.fillRect (markX, y2 + lh - (lh / 2), markWidth, h2 - lh + (lh / 2) + 1);
          }
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (startText, x + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
          g.drawString (startText, x, y, Graphics.TOP|Graphics.LEFT);
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (endText, startW + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? getMode() : getDisabledColor());
          g.drawString (endText, startW, y, Graphics.TOP|Graphics.LEFT);

          // Draw some lines under the selected text.
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
					if (!marksEnabled)
	          g.drawLine (x, y + lh, x + getFont().stringWidth (startText) - 1,
        	    y + lh);
        }
        else
        {
          // Selection is somewhere else, so draw this entire line in
          // the selection color.
					if (marksEnabled)
					{
            g.setColor (markFillColor);
            g.fillRect (markX, y2 + (lh / 2) + 1, markWidth, h2 - (lh / 2));
					}
          if (shadowEnabled)
          {
            g.setColor (getShadowColor());
            g.drawString (text2, x + 1, y + 1, Graphics.TOP|Graphics.LEFT);
          }
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
          g.drawString (text2, x, y, Graphics.TOP|Graphics.LEFT);
          g.setColor (isVisible() ? selectTextColor : getDisabledColor());
					if (!marksEnabled)
	          g.drawLine (x, y + lh, x + getFont().stringWidth (text2) - 1,
          	  y + lh);
        }
      }
      else
      {
        // The selection does not intersect this line at all.
        if (shadowEnabled)
        {
          g.setColor (getShadowColor());
          g.drawString (text2, x + 1, y + 1, Graphics.TOP|Graphics.LEFT);
        }

        // Draw a disabled widget in a lighter color than normal.
        g.setColor (isVisible() ? getMode() : getDisabledColor());
        g.drawString (text2, x, y, Graphics.TOP|Graphics.LEFT);
      }

      // Jump to the next line.
      y += lh + lineSpacing2;

      // Make sure the next line fits inside.
      if (y + lh > getY() + getHeight()) break;
    }
    if (isVisible() && scrollable) paintScrollArrows (g);
  }

  /**
   * Adjust the offset within the list to make sure that the selection
   * is one of the visible lines.  Center it as much as possible.
   */
  public void ensureSelectionVisible()
  {
    // This does nothing until a selection has been mapped to lines.
    if (selectStartLine == -1 || selectEndLine == -1) return;
    int lh = getFont().getHeight();
    int displ = getHeight() / (lh + lineSpacing2);

    // Figure out where the current selection is relative to the top.
    int topDiff = selectStartLine - topLine;
    // A positive botDiff means the selection ends below the last visible line; a negative topDiff
    // means it starts above the first.
    int botDiff = selectEndLine - (topLine + displ - 1);

    if  (selectStartLine < topLine + displ - 1 && selectEndLine >= topLine)
    {
      // The line is visible, but cannot be centered.  Keep it from
      // rolling completely off the screen.
      if (botDiff >= 0)
      {
        if (topDiff > 0)
        {
          if (topDiff < botDiff)
            topLine = selectStartLine;
          else
            topLine += botDiff + (topDiff - botDiff >> 1);
        }
        else
          topLine = selectStartLine;
      }
      else if (topDiff < 0)
      {
        if (topDiff > botDiff)
          topLine += topDiff + (botDiff - topDiff >> 1);
        else
          topLine = selectStartLine;
      }
    }
    else
    {
      // The selection is totally off screen, so move the top of the
      // list.
      topLine = selectStartLine;
    }

    // Check for boundaries.
    if (topLine >= lineCount - displ) topLine = lineCount - displ;
    if (topLine < 0) topLine = 0;

    // Step the top line past marked lines.
    if (marksEnabled && markedLines != null)
    {
      // This is one pass in array order, so a run of adjacent marks is fully skipped only when
      // markedLines is ascending.
      for (int i = 0; i < markedLines.length; i++)
        if (topLine == markedLines[i]) topLine++;
      if (topLine >= lineCount - 1) topLine = lineCount - 1;
    }
  }

  /**
   * This counts whitespace separators after trimming, so repeated spaces count as extra words: "a
   * b" gives 3. Null or empty gives 0.
   */
  protected int countWords (String line)
  {
    if (line == null || line.length() == 0) return 0;
    line = line.trim();
    int count = 1;
    for (int i = 0; i < line.length(); i++)
    {
      char ch = line.charAt (i);
      if (ch == ' ' || ch == '\t') count++;
    }
    return count;
  }

  /**
   * Find the next line that fits within the width of this widget and
   * append it to the lines buffer.  The remainder of the string is
   * returned.  If this is called in a loop until the result is an empty
   * string, then all the remaining text will be wrapped and appended to
   * the lines buffer.  If the text will not all fit, then "..." will be
   * appended to the previous line of the buffer, the widget is marked
   * as truncated and an empty string is returned.
   */
  protected String wrapLine (String remainder)
  {
    // Each call adds at most one line; wrapping is finished when the returned remainder is empty.
    if (remainder == null || remainder.length() == 0) return "";

    // Keep track of the last line.
    int line = 0;
    if (lines != null) line = lineCount;

    // Check for vertical truncation.
    int h = getFont().getHeight();
    // Without scroll arrows, only as many lines are kept as fit. For example, height 60, font 12
    // and spacing 3 allow 4 lines, so a fifth call truncates.
    if (!scrollArrowsVisible && line + 1 > getHeight() / (h + lineSpacing2))
    {
      if (truncateEnabled && line > 0)
      {
        // Truncate the previous line.
        String s = lines[line - 1];
        // Characters are dropped from the end until the line plus "..." fits. If even "..." alone
        // is too wide, the line stays unchanged.
        for (int i = s.length(); i >= 0; i--)
        {
          String s2 = s.substring (0, i) + "...";
          if (getFont().stringWidth (s2) <= width - lineSpacing2)
          {
            lines[line - 1] = s2;
            break;
          }
        }
      }
      truncated = true;
      return "";
    }

    // Find the point where the line cannot contain more characters.
    int chars = scanOffset;
    if (chars >= remainder.length()) chars = remainder.length();
    if (chars < 0) chars = 0;
    do
    {
      if (getFont().substringWidth (remainder, 0, chars)
          > width - lineSpacing2)
      {
        do
        {
          if (chars <= 0) break;
          chars--;
        }
        while (getFont().substringWidth (remainder, 0, chars)
        > width - lineSpacing2);
        break;
      }
      else
        chars++;
    }
    while (chars <= remainder.length());
    //! A line takes at least one character, else the text never ends.
    if (chars == 0) chars = 1;

    // Skip any line breaks that come just after the character cap
    // position.  This prevents blank lines.
    while (chars < remainder.length())
    {
      char ch1 = remainder.charAt (chars);
      if (ch1 == '\n' || ch1 == '\r'
          || (ch1 == '\\' && chars < remainder.length() - 1
          && remainder.charAt (chars + 1) == 'n'))
        chars++;
      else
        break;
    }

    // Keep the scan position moving to the end if it isn't already
    // there.
    if (chars >= remainder.length()) chars = remainder.length();
    else if (scanOffset < chars)
    {
      // scanOffset is kept across calls and measureText does not reset it, so it only ever grows
      // here.
      scanOffset = chars;
    }

    // Test for an embedded newline.
    int lineBreakLength = 0;
    boolean hardBreak = false;
    // Hard breaks inside the chosen width win over word wrapping. '\n' or '\r' consumes one
    // character, and a literal backslash followed by n consumes two.
    for (int i = 0; i < chars; i++)
    {
      char ch = remainder.charAt (i);
      if (ch == '\n' || ch == '\r')
      {
        lineBreakLength = 1;
        chars = i;
        hardBreak = true;
        break;
      }
      if (ch == '\\' && i < chars - 1
          && remainder.charAt (i + 1) == 'n')
      {
        lineBreakLength = 2;
        chars = i;
        hardBreak = true;
        break;
      }
    }

    // Now search for a word break.
    if (lineBreakLength == 0 && wordWrap && chars < remainder.length())
    {
      // Search backwards for a space.  If one is not found before the
      // first character, then just accept this line break as-is.
      for (int i = chars; i > 0; )
      {
        // The space at the break is kept on neither line; lineBreakLength 1 records it so that
        // character offsets still add up across lines.
        char ch = remainder.charAt (--i);
        if (ch == ' ' || ch == '\t')
        {
          chars = i;
          lineBreakLength = 1;
          break;
        }
      }
    }

    // Chop off everything beyond the current offset.
    String line1 = remainder.substring (0, chars);
    if (lines == null)
    {
      // Create the lines arrays.
      lines = new String [1];
      lineBreakLengths = new int [1];
      lineHardBreaks = new boolean [1];
    }
    else
    {
      // Make sure there is room in the arrays for the new line.
      while (lineCount >= lines.length)
      {
        // Capacity doubles (1, 2, 4, 8...) and the old entries are copied; the three arrays always
        // share one length.
        String [] lines2 = new String [lineCount * 2];
        int [] lineBreakLengths2 = new int [lineCount * 2];
        boolean [] lineHardBreaks2 = new boolean [lineCount * 2];
        for (int i = 0; i < lines.length; i++)
        {
          // Copy the old arrays.
          lines2[i] = lines[i];
          lineBreakLengths2[i] = lineBreakLengths[i];
          lineHardBreaks2[i] = lineHardBreaks[i];
        }
        lines = lines2;
        lineBreakLengths = lineBreakLengths2;
        lineHardBreaks = lineHardBreaks2;
      }
    }

    // Add the new entry to the arrays.
    lineCount++;
    // lineCount was raised above, but line still holds the old count, so the new entry goes into
    // the next free slot.
    lineBreakLengths[line] = lineBreakLength;
    lineHardBreaks[line] = hardBreak;
    lines[line++] = line1;

    // Return the rest of the string.
    return remainder.substring (chars + lineBreakLength, remainder.length());
  }

  public void layoutText()
  {
    // The arrows follow the label's visibility, and a non-focusable label also makes them
    // non-focusable.
    super.layoutText();
    if (upArrow != null)
    {
      upArrow.setVisible (isVisible());
      if (!focusable) upArrow.setFocusable (false);
      upArrow.layout();
    }
    if (downArrow != null)
    {
      downArrow.setVisible (isVisible());
      if (!focusable) downArrow.setFocusable (false);
      downArrow.layout();
    }
  }

  protected void measureText()
  {
    // This resets wrapping, marks and the selection's line and column mapping. selectStart and
    // selectEnd are kept, so computeSelectionPositions must run again before the selection is
    // shown.
    if (text == null) return;

    // Clear the old arrays.
    lines = null;
    lineBreakLengths = null;
    lineHardBreaks = null;
    truncated = false;
    markedLines = null;

    lineCount = 0;
    textWidth = 0;
    textHeight = 0;
    selectStartCol = -1;
    selectStartLine = -1;
    selectEndCol = -1;
    selectEndLine = -1;

    // Break this into its pieces based on newlines.
    int h = getFont().getHeight();
    // The gap between lines is a quarter of the font height, so a 16 pixel font gives 4.
    lineSpacing2 = h >> 2;
    String remainder = text;
    remainder = normalizeNewlines (remainder);
    do
    {
      String wrapping = remainder;
      int newline2 = remainder.indexOf ("\n");
      if (newline2 >= 0)
      {
        // Wrap w/ the assumption that there is a word break at the end
        // of this line.
        wrapping = remainder.substring (0, newline2 + 1);
        remainder = remainder.substring (newline2 + 1,
          remainder.length());
      }
      else
      {
        // This is the last piece.
        remainder = null;
      }

      // Wrap the assembled pieces of the string.
      while (wrapping.length() > 0)
      {
        wrapping = wrapLine (wrapping);
        if (truncated)
        {
          // Once truncated, the remaining pieces are dropped.
          remainder = null;
          break;
        }
      }

      // If a line holds a single word after a soft break, move the last
      // word of the previous line down to it, as long as the result
      // still fits.
      if (noWordMerge || lineCount <= 1) continue;
      // This runs over all lines after every piece, walking upward from the last line.
      for (int i1 = lineCount - 1; i1 > 0; i1--)
      {
        // Only soft breaks qualify, and the previous line must keep at least one word.
        if (!lineHardBreaks[i1 - 1] && countWords (lines[i1]) == 1
            && countWords (lines[i1 - 1]) > 1)
        {
          String s1 = lines[i1 - 1];
          int index2 = s1.length() - 1;
          while (index2 >= 0)
          {
            char ch = s1.charAt (index2);
            if (ch == ' ' || ch == '\t')
              break;
            index2--;
          }
          String rightWord = s1.substring (index2, s1.length()).trim();
          // index2 is at least 0 here, since the previous line holds more than one word after
          // trimming.
          s1 = s1.substring (0, index2);
          String merged = rightWord + " " + lines[i1];
          // The word moves only if it fits, together with a space and the current line, within the
          // width.
          if (getFont().stringWidth (merged) <= width - lineSpacing2)
          {
            lines[i1 - 1] = s1;
            lines[i1] = merged;
          }
        }
      }
    }
    while (remainder != null);
    if (lines == null) return;

    // Get the total height and width.
    for (int i = 0; i < lineCount; i++)
    {
      int width2 = getFont().stringWidth (lines[i]);
      if (textWidth < width2) textWidth = width2;
    }
    int lineCount2 = lineCount;
    // More lines than fit marks the label as truncated, which lets the scroll arrows appear;
    // textHeight covers only the visible lines.
    int dlines = getHeight() / (h + lineSpacing2);
    if (lineCount2 > dlines)
    {
      lineCount2 = dlines;
      truncated = true;
    }
    textWidth += lineSpacing2;
    if (textWidth >= width) textWidth = width;
    textHeight = lineCount2 * (h + lineSpacing2);
    if (textHeight >= height) textHeight = height;
    padding = 0;
    if (isUnderlined())
    {
      padding = getLineSpacing() + getScrollOffset();
      // If the frame would not fit, padding shrinks to centre the text. For example, width 100 and
      // textWidth 90 give (100 - 90) >> 1 = 5.
      if (textWidth + (padding << 1) > width)
        padding = width - textWidth >> 1;
      if (textHeight + (padding << 1) > height)
        padding = height - textHeight >> 1;
    }
  }

  /**
   * Scroll up by one line.
   */
  public boolean scrollUp()
  {
    if (lines == null) return false;
    if (topLine <= 0) return false;
    topLine--;
    return true;
  }

  /**
   * Scroll down by one line.
   */
  public boolean scrollDown()
  {
    if (lines == null) return false;
    int lh = getFont().getHeight();
    int displ = getHeight() / (lh + lineSpacing2);
    // Scrolling stops when the last line reaches the bottom of the visible area, the same limit
    // the down arrow uses.
    if (topLine >= (lineCount - displ)) return false;
    topLine++;
    return true;
  }

  /**
   * Paint scroll arrows onto the context if allowed.
   */
  protected void paintScrollArrows (Graphics g)
  {
    // Arrows are painted only when lines overflow; each is focusable only while scrolling that way
    // is possible.
    if (!scrollArrowsVisible || !isTruncated()) return;
    if (upArrow != null)
    {
      upArrow.setFocusable (topLine > 0);
      upArrow.layout();
      upArrow.paint (g);
    }
    if (downArrow != null)
    {
      int lh = getFont().getHeight();
      int displ = getHeight() / (lh + lineSpacing2);
      downArrow.setFocusable (topLine < (lineCount - displ));
      downArrow.layout();
      downArrow.paint (g);
    }
  }

  /**
   * Set the line start and end points for drawing a selection.  A new
   * text color can be used to draw the selected text in isolation.
   */
  public void setSelection (int start, int end, int color)
  {
    selectTextColor = color;
    // An out-of-range pair clears the selection. A start equal to the end is stored but maps to no
    // lines.
    if (start < 0 || start > end || end > text.length())
    {
      selectStart = -1;
      selectEnd = -1;
    }
    else
    {
      selectStart = start;
      selectEnd = end;
    }
    computeSelectionPositions();
  }

  /**
   * Find the lines and columns where the selection starts and ends.
   */
  protected void computeSelectionPositions()
  {
    selectStartCol = -1;
    selectStartLine = -1;
    selectEndCol = -1;
    selectEndLine = -1;
    // This works in offsets of the normalized text: each line contributes its length plus the
    // break characters consumed after it.
    if (lines == null || selectStart == -1 || selectEnd == -1
        || selectStart >= selectEnd) return;

    // Find where the two points are on their respective lines.
    int pos = 0;
    for (int i = 0; i < lineCount; i++)
    {
      // Check first if the end position is on this line.
      int length = lines[i].length();
      // Once the start is found, later lines only look for the end.
      if (selectStartLine != -1 && selectEndLine == -1)
      {
        if (selectEnd <= pos + length + lineBreakLengths[i])
        {
          selectEndLine = i;
          selectEndCol = selectEnd - pos;
          if (selectEndCol < 0)
          {
            selectEndCol = 0;
            return;
          }
          if (selectEndCol <= length)
            return;
          else
          {
            // An end that falls inside the break characters is clamped to the end of the line.
            selectEndCol = length;
            return;
          }
        }
        pos += length;
        pos += lineBreakLengths[i];
        continue;
      }

      // Check first if the start position is on this line.
      if (selectStartLine == -1)
      {
        if (selectStart < pos + length)
        {
          selectStartLine = i;
          selectStartCol = selectStart - pos;
          if (selectStartCol < 0)
            selectStartCol = 0;
          if (selectStartCol > length)
            selectStartCol = length;
        }
        else if (selectStart == pos + length && i < lineCount - 1)
        {
          selectStartLine = i + 1;
          selectStartCol = 0;
        }
      }

      // Check the end position, which may have been set just above.
      if (selectEndLine == -1
          && selectEnd <= pos + length + lineBreakLengths[i])
      {
        selectEndLine = i;
        selectEndCol = selectEnd - pos;
        if (selectEndCol < 0)
        {
          selectEndCol = 0;
          return;
        }
        if (selectEndCol <= length)
          return;
        else
        {
          selectEndCol = length;
          return;
        }
      }
      pos += length;
      pos += lineBreakLengths[i];
    }
  }

  /**
   * Set to true for enabling line marks at the top and bottom.
   */
  public void setMarksEnabled (boolean flag)
  {
    marksEnabled = flag;
  }

  /**
   * Set the lines that are marked.
   */
  public void setMarkedLines (int [] marks)
  {
    // Marks are character offsets in ascending order; each maps to the index of the line
    // containing it. Setting marks always turns marking on.
    marksEnabled = true;
    markedLines = null;
    if (marks == null || marks.length <= 0) return;
    markedLines = new int [marks.length];

    // Mapping from the marks to the lines.
    int pos = 0;
    int line = 0;
    for (int i = 0; i < lineCount; i++)
    {
      int length = lines[i].length();
      while (marks[line] < pos + length)
      {
        markedLines[line] = i;
        line++;
        if (line >= marks.length) return;
      }
      pos += length;
      pos += lineBreakLengths[i];
    }
  }

  /**
   * This sets the horizontal position and the width used for the
   * color marks.
   */
  public void setMarkOffset (int x, int w)
  {
    markX = x;
    markWidth = w;
  }

}
