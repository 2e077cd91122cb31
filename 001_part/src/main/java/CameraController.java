import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.media.Player;

/**
Class used as encapsulation of the camera controls of the <code>Player</code>
object used by the application to access the camera. <p>
  
It obtains the <code>FocusControl</code> and <code>ZoomControl</code> objects
from the <code>Player</code> received as a parameter in the constructor.<br> 
Objects of this class offer methods that set and reset the focus control, and
methods that set and reset the zoom control: </p>
-<code><b>enableMacro</b></code>: enable the macro (close up) focus<br>
-<code><b>disableMacro</b></code>: disable the macro (close up) mode<br>
-<code><b>enableAutoFocus</b></code>: enable auto focus mode of the camera<br>
-<code><b>disableAutoFocus</b></code>: report whether auto focus is supported;
the focus mode is left unchanged<br>
-<code><b>applyZoom</b></code>: enable the camera digital zoom<br>
-<code><b>resetZoom</b></code>: disable camera digital zoom<br><p>
 
It also controls the range of zoom to amplify (to ensure that zoom 
does not increase beyond the maximum allowed).<br></p>
*/
public class CameraController
{
//camera's primary zoom value when the application starts the camera feed
private final int baseZoom = 100;

//the FocusControl object used to adjust the feed of the camera
private FocusControl focusControl = null;

//the ZoomControl object used to adjust the feed of the camera
private ZoomControl zoomControl = null;

//maximum allowed value for zoom
private int maxZoom = 100;

//desired value for zoom
private int zoomLevel = 100;

/**
Class constructor.
@param player The <code>Player</code> object that contains the focus and zoom
controls of the camera used by the application.
*/
public CameraController(Player player)
  {
  //initialize the focusControl object
  try
    {
    focusControl = (FocusControl)player.getControl("FocusControl");
    }
  catch (Throwable t)
    {
    //if running error at initialization, write the message on Console output
    System.out.println("MyAMMS: " + t);
    }

  //initialize the zoomControl object
  try
    {
    zoomControl = (ZoomControl)player.getControl("ZoomControl");

    //initialize the max allowed enlargement
    maxZoom = zoomControl.getMaxDigitalZoom();

    //set the needed amplification
    zoomLevel = baseZoom + (Integer.valueOf(
        BarCodeDecoder.getProperty("Camera.ZoomFactor")).intValue()* (maxZoom - baseZoom)) / baseZoom;
    
    //truncate if too large
    if (zoomLevel > maxZoom) zoomLevel = maxZoom;
 
    }
  catch (Throwable t)
    {
    //if running error at initialization, write the message on Console output
    System.out.println("MyAMMS2: " + t);
    }
  }

/**
<b>Getter method used in the object</b><p>
Method used to check if the zoom functionality is activated and will be applied
by the application. It depends on the fact that the <code>zoomLevel</code>
field of this object is set to be greater than the base zoom value. 
@return <code>true</code> if the zoom functionality is active and will be
applied.
*/
private boolean isZoomActive()
  {
  return (zoomLevel > baseZoom);
  }

/**
Method that enables the <b>macro function</b> of the focus control object
associated with the object. 
@return <code>true</code> if the macro function was successfully set and
<code>false</code> if an error occurred and the macro function couldn't be
set (the <code>FocusControl</code> object wasn't created at the object 
construction, or it is not supported by the phone).
*/
public boolean enableMacro()
  {
  boolean retValue = false;

  //check if the focusControl object was created
  if (focusControl == null) return retValue;

  //else - set focus control
  try
    {
    if (focusControl.isMacroSupported())
      {
      //set the macro supported
      focusControl.setMacro(true);

      //set the return value when successfully set macro
      retValue = true;
      }
    }
  catch(Throwable t2)
    {
    //if running error at setting the focus control, write the message
    //on Console output
    System.out.println("MyAMMS.SetMacro: " + t2);
    }

  return retValue;
  }

/**
Method that disables the <b>macro function</b> of the focus control object
associated with the object. 
@return <code>true</code> if the macro function was successfully unset and
<code>false</code> if an error occurred and the macro function couldn't be
unset (the <code>FocusControl</code> object wasn't created at the object 
construction, or it is not supported by the phone).
*/
public boolean disableMacro()
  {
  boolean retValue = false;

  //check if the focusControl object was created
  if (focusControl == null) return retValue;

  //else - reset focus control
  try
    {
    if (focusControl.isMacroSupported())
      {
      //unset the macro
      focusControl.setMacro(false);

      //set the return value when successfully unset macro
      retValue = true;
      }
    }
  catch(Throwable t2)
    {
    //if running error at setting the focus control, write the message
    //on Console output
    System.out.println("MyAMMS.UnSetMacro: " + t2);
    }

  return retValue;
  }

/**
Method that enables automatic camera focus.
@return <code>true</code> if the focusing mode was successfully set and
<code>false</code> if an error occurred and the focusing mode couldn't be
set (the <code>FocusControl</code> object wasn't created at the object 
construction, or auto focus is not supported by the phone).
*/
public boolean enableAutoFocus()
  {
  boolean retValue = false;

  //check if the focusControl object was created
  if (focusControl == null) return retValue;

  //else - set focus control
  try
    {
    if (focusControl.isAutoFocusSupported())
      {
      //set auto focus (-1000 requests automatic focusing)
      focusControl.setFocus(-1000);

      //set the return value when successfully set auto focus
      retValue = true;
      }
    }
  catch(Throwable t2)
    {
    //if running error at setting the focus control, write the message
    //on Console output
    System.out.println("MyAMMS.SetAutoFocus: " + t2);
    }

  return retValue;
  }

/**
Method that checks whether automatic camera focus is supported; the current
focus setting is left unchanged.
@return <code>true</code> if auto focus is supported and <code>false</code>
if the <code>FocusControl</code> object wasn't created at the object 
construction, auto focus is not supported by the phone or an error occurred.
*/
public boolean disableAutoFocus()
  {
  boolean retValue = false;

  //check if the focusControl object was created
  if (focusControl == null) return retValue;

  try
    {
    if (focusControl.isAutoFocusSupported())
      {
      retValue = true;
      }
    }
  catch(Throwable t2)
    {
    //if running error at querying the focus control, write the message
    //on Console output
    System.out.println("MyAMMS.UnSetAutoFocus: " + t2);
    }

  return retValue;
  }

/**
Method that amplifies the image feed from the camera.
@return <code>true</code> if the amplification has been set.
*/
public boolean applyZoom()
  {
  boolean retValue = false;

  //check if the zoomControl object was created
  if (zoomControl == null) return retValue;

  //else - set the zoom
  try
    {
    if (isZoomActive())
      {
      //set the zooming
      zoomControl.setDigitalZoom(zoomLevel);

      retValue = true;
      }
    }
  catch(Throwable t2)
    {
    //if running error at setting the zoom control, write the message
    //on Console output
    System.out.println("MyAMMS.SetZoom: " + t2);
    }

  return retValue;
  }

/**
Method that resets the image feed of the camera to the default zoom value.
@return <code>true</code> if the amplification has been reset.
*/
public boolean resetZoom()
  {
  boolean retValue = false;

  //check if the zoomControl object was created
  if (zoomControl == null) return retValue;

  //else - unset the zoom
  try
    {
    if (isZoomActive())
      {
      //reset the zooming
      zoomControl.setDigitalZoom(baseZoom);

      retValue = true;
      }
    }
  catch(Throwable t2)
    {
    //if running error at setting the zoom control, write the message
    //on Console output
    System.out.println("MyAMMS.UnSetZoom: " + t2);
    }

  return retValue;
  }
}
