/*
 * Runs named script commands against the application and the device. execute compares the
 * command's name with a fixed set of strings in one if-else chain, reads arguments from cmd.args
 * and writes its answer into cmd.result. Host state comes from the AppController passed in
 * (display control, the main MIDlet's properties, the shared resources store) and from system
 * properties. File work goes through FileUtil. Names that match nothing leave cmd.result null. The
 * private helpers turn raw strings such as the locale, the network type and file listings into
 * script values.
 */
package unnamed;

import com.sk.jclient.Main;

import java.util.Vector;

public final class CommandDispatcher implements CommandHandler {

  /**
   * Does nothing, as execute keeps no state between calls.
   */
  public final void stop() { 
    }
  
  /**
   * Matching is exact and case-sensitive. Most branches index cmd.args directly without a count
   * check, so they rely on the caller supplying the arguments they read.
   */
  public final void execute( ScriptCommand cmd, AppController app ) {
        
    if( cmd.name.equals( "sendtobackground" ) )  app.hideDisplay();
    else if( cmd.name.equals( "bringtoforeground" ) ) {
      app.main.foreground = true;
      app.showDisplay();
      
    } else if( cmd.name.equals( "isinforeground" ) ) {
      cmd.result = app.isDisplayShown() ? ScriptValue.TRUE : ScriptValue.FALSE;
      
    } else if( cmd.name.equals( "fileexists" ) ) {
      String filename = cmd.args[ 0 ].toString();
      // Script-relative names are mapped through FileUtil.resolve before the resources store is
      // asked.
      filename = FileUtil.resolve(filename );
      
      cmd.result = AppController.resources.exists( filename ) 
        ? ScriptValue.TRUE : ScriptValue.FALSE;  
      
    } else if( cmd.name.equals( "getappproperty" ) ) {
      
      int numArguments = cmd.args.length;
      
      String propertyName = cmd.args[ 0 ].toString();
      String val = app.main.getValue( propertyName );

      // The optional second argument is a fallback used when the stored property is null or empty.
      // For example, getappproperty("x", "def") gives "def" when x is unset.
      if( (val == null || val.length() == 0 )  && numArguments > 1 ) {
        val = cmd.args[ 1 ].toString();
      }
      
      cmd.result = new ScriptValue( val );
      
    } else if( cmd.name.equals( "setappproperty" ) ) {
      String propertyName = cmd.args[ 0 ].toString();
      String val = cmd.args[ 1 ].toString();
      
      // Stored as the bytes of the string in the platform default encoding.
      app.main.writeBytes( propertyName, val.getBytes() );
      
    } else if( cmd.name.equals( "getdiskfreespace" ) ) { 
      ScriptEngine.check(cmd.args, 0, 1);
      long diskFreeSpace = -1;

      // With no argument the partition queried is "C".
      String partname = "C";

      if ( cmd.args.length == 1 ) {
        partname = cmd.args[0].toString();
      } 
      diskFreeSpace = FileUtil.getFreeSpace(partname);
        
      // The value is reported divided by 1000
      if ( diskFreeSpace != -1 ) {
        // For example 5,000,000 becomes 5000, which is then narrowed to int. The -1 marker skips
        // the division, so scripts still see -1.
        diskFreeSpace /= 1000;
        cmd.result = new ScriptValue( (int)diskFreeSpace );
      } else {
        cmd.result = new ScriptValue( -1 );
      }

    } else if( cmd.name.equals( "getimei" ) ) {
      // An empty IMEI yields an empty ScriptValue instead of an empty string.
      if ( app.imei.equals( "" ) ) {
        cmd.result = new ScriptValue();
      } else {
        cmd.result = new ScriptValue( app.imei );
      }
    } else if( cmd.name.equals( "getcountrycode" ) ) {
      String locale = System.getProperty("microedition.locale");
      // For a locale such as "en-US" the region is "US" and the language is "en". A null locale
      // gives empty strings.
      String country = getRegionPart(locale);
      
      cmd.result = new ScriptValue( country );
    } else if( cmd.name.equals( "getlanguagecode" ) ) {
      String locale = System.getProperty("microedition.locale");
      String language = getLanguagePart(locale);
      
      cmd.result = new ScriptValue( language );
      
    } else if( cmd.name.equals( "deletefile" ) ) {
      String fileName = cmd.args[0].toString();
      // Paths are normalized first and then resolved, and the store's boolean outcome becomes the
      // script result.
      boolean success = AppController.resources.deleteFile( FileUtil.resolve( FileUtil.normalizePath( fileName ) ) );   
      cmd.result = new ScriptValue( success );
    } else if ( cmd.name.equals( "deletedir" ) ) {
      String dirName = cmd.args[0].toString();
      boolean success = AppController.resources.deleteDirectory( FileUtil.resolve( FileUtil.normalizePath( dirName ) ) );
      cmd.result = new ScriptValue( success );
    } else if( cmd.name.equals( "listfiles" ) ) {
      cmd.result = listFiles( cmd.args );
    } 
    
    else if( cmd.name.equals( "getsystemproperty" ) ) {
      // With no argument the method returns early and leaves cmd.result as it was.
      if ( cmd.args.length < 1 ) {
        System.out.println( "Error: getsystemproperty takes one attribute!" );
        return;
      }
      String propertyKey = cmd.args[0].toString();      
      cmd.result = new ScriptValue( System.getProperty( propertyKey ) );
    } else if( cmd.name.equals( "getindicatorstate" ) ) {
      
      // No such feature in JavaME
      cmd.result = new ScriptValue( 0 );
      
    } else if( cmd.name.equals( "getnetworkid" ) ) {
      // Vendor-specific system property. When the platform lacks it, the result is an empty
      // ScriptValue.
      String networkName = System.getProperty("com.sonyericsson.net.mnc");
      if( networkName == null ) cmd.result = new ScriptValue();
      else cmd.result = new ScriptValue( networkName );
      
    } else if( cmd.name.equals( "getnetworktype" ) ) {
      String networkType = System.getProperty( "com.sonyericsson.net.rat" );
      // Unknown or absent radio types map to 0.
      int networkId = getNetworkTypeId( networkType );
      cmd.result = new ScriptValue( networkId );
      
    } else if( cmd.name.equals( "getmcc" ) ) {
      String val = System.getProperty( "com.sonyericsson.net.mcc" );
      if( val == null ) cmd.result = new ScriptValue();
      else cmd.result = new ScriptValue( val );
      
    } else if( cmd.name.equals( "getsignalstrength" ) ) {
      
      // No such feature in JavaME
      cmd.result = new ScriptValue( -1 );
      
    } else if( cmd.name.equals( "getbatterystatus" ) ) {
      
      // No such feature in JavaME
      cmd.result = new ScriptValue( -1 );
      
    } else if( cmd.name.equals( "gettimemillis" ) ) {
      // Gives only the sub-second part of the clock: at 1,234,567,890,123 ms this is 123.
      int millis = (int)( System.currentTimeMillis() % 1000 );
      cmd.result = new ScriptValue( millis );
    } else if( cmd.name.equals( "gettime" ) ) {
      // Whole seconds since the epoch, narrowed to int.
      int seconds = (int)( System.currentTimeMillis() / 1000 );
      cmd.result = new ScriptValue( seconds );
      
    } else if( cmd.name.equals( "movefile" ) ) {
      // Unlike deletefile, these paths are normalized but not passed through FileUtil.resolve
      // before the shared FileUtil instance moves or copies them.
      String sourcePath = FileUtil.normalizePath( cmd.args[0].toString() );
      String destinationPath = FileUtil.normalizePath( cmd.args[1].toString() );
      boolean success = Main.instance.fileUtil.moveFile( sourcePath, destinationPath );
      cmd.result = new ScriptValue( success );
    } else if( cmd.name.equals( "copyfile" ) ) {
      String sourcePath = FileUtil.normalizePath( cmd.args[0].toString() );
      String destinationPath = FileUtil.normalizePath( cmd.args[1].toString() );
      boolean success = Main.instance.fileUtil.copyFile( sourcePath, destinationPath );
      cmd.result = new ScriptValue( success );      
      
    } else if( cmd.name.equals( "getdeviceplatform" ) ) {
      cmd.result = new ScriptValue( "MIDP" );
      
    } else if( cmd.name.equals( "isflightmode" ) ) {
      cmd.result = new ScriptValue( false );
      
    } else if( cmd.name.equals( "isroaming" ) ) {
      // An absent property is treated as not roaming.
      String val = System.getProperty( "com.sonyericsson.net.isonhomeplmn" );
      if( val == null ) {
        cmd.result = new ScriptValue( false );
      } else {
        // roaming when not on the home network
        cmd.result = new ScriptValue( !ScriptValue.fromString( val ).toBoolean() );
      }
      
    } else if( cmd.name.equals( "issilentmode" ) ) {
      
      // No such feature in JavaME
      cmd.result = new ScriptValue( false );
      
    } else if( cmd.name.equals( "getbuildversion" ) ) {
      // The build version is the MIDlet-Version application property.
      cmd.result = new ScriptValue( Main.instance.getValue( "MIDlet-Version" ) );
    } else if( cmd.name.equals( "getoperatorcode" ) ) {
      cmd.result = ScriptValue.UNDEFINED;
      
    } else if( cmd.name.equals( "dialnumber" ) ) {
      
      // Only the first argument, the number, is used. The command is rewritten in place as an
      // openpage call with a tel: URI, so "12345" becomes "tel:12345". It is then handed to the
      // apploader handler, which sets cmd.result itself.
      ScriptEngine.check(cmd.args, 1, 2);
      CommandHandler platformHandler = app.getHandler( "apploader" );
      
      if ( platformHandler != null ) {
        cmd.name = "openpage";
        
        String number = cmd.args[0].toString();
        cmd.args = new ScriptValue[1];
        cmd.args[0] = new ScriptValue( "tel:" + number );
        
        platformHandler.execute( cmd, app );        
      } else {
        // Without an apploader handler the command has no result.
        cmd.result = null;
      }
    } else {
      // Unrecognized command names leave a null result.
      cmd.result = null;
    }
  }
  
