package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sk.jclient.Main;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * The commands of the device, sync property, local channel, log, skbufstat and apploader handlers and the
 * native dialogs, given by scripts to the running client, each group
 * with its error path. The last test ends the client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandsTest {

    /** The URLs the client handed to the phone (platformRequest). */
    static final Vector<String> requests = new Vector<String>();

    @BeforeClass
    public static void start() throws Exception {
        // The device commands read these properties. Test c expects country GB and language en
        // from the locale, network type 4 from UMTS, and roaming true because the phone is off its
        // home network.
        System.setProperty("com.sonyericsson.imei", "350000000000001");
        System.setProperty("microedition.locale", "en-GB");
        System.setProperty("com.sonyericsson.net.rat", "UMTS");
        System.setProperty("com.sonyericsson.net.isonhomeplmn", "false");
        // The MIDlet-Version setting overrides the JAD's, so getbuildversion gives 4.0.3. The
        // empty file makes the folder CH/rootchannel exist.
        ClientFixture.start(new String[] {"MIDlet-Version", "4.0.3"}, new String[] {"data/a.txt", "A",
                "data/sub/b.txt", "B", "CH/news/channel.desc", "id=7\nname=News\nchildren=sport,weather\n",
                "CH/rootchannel/x", ""});
        // Every call except platformRequest passes through to the emulator. A "bad:" URL throws,
        // to test the failure path; any other URL is recorded and answered with false.
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(CommandsTest.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (!method.getName().equals("platformRequest")) {
                            return method.invoke(emulator, args);
                        }
                        if (args[0].toString().startsWith("bad:")) {
                            throw new ConnectionNotFoundException();
                        }
                        requests.addElement(args[0].toString());
                        return Boolean.FALSE;
                    }
                }));
    }

    /** Runs a script as a page does and gives the value of its last statement as text. */
    static String run(String script) {
        // Runs the script on the caller's thread; any error escapes as a RuntimeException.
        return String.valueOf(ScriptEngine.getInstance().run(ScriptEngine.parse(script)));
    }

    /** The message of the error a script stops with. */
    static String error(String script) {
        try {
            run(script);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        // Reached only when the script ran without error.
        fail("no error: " + script);
        return null;
    }

    /** The application's state and properties. */
    @Test
    public void a_deviceAppStateAndProperties() throws Exception {
        assertEquals("MIDP 4.0.3", run("device.getdeviceplatform() + ' ' + device.getbuildversion()"));
        assertEquals("/CA/home.skml dflt", run("device.getappproperty('HomePage') + ' '"
                + " + device.getappproperty('NoSuchKey', 'dflt')"));
        run("device.setappproperty('HomePage', '/CA/page2.skml');");
        assertEquals("/CA/page2.skml", run("device.getappproperty('HomePage', 'dflt')"));
        // The property is written to the record store named HomePage, not only kept in memory.
        assertEquals("/CA/page2.skml", Main.instance.readRecord("HomePage")); // kept in the record store
        run("device.sendtobackground();"); // MicroEmulator keeps showing the MIDlet: no background there
        assertFalse(Main.instance.shown);
        Display.getDisplay(Main.instance).setCurrent(new Form("Other"));
        ClientFixture.settle();
        run("device.bringtoforeground();");
        ClientFixture.settle();
        assertSame(PageCanvas.getInstance(), Display.getDisplay(Main.instance).getCurrent());
        assertEquals("true", run("device.isinforeground()"));
        // With the value missing, setappproperty stops with an out-of-bounds message.
        assertTrue(error("device.setappproperty('HomePage');").contains("out of bounds"));
    }

    /** The files of the app directory on the JSR-75 file system. */
    @Test
    public void b_deviceFiles() throws Exception {
        assertEquals("true false", run("device.fileexists('data/a.txt') + ' ' + device.fileexists('data/none.txt')"));
        // Entries come in pairs, a file name then its folder, so one file gives length 2.
        assertEquals("2 a.txt data/", run("var f = device.listfiles('data', '*.txt');"
                + " f.length + ' ' + f[0] + ' ' + f[1]"));
        // With recursion to depth 1, data/sub is included, so two files give 4 entries. Their
        // order is not fixed, so the check uses contains.
        String all = run("var f = device.listfiles('data/', '*.txt', true, 1); f.length + f[0] + f[1] + f[2] + f[3]");
        assertTrue(all, all.startsWith("4") && all.contains("b.txtdata/sub/") && all.contains("a.txtdata/"));
        assertEquals("true true", run("device.copyfile('data/a.txt', 'data/c.txt') + ' '"
                + " + device.movefile('data/c.txt', 'data/d.txt')"));
        assertEquals("A", new String(Files.readAllBytes(ClientFixture.appFile("data/d.txt").toPath())));
        assertFalse(ClientFixture.appFile("data/c.txt").exists());
        // The second delete gives false because the file is already gone, and copying a missing
        // file also gives false.
        assertEquals("true false false", run("device.deletefile('data/d.txt') + ' ' + device.deletefile('data/d.txt')"
                + " + ' ' + device.copyfile('data/none.txt', 'data/e.txt')"));
        assertEquals("true", run("device.deletedir('data/sub')"));
        assertFalse(ClientFixture.appFile("data/sub").exists());
        assertTrue(Integer.parseInt(run("device.getdiskfreespace('c')")) > 0);
        // An unknown root gives -1 rather than an error.
        assertEquals("-1", run("device.getdiskfreespace('q')"));
        assertTrue(error("device.getdiskfreespace('c', 'd');").endsWith("Wrong number of arguments"));
        assertTrue(error("device.listfiles('data');").endsWith("Wrong number of arguments"));
    }

    /** Phone, network and time. */
    @Test
    public void c_devicePhoneNetworkAndTime() throws Exception {
        assertEquals("350000000000001 GB en 4 true", run("device.getimei() + ' ' + device.getcountrycode() + ' '"
                + " + device.getlanguagecode() + ' ' + device.getnetworktype() + ' ' + device.isroaming()"));
        assertEquals("UMTS null", run("device.getsystemproperty('com.sonyericsson.net.rat') + ' '"
                + " + device.getsystemproperty()"));
        long seconds = Long.parseLong(run("device.gettime()"));
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 5);
    }

    /** A number to call and a page to open go to the phone. */
    @Test
    public void d_dialNumberAndOpenPage() throws Exception {
        assertEquals("true true 1", run("var ok = 0; device.dialnumber('5550100') + ' '"
                + " + apploader.openpage('http://127.0.0.1/info', 'ok = 1;', 'ok = 2;') + ' ' + ok"));
        // The proxy recorded the requests in order; the dial request became a tel: URL.
        assertEquals("[tel:5550100, http://127.0.0.1/info]", requests.toString());
        // The "bad:" URL throws, so openpage gives false and runs its second script, which sets ok
        // to 2.
        assertEquals("false 2", run("apploader.openpage('bad:x', 'ok = 1;', 'ok = 2;') + ' ' + ok"));
        assertTrue(error("device.dialnumber();").endsWith("Wrong number of arguments"));
        assertTrue(error("apploader.openpage();").endsWith("No URL specified for openpage"));
    }

    /** The sync properties, stored in the record store sync_props. */
    @Test
    public void e_syncProperties() throws Exception {
        run("sync.setproperty('user', 'ann'); sync.setproperty('lang', 'fi');");
        assertEquals("ann fi", run("sync.getproperty('user') + ' ' + sync.getproperty('lang')"));
        assertTrue(Main.instance.readRecord("sync_props").contains("user=ann\n"));
        run("sync.clearproperty('user');");
        assertEquals("- fi", run("'-' + sync.getproperty('user') + ' ' + sync.getproperty('lang')"));
        run("sync.clearproperties();");
        assertEquals("-", run("'-' + sync.getproperty('lang')"));
        // After clearproperties the record still exists but holds empty text.
        assertEquals("", Main.instance.readRecord("sync_props"));
        assertNull(run("sync.getproperty()"));
    }

    /** The channels in the app directory. */
    @Test
    public void f_localChannelData() throws Exception {
        // c[1] is weather because the children are listed in the order they appear in
        // channel.desc.
        assertEquals("News 7 2 weather /CH/rootchannel", run("var a = channelmanager.getchannelattributes('CH/news');"
                + " var c = channelmanager.listchannels('CH/news');"
                + " a['name'] + ' ' + channelmanager.getchannelid('CH/news')"
                + " + ' ' + c.length + ' ' + c[1] + ' ' + channelmanager.getchannelroot()"));
        assertEquals("null null", run("channelmanager.getchannelattributes('CH/none') + ' '"
                + " + channelmanager.getchannelid('CH/none')"));
    }

    /** A blank line in a channel's channel.desc leaves the attribute before it. */
    @Test
    public void f_localChannelDataPastABlankLine() throws Exception {
        ClientFixture.writeFile("CH/sport/channel.desc", "id=8\nname=Sport\n\n");
        assertEquals("Sport", run("channelmanager.getchannelattributes('CH/sport')['name']"));
    }

    /** The event log events_log in the app directory. */
    @Test
    public void g_log() throws Exception {
        long seconds = Long.parseLong(run("log.write(5, 'opened', 2)"));
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 5);
        run("log.write(6, 'closed'); log.write(7);");
        String log = new String(Files.readAllBytes(ClientFixture.appFile("events_log").toPath()));
        // Each line holds seconds, event, count (1 by default) and text. log.write(7), with no
        // text, writes no line.
        assertTrue(log, log.matches("\\d+,5,2,opened\n\\d+,6,1,closed\n"));
    }

    /** The usage counters, a past day's totals moved to event_log. */
    @Test
    public void h_skbufstat() throws Exception {
        FileUtil files = AppController.resources;
        // The stored day is past, so the next write moves its totals to event_log.
        files.writeRecord("event_count", "20000101\npages=3\n".getBytes());
        Main.instance.controller.bufferStats.reset();
        // With a write cache of 2, counts stay in memory until a second count. The keyless
        // countinc() adds none, as the next assertion shows.
        run("skbufstat.setwritecachesize(2); skbufstat.countinc('pages'); skbufstat.countinc();");
        assertFalse(files.hasRecord("event_count")); // one count so far, kept in memory
        run("skbufstat.countinc('pages', 4);");
        // pages is 1 + 4 = 5 once written; the past day's pages=3 went to event_log.
        assertTrue(new String(files.readRecord("event_count")).endsWith("\npages=5\n"));
        assertEquals("<val date=\"20000101\" type=\"pages\" total=\"3\" />\n",
                new String(files.readRecord("event_log")));
        // flush writes the counts before the cache is full.
        run("skbufstat.countinc('pics'); skbufstat.flush();");
        assertTrue(new String(files.readRecord("event_count")).contains("\npics=1\n"));
    }

    /** A stored count with a blank line (a counter key made of a line break) is read past it. */
    @Test(timeout = 10000)
    public void h_skbufstatPastABlankLine() throws Exception {
        FileUtil files = AppController.resources;
        files.writeRecord("event_count", "20000102\n\npages=4\n".getBytes());
        Main.instance.controller.bufferStats.reset();
        run("skbufstat.countinc('pages');");
        assertTrue(new String(files.readRecord("event_log")).endsWith("\"20000102\" type=\"pages\" total=\"4\" />\n"));
    }

    /** The native dialogs. */
    @Test
    public void i_dialogs() throws Exception {
        // SOFT2 accepts the typed text. SOFT1 cancels enternumber, which gives -1. The list opens
        // on Two (index 1) and answers with its key, 2. An alert answers null.
        assertEquals("Bob", dialog("dialog.enterstring('Name', 'Ann')", "Ann", "Bob", "SOFT2"));
        assertEquals("-1", dialog("dialog.enternumber('Age')", "", "12", "SOFT1"));
        assertEquals("2", dialog("dialog.listselection('Pick', 'Two', '1:One,2:Two')", null, null, "SELECT"));
        assertNull(dialog("dialog.alert('Saved', 'Note')", "Saved", null, "SOFT2"));
        assertTrue(error("dialog.listselection('Pick', '', 'One');").endsWith("should be key:value[,key:value]"));
        assertTrue(error("dialog.nosuchdialog();").endsWith("Unrecognized dialog method: nosuchdialog"));
    }

    /**
     * Runs a dialog script on a thread of its own, as a page does; types into a text box, presses a key and
     * gives the answer.
     */
    private static String dialog(final String script, String shown, String typed, String key) throws Exception {
        final String[] answer = new String[1];
        Thread thread = new Thread() {
            public void run() {
                answer[0] = CommandsTest.run(script);
            }
        };
        thread.start();
        Displayable current = null;
        // Waits up to 5 seconds for the dialog to replace the canvas.
        for (int i = 0; i < 100 && (current == null || current == PageCanvas.getInstance()); i++) {
            Thread.sleep(50);
            current = Display.getDisplay(Main.instance).getCurrent();
        }
        if (current instanceof TextBox) {
            assertEquals(shown, ((TextBox) current).getString());
            ((TextBox) current).setString(typed);
        } else if (current instanceof Alert) {
            assertEquals(shown, ((Alert) current).getString());
        } else if (current instanceof List) {
            assertEquals(1, ((List) current).getSelectedIndex());
        }
        ClientFixture.press(key);
        thread.join(5000);
        ClientFixture.settle();
        // Once the dialog is answered, the canvas is shown again.
        assertTrue(script, Display.getDisplay(Main.instance).getCurrent() == PageCanvas.getInstance());
        return answer[0];
    }

    /** The apploader's answers, and registerpush: an alarm with the push registry, then the end. */
    @Test
    public void z_apploader() throws Exception {
        // Under MicroEmulator there are no other MIDlets, and every apploader action gives false.
        assertEquals("0 false false false false false", run("apploader.listmidlets().length + ' '"
                + " + apploader.launchmidlet('Other') + ' ' + apploader.closemidlet('Other') + ' '"
                + " + apploader.installmidlet('http://127.0.0.1/a.jad', 'a') + ' '"
                + " + apploader.opendocument('a.txt') + ' ' + apploader.launchappbymimetype('text/plain')"));
        assertTrue(error("apploader.installmidlet('http://127.0.0.1/a.jad');").length() > 0);
        final Object[] alarm = new Object[3];
        // PushRegistry's private static delegate is swapped for a proxy that records the call
        // instead of registering it.
        Field impl = PushRegistry.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(null, Proxy.newProxyInstance(CommandsTest.class.getClassLoader(),
                new Class<?>[] {PushRegistryDelegate.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        alarm[0] = method.getName();
                        alarm[1] = args[0];
                        alarm[2] = args[1];
                        // registerAlarm returns a long, so the proxy answers 0L.
                        return 0L;
                    }
                }));
        long now = System.currentTimeMillis();
        run("apploader.registerpush(60000);");
        // registerpush ends the client; this waits up to 5 seconds for that.
        for (int i = 0; i < 100 && Main.active; i++) {
            Thread.sleep(50);
        }
        assertEquals("registerAlarm com.sk.jclient.Main", alarm[0] + " " + alarm[1]);
        // The alarm is set 60000 ms ahead; the 5-second window allows for run time.
        assertTrue((Long) alarm[2] >= now + 60000 && (Long) alarm[2] < now + 65000);
        assertFalse(Main.active);
    }
}
