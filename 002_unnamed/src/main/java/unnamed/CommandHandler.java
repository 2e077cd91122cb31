/*
 * Contract for a script command handler: execute carries out one command, and stop ends its work.
 */
package unnamed;

public interface CommandHandler {
    void stop();

    void execute(ScriptCommand cmd, AppController controller);
}
