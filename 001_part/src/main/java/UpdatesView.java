/*
 * Runs the check-for-updates screen: a check button, an optional command strip image, and a
 * message area sized to sit above them. Selecting the check button hides it and starts an
 * UpdateCheckThread, whose result is reported through showUpdateResult. A newer version enables
 * OK, and OK calls runUpdateCheck, which starts an UpdatesThread whose result is reported through
 * handleCheckResult. Results 1 and 2 exit the app, and any other result shows an error. The back
 * and end keys go to the options screen, but only while back is visible.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Updates view.
 */
public class UpdatesView extends ViewCanvas implements NamedScreen
{
   public final String getName()
   {
      return "UpdatesView" ;
   }

   protected PlainTextLabel backButton = null ;
   protected PlainTextLabel okButton = null ;
   protected TextSprite commandStrip = null ;
   protected ButtonItem checkButton = null ;

   public UpdatesView(Display display)
   {
      super(display) ;
   }

   /**
    * subtitle, closed and the optional items are reset so a reopened view starts fresh. OK is
    * created disabled and hidden until a newer version is reported. Any throwable closes the view
    * and returns false.
    */
   public synchronized boolean openView()
   {
      subtitle = null ;
      closed = false ;
      checkButton = null ;
      commandStrip = null ;
      try
         {
            okButton = createButton("STR_MENU_OK") ;
            okButton.setEnabled(false) ;
            okButton.setVisible( false) ;
            okButton.layoutText() ;
            backButton = createButton("STR_MENU_BACK") ;
            // buttonOffset is the height kept free at the bottom, and it is later taken off the
            // message height.
            int buttonOffset = 0 ;
            String menuResource = "command_strip.png" ;
            Image iconStrip = loadImage(getScreenSizeClass(this), menuResource, false) ;
            if ( iconStrip != null )
               {
                  // The strip's bottom sits 3 pixels below the content area. Example: content y
                  // 20, height 280 and a 40-high image give strip_y = 20+280-40+3 = 263.
                  final int strip_y = getContentY() + getContentHeight()
                                      - iconStrip.getHeight() + 3 ;
                  commandStrip = new TextSprite(iconStrip) ;
                  commandStrip.setBounds(getContentX(),
                                          strip_y,
                                          getContentWidth(),
                                          iconStrip.getHeight()) ;
                  commandStrip.setAnchor(7) ;
                  commandStrip.layout() ;
                  buttonOffset = commandStrip.getHeightCopy() - 3 ;
               }
            Image buttonIcon = loadImage(getScreenSizeClass(this), "button_on.png", false) ;
            // Reached only when no strip was loaded, so the offset comes from the button image
            // height minus 30. A null button image throws here, and openView returns false.
            if ( buttonOffset == 0 )
               {
                  buttonOffset = buttonIcon.getHeight() - 30 ;
               }
            checkButton = new ButtonItem(LanguageTable.decodeString("STR_DLG_CHECK_FOR_UPDATES"),
                                         buttonIcon,
                                         null) ;
            if ( buttonIcon != null )
               {
                  // The check button uses fixed coordinates 25, 230 for every screen size, and
                  // buttonOffset as its height.
                  checkButton.setBounds(25, 230, getContentWidth(), buttonOffset) ;
                  checkButton.setAnchor(0) ;
               }
            checkButton.setTextAnchor(4) ;
            checkButton.setFont(getMediumFont()) ;
            checkButton.setMarginX(0) ;
            checkButton.setMarginY(0) ;
            checkButton.setSpacing(0) ;
            checkButton.layout() ;
            showMessage(LanguageTable.decodeString("STR_DLG_CHECKING_FOR_UPDATES_MESSAGE")) ;
            message.setFont(getSmallFont()) ;
            message.setAnchor(4) ;
            // The message is shortened by buttonOffset so its text ends above the strip or button.
            message.setBounds(getContentX(),
                                getContentY(),
                                getContentWidth(),
                                getContentHeight() - buttonOffset) ;
            addScrollArrows() ;
            repaint() ;
            return true ;
         }
      catch ( Throwable t )
         {
            System.out.println("UpdatesView.Open: " + t) ;
            close() ;
            return false ;
         }
   }

   public void close()
   {
      if ( okButton != null )
         {
            okButton.setVisible(false) ;
            okButton.layoutText() ;
         }
      if ( backButton != null )
         {
            backButton.setVisible(false) ;
            backButton.layoutText() ;
         }
      if ( commandStrip != null )
         {
            commandStrip.setVisible(false) ;
            commandStrip.layout() ;
         }
      if ( checkButton != null )
         {
            checkButton.setVisible(false) ;
            checkButton.layout() ;
         }
      super.close() ;
   }

