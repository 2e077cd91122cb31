/*
 * Base for widgets drawn as filled shapes; its defaults, a fill and border colour of 0, can be set
 * through the fillcolor and bordercolor attributes.
 */
package unnamed;

public abstract class ColoredWidget
extends UiComponent
{
public int outlineColor = 0x00000000;


public ColoredWidget()
{
    styleFlags |= (0x2000000);
    styleFlags |= (0x4000000);
    styleFlags |= (0x400000);
    styleFlags &= (~0x10);
    bgColor = (0x00000000); //Default fill color
    }

/**
 * Never consumes keys.
 */
public final boolean handleKey(int key) { return false; }

public boolean applyCustomAttribute(String attrName, ScriptValue value) {
    if("fillcolor".equals(attrName)) {
        bgColor = parseColorValue(value);
        return true;
        }
    else
      if("bordercolor".equals(attrName)) {
        outlineColor = parseColorValue(value);
        return true;
        }
    else return false;
    }

/**
 * Only the fill colour can be read back; any other name gives an empty value.
 */
public ScriptValue getCustomAttribute(String attrName) {
    if("fillcolor".equals(attrName)) return new ScriptValue(bgColor);
    else return new ScriptValue();
    }
}
