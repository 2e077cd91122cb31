package unnamed;

/**
 * Event listener for a particular component.  Simple interface.
 */
public interface EventListener {

  /**
   * Event notification method.
   * @param source the source component
   * @param event the event type
   * @param data the event data
   */
  public void onEvent(UiComponent source, byte event, Object data);

}
