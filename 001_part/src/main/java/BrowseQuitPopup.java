/*
 * Asks the user to confirm leaving the application before a browser is opened for a URL.
 * openBrowser stores the URL, creates OK and Back buttons and shows the exit message. The OK
 * action starts a QuitChecker on this popup. close hides the buttons, closes the base canvas and
 * puts previousView back on the display, and the error path of openBrowser goes through close as
 * well.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class BrowseQuitPopup
  extends ViewCanvas
  {
  protected PlainTextLabel backMenu = null;
  protected PlainTextLabel okMenu = null;
  protected String url = null;
  protected Display display = null;
  protected ViewCanvas previousView = null;

  public BrowseQuitPopup(Display display, ViewCanvas previousView)
    {
    super(display);
    this.display = display;
    this.previousView = previousView;
    }

  public synchronized boolean openBrowser(String url)
    {
    this.url = url;
    try
      {
      okMenu = createButton("STR_MENU_OK");
      backMenu = createButton("STR_MENU_BACK");

      showMessage(LanguageTable.decodeString("STR_DLG_APPLICATION_MUST_EXIT_BEFORE_LAUNCHING_BROWSER"));

      // Outside results action mode the confirmation is not awaited, and the OK action runs
      // straight away.
      if (!BarCodeDecoder.isResultsActionMode())
        {
        onLeftSoftKey();
        }

      repaint();

      return true;
      }
    catch (Throwable t)
      {
      System.out.println("BrowseQuitPopup.Open: " + t);
      close();
      }

      return false;
    }

  public void close()
    {
    if (okMenu != null)
      {
      okMenu.setVisible(false);
      okMenu.layoutText();
      }

      if (backMenu != null)
        {
        backMenu.setVisible(false);
        backMenu.layoutText();
        }

    super.close();

    display.setCurrent(previousView);
    }

  public void paint(Graphics g)
    {
    super.paint(g);

    if (okMenu != null)
      {
      okMenu.paint(g);
      }

    if (backMenu != null)
      {
      backMenu.paint(g);
      }
    }

  protected void onLeftSoftKey()
    {
    // Presses are ignored once close has hidden the OK button.
    if ((okMenu != null) &&
        (okMenu.isVisible()))
      {
      super.onLeftSoftKey();
      try
        {
        QuitChecker qt = new QuitChecker(this, this);
        qt.start();
        }
      catch (Throwable t)
        {
        // A failure to start the check is only logged, and the popup is not closed here.
        System.out.println("BrowseQuitPopup.OnLeftButton: " + t);
        }
      }
    }

  protected void onEndKey()
    {
    onRightSoftKey();
    }
  }
