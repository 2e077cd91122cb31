package unnamed;

public interface EventListener2 {
   void onMessage(byte type, String name, Object object);
}
