/*
 * Draws a widget as an ellipse inscribed in its own width-by-height box. The fill is drawn first
 * and the outline over it, each in its own color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EllipseElement extends ColoredWidget {

    public final void paintContent(final Graphics g, final int x0, final int y0) {
        // A color of -1 means the layer is skipped. Width and height are reduced by one so the arc
        // stays inside the box's last pixel row and column.
        if (this.bgColor != -1) {
            g.setColor(this.bgColor);
            g.fillArc(x0, y0, this.width - 1, this.height - 1, 0, 360);
        }

        if (this.outlineColor != -1) {
            g.setColor(this.outlineColor);
            g.drawArc(x0, y0, this.width - 1, this.height - 1, 0, 360);
        }
    }

    public final boolean applyCustomAttribute(final String name, final ScriptValue value) {
        return super.applyCustomAttribute(name, value);
    }

    public final ScriptValue getCustomAttribute(final String name) {
        return super.getCustomAttribute(name);
    }

    public final String getTypeName() {
        return "Ellipse";
    }
}
