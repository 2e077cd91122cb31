/*
 * Callback that receives a loaded resource, tagged by type and url.
 */
package unnamed;

public interface ImageListener {
   void onMessage(byte type, String url, Object resource);
}