   public void paint(Graphics g)
   {
      super.paint(g) ;
      if ( okButton != null )
         {
            okButton.paint(g) ;
         }
      if ( backButton != null )
         {
            backButton.paint(g) ;
         }
      if ( commandStrip != null )
         {
            commandStrip.paint(g) ;
         }
      if ( checkButton != null )
         {
            checkButton.paint(g) ;
         }
      if ( subtitle != null )
         {
            paintMessage(subtitle, g) ;
         }
   }

   protected boolean hasIconBorder()
   {
      return true ;
   }

   protected boolean hasTitleStrip()
   {
      return false ;
   }

   protected String getIconName()
   {
      return "icons/updates.png" ;
   }

   /**
    * Ignored while back is hidden. showUpdateResult and handleCheckResult make it visible again.
    */
   protected void onRightSoftKey()
   {
      if ( backButton != null && backButton.isVisible() )
         {
            super.onRightSoftKey() ;
            BarCodeDecoder.showOptionsFromUpdates() ;
         }
   }

   protected void onLeftSoftKey()
   {
      if ( okButton != null && okButton.isVisible() )
         {
            super.onLeftSoftKey() ;
            runUpdateCheck() ;
         }
   }

   protected void onEndKey()
   {
      onRightSoftKey() ;
   }

   /**
    * Select prefers the check button. Once that is hidden, select acts as OK while OK is visible,
    * and otherwise does nothing.
    */
   protected void onSelect()
   {
      if ( checkButton != null && checkButton.isVisible() )
         {
            super.onSelect() ;
            startCheck() ;
         }
      else if ( okButton != null && okButton.isVisible() )
         {
            super.onLeftSoftKey() ;
            runUpdateCheck() ;
         }
   }

   /**
    * Hiding the button keeps the check from starting twice. If the thread fails to start, the null
    * result passes the flow on to runUpdateCheck.
    */
   protected void startCheck()
   {
      if ( checkButton != null )
         {
            checkButton.setVisible(false) ;
            checkButton.layout() ;
         }
      subtitle = LanguageTable.decodeString("STR_DLG_CHECKING_FOR_UPDATES") ;
      repaint() ;
      try
         {
            UpdateCheckThread t = new UpdateCheckThread(this) ;
            t.start() ;
         }
      catch ( Throwable t )
         {
            System.out.println("UpdatesView.OnLeftButton2: " + t) ;
            showUpdateResult(null) ;
         }
   }

   /**
    * null goes straight to runUpdateCheck. "" shows the no-update text. Any other string, e.g.
    * "2.1", is placed between the header and tailer texts, and OK is enabled. Each non-null result
    * shows back and resets closed.
    */
   protected void showUpdateResult(String newerVersion)
   {
      if ( newerVersion == null )
         {
            runUpdateCheck() ;
            repaint() ;
            return ;
         }
      closed = false ;
      if ( backButton != null )
         {
            backButton.setVisible(true) ;
            backButton.layoutText() ;
         }
      if ( newerVersion.length() == 0 )
         {
            subtitle = LanguageTable.decodeString("STR_DLG_NO_NEED_FOR_UPDATES") ;
            repaint() ;
            return ;
         }
      subtitle = LanguageTable.decodeString("STR_DLG_NEWER_VERSION_IS_AVAILABLE_HEADER") + newerVersion
                 + LanguageTable.decodeString("STR_DLG_NEWER_VERSION_IS_AVAILABLE_TAILER") ;
      if ( okButton != null )
         {
            okButton.setEnabled(true) ;
            okButton.setVisible( true) ;
            okButton.layoutText() ;
         }
      repaint() ;
   }

   /**
    * OK is hidden so the update can't be started twice. If the thread can't start, the result is
    * treated as 0 and the error text is shown.
    */
   protected void runUpdateCheck()
   {
      if ( okButton != null )
         {
            okButton.setVisible(false) ;
            okButton.layoutText() ;
         }
      subtitle = LanguageTable.decodeString("STR_DLG_CHECKING_FOR_UPDATES") ;
      repaint() ;
      try
         {
            UpdatesThread t = new UpdatesThread(this) ;
            t.start() ;
         }
      catch ( Throwable t )
         {
            System.out.println("UpdatesView.OnLeftButton2: " + t) ;
            handleCheckResult(0) ;
         }
   }

   /**
    * Only 1 and 2 exit the app. Every other value, 0 included, keeps the screen open with the
    * error text and back shown, and OK hidden and disabled.
    */
   protected void handleCheckResult(int result)
   {
      switch ( result )
         {
            case 1:
            case 2:
               BarCodeDecoder.exitApp() ;
               break ;
            default:
               closed = false ;
               subtitle = LanguageTable.decodeString("STR_ERROR_CAN_NOT_CHECK_FOR_UPDATES") ;
               if ( backButton != null )
                  {
                     backButton.setVisible(true) ;
                     backButton.layoutText() ;
                  }
               if ( okButton != null )
                  {
                     okButton.setEnabled(false) ;
                     okButton.setVisible( false) ;
                     okButton.layoutText() ;
                  }
               repaint() ;
         }
   }
}