  /**
   * Maps a network type string to a numeric code: GPRS 2, EDGE 3, UMTS 4, HDSPA 5, WCDMA 6. Null
   * or any other string gives 0, and matching is case-sensitive.
   */
  private static int getNetworkTypeId(String input) {
    if(input == null) {
      return 0;
    }
    else if(input.equals("GPRS")) {
      return 2;
    }
    else if(input.equals("EDGE")) {
      return 3;
    }
    else if(input.equals("UMTS")) {
      return 4;
    }
    else if(input.equals("HDSPA")) {
      return 5;
    }
    else if(input.equals("WCDMA")) {
      return 6;
    }
    else return 0;
  }

  /**
   * Returns the text after the first '-', or after the first '_' when there is no '-'. "en_GB"
   * gives "GB", while "en", "en-" or null give "".
   */
  private static String getRegionPart(String locale) {
    String region = "";

    if(locale != null) {
      int index = locale.indexOf("-");
      if(index == -1) {
        index = locale.indexOf("_"); // alternative separator
      }

      if(index != -1 && locale.length() > index + 1) {
        region = locale.substring(index + 1);
      }
    }

    return region;
  }
  
  /**
   * Takes the first two characters whatever follows them, so "fr-CA" gives "fr". Locales shorter
   * than two characters, or null, give "".
   */
  private static String getLanguagePart(String locale) {
    String language = "";

    if(locale != null) {
      if(locale.length() > 1) {
        language = locale.substring(0, 2);
      }
    }

    return language;
  }

