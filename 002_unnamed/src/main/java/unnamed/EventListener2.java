package unnamed;

public interface EventListener2 {
   void onMessage(byte type, String url, Object resource);
}
