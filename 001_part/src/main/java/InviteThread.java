/**
 * Sends an invitation SMS off the calling thread and passes whether it was sent back to the
 * InviteView; any throwable counts as not sent.
 */
final class InviteThread extends Thread {

    private final String recipient;

    private final InviteView target;

    InviteThread(InviteView target, String recipient) {
        this.target = target;
        this.recipient = recipient;
    }

    public void run() {
        boolean sent = false;
        try {
            sent = Executer.sendInvite(recipient);
        } catch (Throwable e1) {
            System.out.println("InviteView.OnLeftButton1: " + e1);
        }
        target.showResult(sent);
    }
}
