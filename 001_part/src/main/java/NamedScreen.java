/**
 * Defines a screen with a name and a possibility to dispose the screen. 
 */
public interface NamedScreen
{
	String getName();
	void close();
}
