package unnamed;

/**
 * Interface for page hosts.
 */
public interface PageHost extends NodeContainer {

  UiComponent findChild(String id);

  String getTitle();

  UiComponent getRoot();

}
