/*
 * Asks the user to confirm sending a debug report and shows the outcome. openWithError shows the
 * confirm text, with any error text added, and builds the back and OK buttons. The left soft key
 * starts a DebugThread that is given this view, while showResult puts the sent or failed text in
 * the subtitle and shows back again. The right soft key and the end key both go to the scan screen
 * through BarCodeDecoder.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Screen to confirm and send a debug report.
 */
public class DebugView extends ViewCanvas implements NamedScreen
{
   public String getName()
   {
      return "DebugView";
   }

   protected PlainTextLabel backButton = null ;
   protected PlainTextLabel okButton = null ;

   public DebugView(Display display)
   {
      super(display);
   }

   /**
    * Returns true once the message and both buttons exist. Any throwable closes the view and
    * returns false. Example: errorMessage "timeout" adds a new line "(error: timeout)" under the
    * confirm text, while null or "" adds nothing.
    */
   public synchronized boolean openWithError(String errorMessage)
   {
      try
         {
            String msg = LanguageTable.decodeString("STR_DLG_DEBUG_SEND_CONFIRM");
            if ( errorMessage != null && errorMessage.length() > 0 )
               {
                  msg += "\n" + "(error: " + errorMessage + ")" ;
               }
            showMessage(msg);
            backButton = createButton("STR_MENU_BACK");
            okButton = createButton("STR_MENU_OK");
            repaint();
            return true;
         }
      catch ( Throwable t )
         {
            System.out.println("DebugView.Open: " + t);
            close();
            return false;
         }
   }

   /**
    * Buttons that were never created are null and skipped, so close works after a failed open.
    */
   public void close()
   {
      if ( backButton != null ) { backButton.setVisible(false) ;
      backButton.layoutText() ;}
      if ( okButton != null ) { okButton.setVisible(false) ;
      okButton.layoutText() ;}
      super.close();
   }

   /**
    * The base canvas is drawn first so that the buttons and then the subtitle appear on top of it.
    */
   public void paint(Graphics g)
   {
      super.paint(g);
      if ( backButton != null ) { backButton.paint(g) ;}
      if ( okButton != null ) { okButton.paint(g) ;}
      if ( subtitle != null ) paintMessage(subtitle, g);
   }

   /**
    * Acts only while OK is visible, so presses at any other time are ignored. If the thread can't
    * be created or started, the failure text is shown at once.
    */
   protected void onLeftSoftKey()
   {
      if ( okButton != null && okButton.isVisible() )
         {
            super.onLeftSoftKey();
            try
               {
                  DebugThread t = new DebugThread(this);
                  t.start();
               }
            catch ( Throwable t )
               {
                  System.out.println("DebugView.OnLeftButton2: " + t);
                  showResult(false);
               }
         }
   }

   protected void onRightSoftKey()
   {
      super.onRightSoftKey();
      BarCodeDecoder.showScanFromSettings();
   }

   /**
    * The end key leaves exactly as back does.
    */
   protected void onEndKey()
   {
      onRightSoftKey();
   }

   /**
    * Resetting closed keeps the screen usable after the parent key handling. With no back button,
    * the subtitle is set but no repaint is asked for here.
    */
   protected void showResult(boolean success)
   {
      if ( success )
         {
            subtitle = LanguageTable.decodeString("STR_DLG_DEBUG_SENT");
         }
      else
         {
            subtitle = LanguageTable.decodeString("STR_DLG_DEBUG_FAILED");
         }
      if ( backButton != null )
         {
            backButton.setVisible(true) ;
            backButton.layoutText() ;
            repaint() ;
            closed = false ;
         }
   }
}
