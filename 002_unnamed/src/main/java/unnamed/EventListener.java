package unnamed;

/**
 * Event listener for a particular component.  Simple interface.
 */
public interface EventListener {

  /**
   * Event notification method.
   * @param source the source component
   * @param event the event type
   * @param result the event result parameter
   */
  public void onEvent(UiComponent source, byte event, Object result);

}
