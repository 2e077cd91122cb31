/*
 * Carries out script commands that launch, list and install MIDlets, open documents, schedule a
 * push alarm and open pages through the platform. Most branches only set a fixed result.
 * registerpush starts a thread on run, which registers the alarm and then exits the host. openpage
 * calls the platform and then evaluates an optional success or failure script.
 */
package unnamed;

import com.sk.jclient.Main;

import javax.microedition.io.PushRegistry;

public final class MidletHandler implements CommandHandler, Runnable {
    private AppController host;
    /**
     * Offset in milliseconds, added to the clock at the moment run executes; parsed from the
     * registerpush argument.
     */
    private long alarmTime;

    public final void execute(ScriptCommand cmd, AppController host) {
        // Kept so run can call exit on the host from the alarm thread.
        this.host = host;
        String name = cmd.name;
        boolean midletClosed = false;

        if ("launchmidlet".equals(name) || "closemidlet".equals(name)) {
            String option = null;

            if (cmd.args.length > 2) option = cmd.args[2].toString();

            String url = null;

            if (cmd.args.length > 1) url = cmd.args[1].toString();

            String midletName = null;

            if (cmd.args.length > 0) {
                midletName = cmd.args[0].toString();
                midletClosed = "closemidlet".equals(name);
                // The result is set only when a MIDlet name is given, and isMidletRunning returns
                // false, so it is FALSE.
                cmd.result = isMidletRunning() ? ScriptValue.TRUE : ScriptValue.FALSE;
            }
        } else if ("listmidlets".equals(name)) {
            cmd.result = listMidlets();
        } else if ("installmidlet".equals(name)) {
            String url = null;
            String url2 = null;
            String url3 = null;

            if (cmd.args.length > 3) url3 = cmd.args[3].toString();

            if (cmd.args.length > 2) url2 = cmd.args[2].toString();

            // The first two arguments are read without a length check, so installmidlet needs at
            // least two.
            url = cmd.args[0].toString();
            url2 = cmd.args[1].toString();
            cmd.result = canInstall() ? ScriptValue.TRUE : ScriptValue.FALSE;
        } else if ("opendocument".equals(name)) {
            String url = null;
            cmd.result = ScriptValue.FALSE;
        } else if ("launchappbymimetype".equals(name)) {
            String mimeType = null;
            cmd.result = ScriptValue.FALSE;
        } else if ("registerpush".equals(name)) {
            // A non-numeric argument throws NumberFormatException before any thread starts; for
            // example "60000" asks for an alarm one minute after run executes.
            alarmTime = Long.parseLong(cmd.args[0].toString());
            (new Thread(this)).start();
        } else if ("openpage".equals(name)) {
            if (cmd.args.length <= 0) throw new RuntimeException("No URL specified for openpage");

            String url = cmd.args[0].toString();

            try {
                host.setBusy(true, Messages.get("loading"));
                // platformRequest returns true when the MIDlet must exit before the request can be
                // served; the branch below then exits both the host and the MIDlet.
                boolean mustExit = Main.instance.platformRequest(url);
                host.setBusy(false, null);

                // The optional second argument is a script that runs after a successful request,
                // before any exit.
                if (cmd.args.length > 1) host.scriptEngine.evaluate(cmd.args[1].toString());

                if (mustExit) {
                    host.exit(false);
                    Main.instance.destroyApp(true);
                }

                cmd.result = ScriptValue.TRUE;
            } catch (Exception e) {
                host.setBusy(false, null);

                // The failure script runs only when exactly three arguments are given.
                if (cmd.args.length == 3) host.scriptEngine.evaluate(cmd.args[2].toString());

                cmd.result = ScriptValue.FALSE;
            }
        } else {
            cmd.result = null;
        }
    }

    private static boolean canInstall() {
        return false;
    }

    private static ScriptValue listMidlets() {
        ScriptValue midletArray = ScriptValue.newArray(0);
        return midletArray;
    }

    private static boolean isMidletRunning() {
        return false;
    }

    public final void stop() {
    }

    public final void run() {
        String className = Main.instance.getClass().getName();

        try {
            // If registration throws, the exception is swallowed and the host stays open.
            PushRegistry.registerAlarm(className, System.currentTimeMillis() + alarmTime);
            host.exit(false);
        } catch (Exception e) {
        }
    }
}
