/*
 * Draws a clickable label that can show a background image and an icon, each with a normal and a
 * selected variant chosen by bit 8 of styleFlags, and sizes itself from those images, its text and
 * its paddings. Script attributes set the image names, paddings, alignment and click action.
 * Images are requested from the resource manager and may arrive later through onMessage, which
 * redoes the layout. onAttributesApplied loads fonts, then computes width, wraps text and computes
 * height, in that order. When painting, paintBackground2 first resolves the current state's font
 * and images, then layoutIcon places the icon and text lines; arrow keys move focus and the fire
 * key dispatches the onclick action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button component that supports a primary font and a selected font. If one
 * doesn't have a selected font, it will use the primary font for both.
 * Usage:
 * <b>font</b>      Specifies the primary font.
 * <b>selectedfont</b>  Specifies the selected font.
 */
public final class Button
extends LabelElement implements ImageListener
{
public Font selectedFont;
private String selectedFontName;
//[state][0] is the background image, [state][1] the icon; state 1 is selected
private final Image[][] images = new Image[2][2];
private String bgImageName;
private String iconName;
private String selectedBgImageName;
private String selectedIconName;
private String onClickName;

public byte valign = 0; //0 is top, 1 is center, 2 is bottom


public int iconPadding = 0;
public int labelPadding = 0;
/**
 * Set by paintBackground2 on each paint and read by paintContent for drawing the lines.
 */
public Font activeFont = null;
public Image icon = null;
private Image backgroundImage = null;
/**
 * Result of the last layoutIcon call: [0] holds the icon's x and y, [1] the first text line's x
 * and y, both relative to the button's top-left corner.
 */
public int[][] offsets = null;
private boolean checked = false;

/**
 * Icon for the state seen by the last onAttributesApplied; it is used only to narrow the wrap
 * width.
 */
public Image iconAtState = null;

public Button()
{
    styleFlags |= 0x10;
    styleFlags |= 2;
}


public final synchronized void paintContent(Graphics g, int x, int y) {
    
    // Must run first, because it sets activeFont, lineHeight and icon for the current state, and
    // the offsets and drawing below read all three.
    paintBackground2(g, x, y);

    offsets = layoutIcon(lineHeight, icon);
    
    if(icon != null)
        g.drawImage(icon, x + offsets[0][0], y + offsets[0][1], Graphics.TOP|Graphics.LEFT);

    // Each line is drawn lineHeight below the previous one, and the anchor matches the x offset
    // from layoutIcon: the left edge, width/2 with HCENTER, or the right edge with RIGHT.
    for(int i=0; i<lines.length; i++) {
        if(align == 2) activeFont.drawString(g, lines[i], x + offsets[1][0], y + offsets[1][1] + i * lineHeight, Graphics.TOP|Graphics.HCENTER);
        else
        if(align == 1) activeFont.drawString(g, lines[i], x + offsets[1][0], y + offsets[1][1] + i * lineHeight, Graphics.TOP|Graphics.RIGHT);
        else activeFont.drawString(g, lines[i], x + offsets[1][0], y + offsets[1][1] + i * lineHeight, Graphics.TOP|Graphics.LEFT);
    }
}



public final void setFocused(boolean focused, Byte dir) {
    super.setFocused(focused, dir);
    // Layout is redone so that wrapping and size follow whichever icon, background and font the
    // state left in styleFlags now selects.
    onAttributesApplied();
}


public final boolean handleKey(int key) {
    // Codes -1 to -4 are up, down, left and right, and -5 fires. A move is offered to
    // fireNavigation first, and focus is dropped only when that returns false; left drops it in
    // the up direction and right in the down direction. Handled keys return true, and any other
    // key goes to delegateKey.
    switch(key) {
        case -1:
            if(!fireNavigation(DIR_UP))
                setFocused(false, DIR_UP);
            break;
        case -2:
            if(!fireNavigation(DIR_DOWN))
                setFocused(false, DIR_DOWN);
            break;
        case -3:
            if(!fireNavigation(DIR_LEFT))
                setFocused(false, DIR_UP);
            break;
        case -4:
            if(!fireNavigation(DIR_RIGHT))
                setFocused(false, DIR_DOWN);
            break;
        case -5:
            if(onClickHandler != null)
                dispatchEvent((byte)118, onClickHandler);
            break;
        default:
          return delegateKey(key);
        }
    return true;
}

/**
 * Key releases are ignored; clicks act on the press in handleKey.
 */
public final void onKeyReleased(int keyCode) {}


public final void onMessage(byte type, String url, Object resource) {
    switch(type) {
        // Type 3 carries a loaded Image. The url is compared with every stored name without else,
        // so an image named both as background and as selected background fills both slots.
        case 3:
            Image image = (Image)resource;
            synchronized(images) {
                if(url.equals(bgImageName)) images[0][0] = image;
                if(url.equals(selectedBgImageName)) images[1][0] = image;
                if(url.equals(iconName)) images[0][1] = image;
                if(url.equals(selectedIconName)) images[1][1] = image;
            }
            // A new image can change width, wrap width and height, so layout is redone before
            // event 121 is dispatched with this button.
            onAttributesApplied();
            dispatchEvent((byte)121, this);
            break;
        }
    }

public final synchronized void onAttributesApplied() {
    loadFont();
    layoutWidth();

    iconAtState = getIcon();
    // Labels get labelPadding on both sides, and a side icon takes its width plus twice
    // iconPadding. Example: width 100, labelPadding 4, a 16-wide icon and iconPadding 2 give 100 -
    // 8 - 20 = 72. A centred icon sits above the text and takes no width.
    wrapWidth = width - (labelPadding << 1);
    if(iconAtState != null && align != 2) wrapWidth -= iconAtState.getWidth() + (iconPadding << 1);

    // Wrapping must precede layoutHeight, which multiplies by lines.length.
    wrapLines(currentFont());
    layoutHeight();
    }

public final void loadFont() {
    super.loadFont();
    if(selectedFontName != null)
        {
        // The selected font reuses the primary font's size code and style, changing only the face
        // and colour.
        selectedFont = Font.create(selectedFontName, fontSizeCode, fontStyle);
        selectedFont.color = selectedLabelColor;
        }
    }

public final boolean applyCustomAttribute(String resName, ScriptValue value) {
    if("bgimage".equals(resName) || "src".equals(resName)) {
        bgImageName = value.toString();
        // Whatever getImage returns now is stored. Passing this as listener lets a later load fill
        // the same slot through onMessage.
        synchronized(images) { images[0][0] = AppController.resources.getImage(bgImageName, this); }
        return true;
    } else if("icon".equals(resName)) {
        iconName = value.toString();
        synchronized(images) { images[0][1] = AppController.resources.getImage(iconName, this); }
        return true;
    } else if("selectedbgimage".equals(resName)) {
        selectedBgImageName = value.toString();
        synchronized(images) { images[1][0] = AppController.resources.getImage(selectedBgImageName, this); }
        return true;
    } else if("selectedicon".equals(resName)) {
        selectedIconName = value.toString();
        synchronized(images) { images[1][1] = AppController.resources.getImage(selectedIconName, this); }
        return true;
    } else if("labelpadding".equals(resName)) {
        labelPadding = value.toInt();
        return true;
    } else if("iconpadding".equals(resName)) {
        iconPadding = value.toInt();
        return true;
    } else if("checked".equals(resName)) {
        checked = value.toBoolean();
        return true;
    } else if("selectedbordercolor".equals(resName)) {
        styleFlags |= 0x20;
        focusColor = parseColorValue(value);
        return true;
    } else if("valign".equals(resName)) {
        // Only "middle" and "bottom" are recognised; any other value, including "top", leaves
        // valign as it was.
        if("middle".equals(value.toString())) {
            valign = 1;
        } else if("bottom".equals(value.toString())) {
            valign = 2;
        }
        return true;
    } else if("selectedfont".equals(resName)) {
        selectedFontName = value.toString();
        return true;
    } else if("onclick".equals(resName)) {
        // The script text is parsed once here into the Action that the fire key dispatches.
        onClickHandler = new Action(name, 4, 0,
        ScriptEngine.parse(value.toString()),
        value.toString(), this);
        onClickName = value.toString();
        return true;
    } else return super.applyCustomAttribute(resName, value);
    }

public final ScriptValue getCustomAttribute(String resName) {
    if("bgimage".equals(resName)) return new ScriptValue(bgImageName);
    if("icon".equals(resName)) return new ScriptValue(iconName);
    if("selectedbgimage".equals(resName)) return new ScriptValue(selectedBgImageName);
    if("selectedicon".equals(resName)) return new ScriptValue(selectedIconName);
    if("checked".equals(resName)) return new ScriptValue(checked);
    if("selectedbordercolor".equals(resName)) return new ScriptValue(focusColor);
    return super.getCustomAttribute(resName);
    }

//Flag 8 marks the selected state
private Font resolveFont() {
    Font font = null;
    // The colour is set on the shared Font object itself. With no selected font, labelFont is
    // recoloured to selectedLabelColor, and it gets labelColor back on the next unselected call.
    if((styleFlags & 8) != 0) { font = (this.selectedFont != null) ? this.selectedFont : labelFont; font.color = (selectedLabelColor); }
    else { font = labelFont; font.color = (labelColor); }
    return font;
}

private Font pickWidestFont() {
    // Fonts are compared by the width of "X", so the layout reserves the wider font's text width
    // for both states.
    if(labelFont != null)
        if(selectedFont != null)
            return (Font.measure("X", labelFont) > Font.measure("X", selectedFont)) ? labelFont : selectedFont;
        else return labelFont;
    else if(selectedFont != null)
        return selectedFont;
    else return null;
}

private Font currentFont() {
    return resolveFont();
}

/**
 * Height uses the taller font so that the button fits its text in either state.
 */
private Font pickTallestFont() {
    if(labelFont != null)
        if(selectedFont != null)
            return (labelFont.height > selectedFont.height) ? labelFont : selectedFont;
        else return labelFont;
    else if(selectedFont != null)
        return selectedFont;
    else return null;
}

/**
 * Returns fresh offsets: [0] is the icon position and [1] the text position. align picks x, and
 * valign then sets or adjusts y.
 */
private int[][] layoutIcon(int lineHeight, Image image) {
    int[][] offsets = new int[2][2];
    int textHeight = (lines == null) ? 0 : lines.length * lineHeight;

    switch(align) {
        case 0: //Left
            if(image != null) {
                offsets[0][0] = iconPadding;
                // Example: iconPadding 2, labelPadding 4 and a 16-wide icon put the icon at x 2
                // and the text at x 4 + 4 + 16 = 24.
                offsets[1][0] += (iconPadding << 1) + labelPadding + image.getWidth();
                }
            else
                offsets[1][0] += labelPadding;
            break;
        case 1: //Right
            if(image != null) {
                offsets[0][0] = width - iconPadding - image.getWidth();
                // For align 1 this x is the text's right edge, used with the RIGHT anchor in
                // paintContent.
                offsets[1][0] += width - labelPadding - (iconPadding << 1) - image.getWidth();
                }
            else
                offsets[1][0] += width - labelPadding;
            break;
        case 2: //Center
            if(image != null) {
                offsets[0][0] = (width - image.getWidth()) >> 1;
                // A centred icon stacks above the text, so the text's y starts below the icon and
                // both paddings.
                offsets[1][1] = labelPadding + (iconPadding << 1) + image.getHeight();
                offsets[0][1] = iconPadding;
                }
                offsets[1][0] += (width >> 1);
            break;
        }

    switch(valign) {
        case 0: //Top
            if(align != 2)    //If centered, there is no top
                {
                // These add to zero y offsets, giving the icon y iconPadding and the text y
                // labelPadding.
                offsets[0][1] += iconPadding;
                offsets[1][1] += labelPadding;
                }
            break;
        case 1: //Middle
            if(align != 2) {
                if(image != null)
                    offsets[0][1] = (height - image.getHeight()) >> 1;
                offsets[1][1] += (height - textHeight) >> 1;
                }
            else {
                offsets[1][1] -= iconPadding; //Remove padding from the icon and text offsets
                offsets[0][1] -= iconPadding;
                int taken = ((offsets[1][1] - offsets[0][1]) + textHeight) >> 1;    //half of the content height
                if(image != null)
                    offsets[0][1] = (height >> 1) - taken;
                // Example: height 60, a 16-high icon, iconPadding 2, labelPadding 4 and one
                // 12-high line. The text y goes 24 to 22 and the icon y 2 to 0, taken is (22 + 12)
                // >> 1 = 17, so the icon lands at 13 and the text at 35, and the content spans 13
                // to 47 around 30.
                offsets[1][1] += (height >> 1) - taken;
                }
            break;
        case 2: //Bottom
            if(image != null) {
                // For align 0 or 1 both y offsets are still 0 here, so the icon y is height minus
                // icon height minus iconPadding. For centred layouts the icon sits above the text
                // block.
                offsets[0][1] = (align == 2) ?
                (height - image.getHeight() - iconPadding - (labelPadding << 1)) - textHeight :
                (height - offsets[0][1] - image.getHeight() - offsets[1][1]) - iconPadding;
                }
            // The text block's bottom edge ends labelPadding above the bottom.
            offsets[1][1] = (height - labelPadding) - textHeight;
            break;
    }
    return offsets;
}

private Image getIcon()
{
    int stateIndex =  ((styleFlags & 8) == 0) ? 0 : 1;
    // An empty selected slot falls back to the normal-state image.
    return (images[stateIndex][1] != null) ? images[stateIndex][1] : images[0][1];
}

private Image getBgImage()
{
    int stateIndex =  ((styleFlags & 8) == 0) ? 0 : 1;
    return (images[stateIndex][0] != null) ? images[stateIndex][0] : images[0][0];
}

public final void layoutWidth() {
    // A width set from outside is kept as it is.
    if(!widthSpecified) {
        width = 0;

        Image bgimage;
        if((bgimage = getBgImage()) != null) //Background image width
        {
            // With a background image, the image's width alone sets the width, and text and icon
            // are ignored.
            if(width < bgimage.getWidth()) width = bgimage.getWidth();
        } //Text content width
        else {
            // Example for a side icon: text 50 wide, labelPadding 4, a 16-wide icon and
            // iconPadding 2 give 50 + 8 + 20 = 78. A centred icon only raises the width if the
            // icon plus padding is wider.
            width = Font.measure(text, pickWidestFont()) + (labelPadding << 1);
            Image image;
            if((image = getIcon()) != null) { //Add icon width
                if(align == 2) {
                    if(image.getWidth() + (iconPadding << 1) > width)
                        width = image.getWidth() + (iconPadding << 1);
                    }
                else
                    width += image.getWidth() + (iconPadding << 1);
                }
            }

        // The container's styleFlags are marked with 0x200000 whenever this width is recomputed.
        if(container != null) container.styleFlags |= 0x200000;
        }
}

public final void layoutHeight()
{
    if(!sizeResolved)
        {
        height = 0;

        Image bgimage;
        if( (bgimage = getBgImage()) != null) {//Background image height
            if(height < bgimage.getHeight()) height = bgimage.getHeight();
            }
         else
             { //Text content height
            // Reads lines, so wrapLines must have run first. A centred icon adds its height plus
            // padding, while a side icon only raises the height if it is taller.
            height = (pickTallestFont().height * lines.length) + (labelPadding << 1);
            Image image;
            if((image = getIcon()) != null) {
                if(align == 2)
                    height += image.getHeight() + (iconPadding << 1);
                else
                if(image.getHeight() + (iconPadding << 1) > height)
                    height = image.getHeight() + (iconPadding << 1);
                }
             }

        if(container != null) container.styleFlags |= 0x200000;
        }
}

public final void paintBackground2(Graphics g, int x, int y)
{
    // Selected state when bit 8 is set, and stateIndex 1 then picks the selected images with
    // fallback to the normal ones.
    int stateIndex =  ((styleFlags & 8) == 0) ? 0 : 1;
    activeFont = resolveFont();


    lineHeight = activeFont.height;
    icon = (images[stateIndex][1] != null) ? images[stateIndex][1] : images[0][1];
    backgroundImage = (images[stateIndex][0] != null) ? images[stateIndex][0] : images[0][0];

    // A background image, tiled over the whole size, takes priority. Next comes selectedBgColor
    // when selected, then bgColor; a colour of -1 means none is drawn.
    if(backgroundImage != null)
        drawTiledImage(g, backgroundImage, x, y, width, height);
    else if(selectedBgColor != -1 && (styleFlags & 8) != 0) {
        g.setColor(selectedBgColor);
        g.fillRect(x, y, width, height);
    } else {
        if(bgColor != -1)
            {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
    }


}

public final String getTypeName() { return "Button"; }
}
