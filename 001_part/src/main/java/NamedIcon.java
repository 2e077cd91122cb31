import javax.microedition.lcdui.Image;

/**
 *
 * Stores an icon together with a label
 *
 */
class NamedIcon
{
	/** label of the icon */
    public String label;
    /** image used for the icon */
    public Image icon;
    
    public NamedIcon() {
    }
    
    public NamedIcon(String label, Image icon) {
        this.label = label;
        this.icon = icon;
    }    
}
