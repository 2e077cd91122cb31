/*
 * Turns page markup into the displayed page and builds element objects from their tag or type
 * names. loadPage parses the bytes with the parser from ParserFactory and requires the root to be
 * a Page. It installs that page on the single PageCanvas, then shows the canvas through showPage,
 * which DialogHelper also calls to return to the page. The two factory methods map names to
 * element classes, one for names prefixed "system.skml:" and one for plain type names. Both return
 * null for names they do not know.
 */
package unnamed;

import com.sk.jclient.Main;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;

public final class PageLoader {
  
  public static Font pageRoot;
  
  /**
   * Loads a page and renders it
   *
   * @param xml the page data
   */
  public static final void loadPage( byte[] xml ) throws IllegalArgumentException {
        
    SkmlParser parser = ParserFactory.getParser();
    
    NodeContainer root = parser.parse( new ByteArrayInputStream( xml ) );
    
    // Any other root is rejected with a RuntimeException, and setPage is not called, so the canvas
    // keeps its previous page.
    if( root instanceof Page ) {
      Page newPage = (Page)root;
      
      PageCanvas display = PageCanvas.getInstance();
      display.setPage( newPage );
      
      // Requests collection right after the old page has been replaced on the canvas.
      System.gc();
      
      showPage();
      
    } else {
      throw new RuntimeException( "Error - root element is not SKML page" );
    }
  }
  
  /**
   * Sets the page to display
   */
  public static void showPage() {
    
    PageCanvas display = PageCanvas.getInstance();
    Display skDisplay = Display.getDisplay(Main.instance);
    
    // setCurrent is skipped when the canvas is already showing, so repeated calls change nothing.
    if( skDisplay.getCurrent() != display ) {
      
      skDisplay.setCurrent( display );
      
    }
  }

  /**
   * Matching is exact and case-sensitive: "system.skml:container" yields a ScrollPanel and
   * "system.skml:ticker" a ScrollingTicker. Unlike createElementByName, there is no Object,
   * HttpRequest or MmsSender entry here.
   */
  public static Element createSystemElement(String name) {
    
    Element result = null;
    
    if( "system.skml:page".equals( name ) ) {
      
      result = new Page();
      
    } else if( "system.skml:container".equals( name ) ) {
      
      result = new ScrollPanel();
      
    } else if( "system.skml:image".equals( name ) ) {
      
      result = new ImageElement();
      
    } else if( "system.skml:label".equals( name ) ) {
      
      result = new LabelElement();
      
    } else if( "system.skml:button".equals( name ) ) {
      
      result = new Button();
      
    } else if( "system.skml:list".equals( name ) ) {
      
      result = new ItemList();
      
    } else if( "system.skml:ticker".equals( name ) ) {
      
      result = new ScrollingTicker();
      
    } else if( "system.skml:video".equals( name ) ) {
      
      result = new VideoElement();
      
    } else if( "system.skml:softkey".equals( name ) ) {
      
      result = new Softkey();
      
    } else if( "system.skml:input".equals( name ) ) {
      
      result = new InputField();
      
    } else if( "system.skml:line".equals( name ) ) {
      
      result = new Line();
      
    } else if( "system.skml:rect".equals( name ) ) {
      
      result = new Rectangle();
      
    } else if( "system.skml:ellipse".equals( name ) ) {
      
      result = new EllipseElement();
    }
    
    return result;
    
  }
  
  /**
   * Plain type names map to the same classes as the system names, e.g. "List" to ItemList. Object,
   * HttpRequest (built with a null argument) and MmsSender (built with an empty string) are added.
   * A null or unknown name gives null.
   */
  public static Element createElementByName(String name) {
    
    Element result = null;
    
    if( "Page".equals( name ) ) {
      
      result = new Page();
      
    } else if( "Container".equals( name ) ) {
      
      result = new ScrollPanel();
      
    } else if( "Image".equals( name ) ) {
      
      result = new ImageElement();
      
    } else if( "Label".equals( name ) ) {
      
      result = new LabelElement();
      
    } else if( "Button".equals( name ) ) {
      
      result = new Button();
      
    } else if( "List".equals( name ) ) {
      
      result = new ItemList();
      
    } else if( "Ticker".equals( name ) ) {
      
      result = new ScrollingTicker();
      
    } else if( "Video".equals( name ) ) {
      
      result = new VideoElement();

    } else if( "Object".equals( name ) ) {
      result = new ObjectElement();
      
    } else if( "Input".equals( name ) ) {
      
      result = new InputField();
      
    } else if( "Line".equals( name ) ) {
      
      result = new Line();
      
    } else if( "Rect".equals( name ) ) {
      
      result = new Rectangle();
      
    } else if( "Ellipse".equals( name ) ) {
      
      result = new EllipseElement();
      
    } else if( "Softkey".equals( name ) ) {
      
      result = new Softkey();
      
    } else if( "HttpRequest".equals( name ) ) {
      
      result = new HttpRequest( null );
      
    } else if( "MmsSender".equals( name ) ) {
      
      result = new MmsSender( "" );
      
    }
    
    return result;
  }
}
