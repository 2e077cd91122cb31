/*
 * Shows MIDP dialogs for text entry, list choice and alerts, and blocks the calling thread until
 * the user answers. showDialog picks a dialog by method name. Each dialog goes through
 * showAndWait, which registers the shared instance as command listener, resets the result field
 * and polls it until commandAction records Ok or Cancel. All dialogs share the single static
 * instance and its one result field. When a dialog closes, the page canvas is put back on screen
 * via PageLoader.showPage.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DialogHelper implements CommandListener {

  private static final int RESULT_NONE = 0;
  private static final int RESULT_OK = 1;
  private static final int RESULT_CANCELLED = 2;

  private static final Command okCommand = new Command( "Ok", Command.OK, 1 );
  private static final Command cancelCommand = new Command( "Cancel", Command.CANCEL, 2 );

  /**
   * Written by commandAction and polled by showAndWait.
   */
  private int result = RESULT_NONE;

  public static DialogHelper instance;
  
  static {

    instance = new DialogHelper();
  }

  /**
   * Unknown method names throw a RuntimeException. Numeric, phone and free-text entry share
   * enterText and differ only in the TextField constraint.
   */
  public static ScriptValue showDialog( String method, ScriptValue[] args, AppController app )  {
    if( "enternumber".equals( method ) ) {

      String resultValue = instance.enterText( args, app, TextField.NUMERIC );

      return new ScriptValue( resultValue );
    } else if ( "enterphonenumber".equals( method ) ) {

      String resultValue = instance.enterText( args, app, TextField.PHONENUMBER );
      return new ScriptValue( resultValue );

    } else if( "enterstring".equals( method ) ) {

      String resultValue = instance.enterText( args, app, TextField.ANY );
      return new ScriptValue( resultValue );

    } else if( "listselection".equals( method ) ) {

      String resultValue = instance.selectFromList( args, app );
      return new ScriptValue( resultValue );
    }

    throw new RuntimeException( "Unrecognized dialog method: " + method );
  }

  /**
   * args[0] is the title and the optional args[1] the initial text. Returns the entered text after
   * Ok, or the string "-1" after Cancel.
   */
  private String enterText( ScriptValue[] args, AppController app, int type ) {
    String title = args[0].toString();
    String defaultValue = "";

    if( args.length > 1 ) {
      defaultValue = args[1].toString();
    }

    // TextBox capacity is 25 characters for numeric and phone entry.
    int maxSize = 25;
    // free text input allows longer values
    if( type == TextField.ANY ) {
      maxSize = 255;
    }

    TextBox dialog = new TextBox( title, defaultValue, maxSize, type );

    dialog.addCommand( okCommand );
    dialog.addCommand( cancelCommand );

    showAndWait( app, dialog );

    String resultValue = "-1";

    if( result == RESULT_OK ) {
      resultValue = dialog.getString();
    }

    return resultValue;
  }

  /**
   * args are the title, the value to preselect and the entries as "key:value,key:value". The
   * values are shown and the key of the chosen row is returned. With "a:Apple,b:Banana" and
   * preselect "Banana", row 1 starts highlighted and picking Apple returns "a". Cancel gives "-1".
   */
  private String selectFromList( ScriptValue[] args, AppController app ) {
    String title = args[ 0 ].toString();
    String selectedValue = args[1].toString();
    String entries = args[ 2 ].toString();

    Vector keys = new Vector();
    Vector values = new Vector();
    int preselected = parseKeyValueList( entries, keys, values, selectedValue );
    int count = values.size();
    String[] toolkitList = new String[count];

    for( int i = 0; i < count; i++ ) {
      toolkitList[ i ] = (String) values.elementAt( i );
    }

    // With an IMPLICIT list, choosing an item fires the select command. That is set to okCommand
    // below, so a selection ends the wait just like Ok.
    List kList = new List( title, Choice.IMPLICIT, toolkitList, null);

    if( preselected > -1 ) {
      kList.setSelectedIndex( preselected, true );
    }

    kList.setSelectCommand( okCommand );
    kList.addCommand( cancelCommand );

    showAndWait( app, kList );

    String resultValue = "-1";

    int selectedIndex;

    if( this.result == RESULT_OK ) {
      if(( selectedIndex = kList.getSelectedIndex()) > -1 ) {
        resultValue = (String)keys.elementAt( selectedIndex );
      }
    }
    return resultValue;
  }

  /**
   * Fills keys and values in parallel and returns the index of the last pair whose value equals
   * selectedValue, or -1. Trace for "a:Apple,b:Banana": the first comma is at 7 and the colon at
   * 1, giving key "a", value "Apple" and a next start of 8. No further comma exists, so the end
   * becomes the string length and the loop stops after "b":"Banana". An empty string adds nothing
   * and returns -1.
   */
  private static int parseKeyValueList( String entries, Vector keys, Vector values, String selectedValue ) {
    int selectedIndex = -1;
    int pairStart = 0;
    int delimIdx;
    int paramCount = 0;
    boolean loop = entries.length() > 0;

    while (loop) {

      delimIdx = entries.indexOf( ',' , pairStart );
      String key;
      String value;

      int splitIdx = entries.indexOf( ':' , pairStart );

      // A pair without a colon throws, including the empty pair after a trailing comma. So does a
      // pair whose only colon lies in a later pair, where splitIdx is past delimIdx.
      if (splitIdx > -1) {
        if ( delimIdx == -1 ){
          delimIdx = entries.length();
          loop = false;
        }
        if (splitIdx <= delimIdx) {

          key = entries.substring( pairStart, splitIdx );
          value = entries.substring( splitIdx+1, delimIdx );

          if (value.equals( selectedValue )) {
            selectedIndex = paramCount;
          }

          keys.addElement( key );
          values.addElement( value );

          pairStart = delimIdx+1;
        } else {
          throw new RuntimeException( "Invalid argument - format should be key:value[,key:value]" );
        }
      } else {
        throw new RuntimeException( "Invalid argument - format should be key:value[,key:value]" );
      }
      paramCount++;
    }

    return selectedIndex;
  }

  /**
   * Commands other than Ok, Cancel and the alert dismiss command leave result unchanged, so the
   * wait continues.
   */
  public final void commandAction( Command command, Displayable displayable ) {
    if( command == okCommand ) {

      this.result = RESULT_OK;

    } else if ( command == cancelCommand || command == Alert.DISMISS_COMMAND ) {

      this.result = RESULT_CANCELLED;
    }
  }

  public final void showAlert( String message, String title, AppController app ) {
    
    Alert al = new Alert( title, message, null, AlertType.INFO );
    // An infinite timeout keeps the alert up until the user dismisses it, which arrives in
    // commandAction as Alert.DISMISS_COMMAND.
    al.setTimeout(Alert.FOREVER);
    showAndWait( app, al );
  }
  
  private void showAndWait( AppController app, Displayable s ) {

    // The listener and the reset must come before setCurrent. Otherwise a quick answer could be
    // lost or mistaken for the previous dialog's result.
    s.setCommandListener( this );
    this.result = RESULT_NONE;
    Display.getDisplay(app.main).setCurrent( s );

    // wait until the user closes the dialog
    while ( this.result == RESULT_NONE ) {
      try {
        // Polls every 200 ms; an interrupt is ignored and the wait resumes.
        Thread.sleep( 200 );
      } catch( InterruptedException e ) {}
    }

    // Returns the screen to the page canvas once the dialog is answered.
    PageLoader.showPage();

  }

  public static final DialogHelper getInstance() {
    return instance;
  }
}