  /**
   * Arguments by position are the path, the search string, an optional recursive flag and an
   * optional level count. The store's list of paths is flattened into an array holding two entries
   * per file: the name at an even index and its directory at the next odd one.
   */
  private static ScriptValue listFiles(ScriptValue[] args) {
    ScriptEngine.check(args, 2, 4);

    boolean recursive = false;
    int levels = 0;
    String curPath = "";
    String searchString = "";
  
    for (int i = 0; i < args.length; i++) {
      switch(i) {
        case 0:
          curPath = args[i].toString();
          break;
        case 1:
          searchString = args[i].toString();
          break;
        case 2:
          recursive = ScriptValue.fromString(args[i].toString()).toBoolean();
          break;
        case 3: // levels
          levels = Integer.parseInt(args[i].toString());
          // The level count is passed on one higher than given, so a script value of 2 reaches the
          // store as 3.
          levels++;
          break;
      }
    }
    Vector fileNames = AppController.resources.listFiles(
      curPath, searchString, recursive, levels);

    ScriptValue results = ScriptValue.newArray(fileNames.size() * 2);

    String fileName, directory;
    // idx is kept at 2*i, so the loop ends after the last file. An empty list makes a zero-length
    // array and skips the loop.
    for (int i = 0, idx = 0; idx < results.number; i++, idx=2*i) {
      String path = (String) fileNames.elementAt( i );
      // The split is at the last '/', and the directory keeps the trailing slash: "/a/b/c.txt"
      // gives "c.txt" and "/a/b/". A path with no slash is stored whole in both slots.
      if ( path.lastIndexOf( '/' ) != -1 ) {
        fileName = path.substring ( path.lastIndexOf( '/' ) + 1 );
        directory = path.substring( 0, path.lastIndexOf( '/' ) + 1 );
      } else {
        fileName = directory = path;
      }
      results.setElement(new ScriptValue(idx), new ScriptValue(fileName));
      results.setElement(new ScriptValue(idx + 1), new ScriptValue(directory));
    }
    return results;
  }
}
