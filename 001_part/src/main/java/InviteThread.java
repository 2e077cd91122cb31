final class InviteThread extends Thread {

    private final String recepient;

    private final InviteView target;

    InviteThread(InviteView target, String recepient) {
        this.target = target;
        this.recepient = recepient;
    }

    public void run() {
        boolean livedLong = false;
        try {
            livedLong = Executer.sendInvite(recepient);
        } catch (Throwable e1) {
            System.out.println("InviteView.OnLeftButton1: " + e1);
        }
        target.showResult(livedLong);
    }
}
