package unnamed;

public interface ImageListener {
   void onMessage(byte type, String name, Object object);
}
