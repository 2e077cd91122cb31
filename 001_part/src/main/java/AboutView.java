/*
 * Shows an about screen built from a back button, a scrolling wrapped text box and an optional
 * logo. openView creates these widgets and repaints. close hides whichever widgets exist before
 * closing the base canvas. paint draws them over the base canvas. The right soft key and the End
 * key both return to the options through BarCodeDecoder.showOptionsAgain, and the left soft key
 * does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AboutView
  extends ViewCanvas
  implements NamedScreen
  {
  protected PlainTextLabel backMenu = null;
  protected WrappedTextBox aboutText = null;
  protected TextSprite logoImage = null;

  public String getName()
    {
    return "AboutView";
    }

  public AboutView(Display display)
    {
    super(display);
    }

  public synchronized boolean openView()
    {
    try
      {
      backMenu = createButton("STR_MENU_BACK");

      // Three lines joined by newlines: the localized about text, the version label followed by
      // the MIDlet-Version property, and the device's platform string.
      String displayString = LanguageTable.decodeString("STR_DLG_ABOUT")+ "\n" + LanguageTable.decodeString("STR_DLG_ABOUTVERSION")+ BarCodeDecoder.getProperty("MIDlet-Version")+ "\n" + BarCodeDecoder.deviceConfig.platformVisual;

      aboutText = new WrappedTextBox(displayString);
      aboutText.setFont(getSmallFont());
      aboutText.setWordWrap(true);
      aboutText.setScrollArrowsVisible(true);
      aboutText.setFillColor(16777215);
      aboutText.setTextColor(0);
      aboutText.setArrowColor(16777215);
      aboutText.setBounds(getContentX(), getContentY(), getContentWidth(), getContentHeight());
      aboutText.setScrollOffset(7);
      aboutText.layoutText();

      // loadImage can yield null here, so the logo is optional and every later use of it checks
      // for null.
      Image logo = loadImage(getScreenSizeClass(this), "icons/about_logo.png", true);

      if (logo != null)
        {
        logoImage = new TextSprite(logo);
        logoImage.setBounds(70, 89, logo.getWidth(), logo.getHeight());
        logoImage.setScrollOffset(0);
        logoImage.layout();
        }

      repaint();

      return true;
      }
    catch (Throwable t)
      {
      // Any failure is logged, the view is closed and openView returns false; close hides only the
      // widgets created before the failure.
      System.out.println("AboutView.Open2: " + t);
      close();
      }

        return false;
      }

  public void close()
    {
    if (backMenu != null)
      {
      backMenu.setVisible(false);
      backMenu.layoutText();
    }

    if (aboutText != null)
      {
      aboutText.setVisible(false);
      aboutText.layoutText();
      }

    if (logoImage != null)
      {
      logoImage.setVisible(false);
      logoImage.layout();
      }

    super.close();
    }

  public void paint(Graphics g)
    {
    super.paint(g);

    if (backMenu != null)
      {
      backMenu.paint(g);
      }

    if (logoImage != null)
      {
      logoImage.paint(g);
      }

    // The text box is painted last, so it covers the logo wherever the two overlap.
    if (aboutText != null)
      {
      aboutText.paint(g);
      }
    }

  protected void onLeftSoftKey()
    {
    }

  protected void onRightSoftKey()
    {
    super.onRightSoftKey();
    BarCodeDecoder.showOptionsAgain();
    }

  protected void onEndKey()
    {
    onRightSoftKey();
    }

  protected String getIconName()
    {
    return "icons/about.png";
    }

  protected boolean hasIconBorder()
    {
    return true;
    }

  protected boolean hasTitleStrip()
    {
    return false;
    }
  }
