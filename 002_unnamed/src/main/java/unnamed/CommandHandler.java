package unnamed;

public interface CommandHandler {
    void stop();

    void execute(Command2 cmd, AppController controller);
}
