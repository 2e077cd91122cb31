/*
 * Holds a line segment's two endpoints, which scripts set through the x, y, x2 and y2 attributes
 * as plain numbers or as percent strings. resolveSize turns stored percents into coordinates
 * against the parent's size. onAttributesApplied then derives the bounding box, and painting draws
 * the segment relative to that box in the label color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Colored widget line.
 */
public final class Line extends ColoredWidget {
  public int x1, y1, x2, y2;
  /**
   * Percent for the second endpoint, or -1 when that coordinate is absolute; the first endpoint
   * uses the inherited percentX and percentY the same way.
   */
  private int x2Percent = -1,
              y2Percent = -1;

  public Line() {
    x1 = 0;
    y1 = 0;
    x2 = 0;
    y2 = 0;
  }

  public final String getTypeName() { return "Line"; }

  public final ScriptValue getCustomAttribute(String name) {
    if ("x".equals(name)) {
      return new ScriptValue(x1);
    } else if ("y".equals(name)) {
      return new ScriptValue(y1);
    } else if ("x2".equals(name)) {
      return new ScriptValue(x2);
    } else if ("y2".equals(name)) {
      return new ScriptValue(y2);
    } else if ("color".equals(name)) {
      return new ScriptValue(labelColor);
    }
    return super.getCustomAttribute(name);
  }

  public final boolean applyCustomAttribute(String name, ScriptValue value) {
    if ("x".equals(name)) {
      // A type 2 value containing a percent sign has its last character dropped and the rest
      // parsed, so "50%" stores 50; anything else clears the percent and sets the coordinate
      // directly.
      if ((value.type == 2) &&
          (value.toString().indexOf("%") > -1)) {
        percentX = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
      } else {
        percentX = -1;
        x1 = value.toInt();
      }
      // Percents are resolved before the bounds are recomputed, so the box is never built from
      // stale coordinates.
      resolveSize();
      onAttributesApplied();
      return true;
    } else if ("y".equals(name)) {
      if ((value.type == 2) &&
          (value.toString().indexOf("%") > -1)) {
        percentY = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
      } else {
        percentY = -1;
        y1 = value.toInt();
      }
      resolveSize();
      onAttributesApplied();
      return true;
    } else if ("x2".equals(name)) {
      if ((value.type == 2) &&
          (value.toString().indexOf("%") > -1)) {
        x2Percent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
      } else {
        x2Percent = -1;
        x2 = value.toInt();
      }
      resolveSize();
      onAttributesApplied();
      return true;
    } else if ("y2".equals(name)) {
      if ((value.type == 2) &&
          (value.toString().indexOf("%") > -1)) {
        y2Percent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
      } else {
        y2Percent = -1;
        y2 = value.toInt();
      }
      resolveSize();
      onAttributesApplied();
      return true;
    } else if ("color".equals(name)) {
      labelColor = UiComponent.parseColorValue(value);
      return true;
    }
    return super.applyCustomAttribute(name, value);
  }

  /**
   * Bounding box of both endpoints, counting each end: x1 = 10 and x2 = 4 give x = 4 and width =
   * 10 - 4 + 1 = 7.
   */
  public final void onAttributesApplied() {
    this.x = Math.min(this.x1, this.x2);
    this.y = Math.min(this.y1, this.y2);
    this.width = Math.max(this.x1, this.x2) - this.x + 1;
    this.height = Math.max(this.y1, this.y2) - this.y + 1;
  }

  public final void paintContent(Graphics g, int xOffs, int yOffs) {
    g.setColor(labelColor);
    // Subtracting the box origin makes endpoints relative to it; with x = 4, the endpoint at 10
    // lands at xOffs + 6.
    g.drawLine(xOffs + x1 - x, yOffs + y1 - y, xOffs + x2 - x, yOffs + y2 - y);
  }

  public final void resolveSize() {
    updateParentSize();
    if (percentX > -1) {
      x1 = UiComponent.percentOf(parentWidth, percentX);
    }
    if (percentY > -1) {
      y1 = UiComponent.percentOf(parentHeight, percentY);
    }
    if (x2Percent > -1) {
      x2 = UiComponent.percentOf(parentWidth, x2Percent);
    }
    if (y2Percent > -1) {
      y2 = UiComponent.percentOf(parentHeight, y2Percent);
    }
  }

}
