package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The elements of a page on the running client, through its keys and scripts: container DOM methods and
 * scrolling, list and grid, ticker, input field, common element behaviour,
 * softkeys bound to keys with navigator.executefocused, and the page's onredraw and onresize.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ElementsTest {

    /**
     * Every page is written here once. The tests run in name order, and some open no page of their
     * own: b runs on the page a opened, d and da on c's, h on g's.
     */
    @BeforeClass
    public static void start() throws Exception {
        // The second array pairs each file path with its content.
        ClientFixture.start(new String[0], new String[] {
            "CA/dom.skml", "<page name='dom'>"
                + "<container name='box' w='176' h='40'><label name='l1' w='50' h='10' text='one'/>"
                + "<label name='l2' y='10' w='50' h='10' text='two'/><label name='l3' y='20' w='50' h='10' text='three'/>"
                + "</container><container name='scroll' y='50' w='176' h='50'>"
                + "<button name='b1' w='100' h='14' text='1' focused='true'/><button name='b2' y='30' w='100' h='14' text='2'/>"
                + "<button name='b3' y='60' w='100' h='14' text='3'/><button name='b4' y='90' w='100' h='14' text='4'/>"
                + "</container><container name='steps' y='110' w='176' h='50' scrollable='true' autoscroll='false'"
                + " scrollstep='7'><button name='s1' w='100' h='14' text='1'/><button name='s2' y='60' w='100' h='14'"
                + " text='2'/></container></page>",
            "CA/lists.skml", "<page name='lists'>"
                + "<list name='grid' w='176' h='60' columns='2' isList='false'><button name='g0' w='40' h='14' text='0'"
                + " focused='true'/><button name='g1' w='40' h='14' text='1'/><button name='g2' w='40' h='14' text='2'/>"
                + "</list><list name='rows' y='70' w='176' h='60' itempadding='4'><button name='r0' w='40' h='10' text='a'/>"
                + "<button name='r1' w='40' h='10' text='b'/></list>"
                + "<ticker name='tick' y='140' w='100' h='14' speed='4' direction='left'>"
                + "<label w='60' h='12' text='News'/></ticker></page>",
            "CA/form.skml", "<page name='form'><label name='status' w='176' h='12'/>"
                + "<input name='text' y='20' w='120' h='16' value='abc' onchange=\"ui.status.text = 'Changed ' + ui.text.value;\"/>"
                + "<input name='num' y='40' w='120' h='16' type='number' maxchars='3' focused='true'/></page>",
            "CA/common.skml", "<page name='common'><label name='status' w='176' h='12'/>"
                + "<container name='panel' y='14' w='100' h='60'><label name='base' x='10' y='5' w='40' h='10'/>"
                + "<label name='below' y='2' w='30' h='10' anchorto='offsibling' anchorhalign='left'/>"
                + "<label name='corner' w='20' h='10' anchorto='parent' anchorhalign='right' anchorvalign='bottom'/></container>"
                + "<button name='f1' y='90' w='80' h='14' text='F1' focused='true' keydelegate='entry'"
                + " upnavigation=\"ui.status.text = 'up';\"/>"
                + "<button name='hidden' y='106' w='80' h='14' text='' bgcolor='#FF0000' visible='false'/>"
                + "<button name='off' y='122' w='80' h='14' text='Off' focusable='false'/>"
                + "<button name='f2' y='138' w='80' h='14' text='F2' downnavigation=\"ui.status.text = 'down';\"/>"
                + "<input name='entry' x='90' y='90' w='80' h='16'/></page>",
            "CA/soft.skml", "<page name='soft' onredraw=\"ui.drawn.text = 'drawn';\""
                + " onresize=\"ui.status.text = 'Size ' + ui.soft.h;\"><label name='status' w='176' h='12'/>"
                + "<label name='drawn' y='14' w='176' h='12'/>"
                + "<button name='btn' y='30' w='80' h='14' text='B' focused='true' onclick=\"ui.status.text = 'button';\"/>"
                + "<softkey name='Fire' keycode='fire' onclick=\"ui.status.text = 'fire';\"/>"
                + "<softkey name='Five' keycode='53' onclick=\"ui.status.text = 'five';\"/></page>"});
    }

    /** Runs a script as a page does and gives the value of its last statement as text. */
    static String run(String script) {
        // String.valueOf turns a null result into the text null. Script variables outlive the
        // call, so a later call can use one that an earlier call declared.
        return String.valueOf(ScriptEngine.getInstance().run(ScriptEngine.parse(script)));
    }

    /**
     * Waits for the page of that name, so each page's name attribute must match its file name.
     */
    static void open(String page) throws Exception {
        ClientFixture.navigate("next", "/CA/" + page + ".skml");
        assertEquals(page, ClientFixture.waitPage(page));
    }

    /** Item and remove (each as the code has it), size, add, clear and addcontents. */
    @Test
    public void a_containerDomMethods() throws Exception {
        open("dom");
        assertEquals("3 two 3", run("ui.box.size() + ' ' + ui.box.item(1).text + ' ' + ui.box.size()"));
        // Remove by name gives the element back and drops its name from ui, so ui.l3 reads null.
        assertEquals("three 2 null", run("ui.box.remove('l3').text + ' ' + ui.box.size() + ' ' + ui.l3"));
        assertEquals("one 1", run("var first = ui.box.remove(0); first.text + ' ' + ui.box.size()"));
        // Add without an index appends, so one goes behind two.
        assertEquals("one two 2", run("ui.box.add(first); ui.box.item(1).text + ' ' + ui.box.item(0).text"
                + " + ' ' + ui.box.size()"));
        assertEquals("new two", run("var n = new Label(); n.text = 'new'; ui.box.add(0, n);"
                + " ui.box.item(0).text + ' ' + ui.box.item(1).text"));
        // addcontents moves both children of c into the cleared box, so the size goes from 0 to 2.
        // The text set on first after c.add still shows through box.
        assertEquals("0 2 more", run("ui.box.clear(); var c = new Container(); c.add(new Label()); c.add(first);"
                + " first.text = 'more'; var before = ui.box.size(); ui.box.addcontents(c);"
                + " before + ' ' + ui.box.size() + ' ' + ui.box.item(1).text"));
    }

    /** The container scrolls to the focus (autoscroll), or by scrollstep when scrollable. */
    @Test
    public void b_containerScrolls() throws Exception {
        assertEquals("b1", ClientFixture.focused());
        ClientFixture.press("DOWN");
        assertEquals("b2", ClientFixture.focused());
        // b2 spans 30 to 44, inside the 50 high view, so nothing scrolls.
        assertEquals("0", ClientFixture.waitFor("scroll", "yscrollpos", "0"));
        ClientFixture.press("DOWN");
        assertEquals("b3", ClientFixture.focused());
        assertEquals("24", ClientFixture.waitFor("scroll", "yscrollpos", "24")); // 60 + 14 - 50
        // DOWN to b4 scrolls to 90 + 14 - 50 = 54. b3 at 60 is then in view, so only b2 at 30
        // pulls the position up to its own top.
        ClientFixture.press("DOWN");
        ClientFixture.press("UP");
        ClientFixture.press("UP");
        assertEquals("b2", ClientFixture.focused());
        assertEquals("30", ClientFixture.waitFor("scroll", "yscrollpos", "30"));
        // In steps, autoscroll is off and scrolling is on: each DOWN moves the view by scrollstep
        // 7 and leaves the focus on s1.
        run("ui.s1.focused = true;");
        ClientFixture.press("DOWN");
        assertEquals("7", ClientFixture.waitFor("steps", "yscrollpos", "7"));
        ClientFixture.press("DOWN");
        assertEquals("14", ClientFixture.waitFor("steps", "yscrollpos", "14"));
        assertEquals("s1", ClientFixture.focused());
    }

    /** A grid of two columns and a list with its item padding; RIGHT and DOWN move the focus. */
    @Test
    public void c_listAndGrid() throws Exception {
        open("lists");
        // With two columns, g1 sits at 2 + 40 + 2 = 44 beside g0, and g2 starts a second row at 2
        // + 14 + 2 = 18.
        assertEquals("2,2 44,2 2,18", run("ui.g0.x + ',' + ui.g0.y + ' ' + ui.g1.x + ',' + ui.g1.y + ' '"
                + " + ui.g2.x + ',' + ui.g2.y"));
        // itempadding 4 puts r1 at 10 + 4 = 14.
        assertEquals("0 14", run("ui.r0.y + ' ' + ui.r1.y"));
        assertEquals("g0", ClientFixture.focused());
        ClientFixture.press("RIGHT");
        assertEquals("g1", ClientFixture.focused());
        ClientFixture.press("RIGHT");
        // The focus is not checked after the second RIGHT. DOWN then lands on r0 of the list
        // below, not on g2.
        ClientFixture.press("DOWN");
        assertEquals("r0", ClientFixture.focused());
        ClientFixture.press("DOWN");
        assertEquals("r1", ClientFixture.focused());
    }

    /** The ticker moves with the ticks, and starts again from its other side. */
    @Test
    public void d_tickerScrolls() throws Exception {
        int start = Integer.parseInt(run("ui.tick.xscrollpos"));
        assertTrue(moved(start) > start);
        // 1000 is far past the 100 wide ticker. It starts again near -100, its width, and the
        // range up to -80 leaves room for a few steps of 4 before the read.
        run("ui.tick.xscrollpos = 1000;");
        int wrapped = moved(1000);
        assertTrue(String.valueOf(wrapped), wrapped >= -100 && wrapped < -80);
        run("ui.tick.direction = 'right'; ui.tick.xscrollpos = 0;");
        assertTrue(moved(0) < 0);
    }

    /** The ticker keeps moving after device.bringtoforeground() with the client on the screen. */
    @Test
    public void da_tickerMovesAfterBringToForeground() throws Exception {
        run("device.bringtoforeground();");
        ClientFixture.settle();
        ClientFixture.settle(); // the emulator's hideNotify comes after the showNotify
        int x = Integer.parseInt(run("ui.tick.xscrollpos"));
        assertTrue(moved(x) != x);
    }

    /** The ticker's x scroll position once it is no longer the given one (at most 5 seconds). */
    static int moved(int from) throws Exception {
        // Polls every 50 ms, up to 100 times, and gives the last read even when it is unchanged;
        // the caller's assert then fails.
        int x = from;
        for (int i = 0; i < 100 && x == from; i++) {
            Thread.sleep(50);
            x = Integer.parseInt(run("ui.tick.xscrollpos"));
        }
        return x;
    }

    /** The methods of an input field, onchange, and a number field with maxchars. */
    @Test
    public void e_inputField() throws Exception {
        open("form");
        // The cursor starts behind the value, so left then backspace drops b from abc.
        assertEquals("ac", run("ui.text.cursorleft(); ui.text.backspace(); ui.text.value"));
        assertEquals("Changed ac", ClientFixture.waitFor("status", "text", "Changed ac"));
        // The cursor sat between a and c, so right then backspace drops c.
        assertEquals("a", run("ui.text.cursorright(); ui.text.backspace(); ui.text.value"));
        // At the start of the text, backspace changes nothing.
        assertEquals("a", run("ui.text.cursorleft(); ui.text.cursorleft(); ui.text.backspace(); ui.text.value"));
        // The number field takes only digits and stops at maxchars 3: the asterisk is dropped, and
        // so is 4.
        for (String key : new String[] {"1", "2", "ASTERISK", "3", "4"}) {
            ClientFixture.press(key);
        }
        assertEquals("123", ClientFixture.waitFor("num", "value", "123"));
        // Set from a script, text that is no number reads 0, and a longer number is cut to its
        // first three digits.
        assertEquals("0 456", run("ui.num.value = '9x'; var a = ui.num.value; ui.num.value = '45678'; a + ' ' + ui.num.value"));
    }

    /** Anchoring, hidden and unfocusable elements, navigation scripts and the key delegate. */
    @Test
    public void f_commonBehaviour() throws Exception {
        open("common");
        // below follows its sibling base: x is 10 and y is 5 + 10 + 2 = 17. corner sits in the
        // panel's bottom right at 100 - 20 = 80 and 60 - 10 = 50.
        assertEquals("10,17 80,50", run("ui.below.x + ',' + ui.below.y + ' ' + ui.corner.x + ',' + ui.corner.y"));
        assertEquals(0xFFFFFF, ClientFixture.pixel(40, 112)); // the hidden button is not drawn
        assertEquals("f1", ClientFixture.focused());
        ClientFixture.press("DOWN");
        assertEquals("f2", ClientFixture.focused()); // past the hidden and the unfocusable one
        ClientFixture.press("DOWN");
        assertEquals("down", ClientFixture.waitFor("status", "text", "down"));
        assertEquals("f2", ClientFixture.focused());
        ClientFixture.press("UP");
        assertEquals("f1", ClientFixture.focused());
        ClientFixture.press("UP");
        assertEquals("up", ClientFixture.waitFor("status", "text", "up"));
        // f1 hands digit keys to its keydelegate entry, which takes both the focus and the key; 4
        // gives g, the first letter on that key.
        ClientFixture.press("4");
        assertEquals("entry", ClientFixture.focused());
        assertEquals("g", ClientFixture.waitFor("entry", "value", "g"));
        // Once shown, the hidden button draws its red background at the same point.
        run("ui.hidden.visible = true;");
        assertEquals(0xFF0000, ClientFixture.pixel(40, 112));
    }

    /** Softkeys bound to FIRE and to a digit take the key first; executefocused clicks the focus. */
    @Test
    public void g_softkeyKeysAndExecuteFocused() throws Exception {
        open("soft");
        // The softkey bound to fire takes SELECT before the focused button's onclick.
        ClientFixture.press("SELECT");
        assertEquals("fire", ClientFixture.waitFor("status", "text", "fire"));
        ClientFixture.press("5");
        assertEquals("five", ClientFixture.waitFor("status", "text", "five"));
        ClientFixture.navigate("executefocused");
        assertEquals("button", ClientFixture.waitFor("status", "text", "button"));
    }

    /** Onredraw runs once the page is drawn, onresize when the canvas changes its size. */
    @Test
    public void h_pageRedrawAndResize() throws Exception {
        assertEquals("drawn", ClientFixture.waitFor("drawn", "text", "drawn"));
        PageCanvas.getInstance().setFullScreenMode(true);
        // The page's h follows the canvas: 220 in full screen and 176 otherwise.
        assertEquals("Size 220", ClientFixture.waitFor("status", "text", "Size 220"));
        PageCanvas.getInstance().setFullScreenMode(false);
        assertEquals("Size 176", ClientFixture.waitFor("status", "text", "Size 176"));
    }

    /** A script sets an input's value while a multi-tap character is pending: the tap ends with it. */
    @Test
    public void i_inputValueSetWhileTapPending() throws Exception {
        ClientFixture.writeFile("CA/pins.skml", "<page name='pins'><input name='pin' w='120' h='16' type='password'"
                + " focused='true' onchange=\"if (ui.pin.value == 'g') ui.pin.value = 'ok';\"/></page>");
        open("pins");
        ClientFixture.press("4");
        // onchange replaces the pending g with ok. Backspace then leaves o, so the cursor is at
        // the end of ok and no g comes back.
        assertEquals("ok", ClientFixture.waitFor("pin", "value", "ok"));
        assertEquals("o", run("ui.pin.backspace(); ui.pin.value"));
    }

    /** A softkey renamed on the page stays a command of the canvas. */
    @Test
    public void j_softkeyRenamed() throws Exception {
        ClientFixture.writeFile("CA/soft2.skml", "<page name='soft2'><label name='status' w='176' h='12'/>"
                + "<softkey name='Back' keycode='back' onclick=\"ui.status.text = 'back';\"/>"
                + "<softkey name='Go' keycode='ok' onclick=\"ui.status.text = 'go';\"/></page>");
        open("soft2");
        // Only the name changes; SOFT2 still reaches Go's onclick.
        run("ui.Go.name = 'Again';");
        ClientFixture.press("SOFT2");
        assertEquals("go", ClientFixture.waitFor("status", "text", "go"));
    }

    /** Unset navigation and focus scripts read empty, as onclick does; an anchored element gives its own x, y. */
    @Test
    public void k_attributeReads() throws Exception {
        open("common");
        assertEquals("[] [] [] []", run("'[' + ui.f1.downnavigation + '] [' + ui.f2.leftnavigation + '] ['"
                + " + ui.f1.onfocus + '] [' + ui.f1.onblur + ']'"));
        // These give the attributes as written, with 0 where none is set, not the anchored 10,17
        // and 80,50.
        assertEquals("0,2 0,0", run("ui.below.specifiedx + ',' + ui.below.specifiedy + ' '"
                + " + ui.corner.specifiedx + ',' + ui.corner.specifiedy"));
    }

    /** Removing or clearing the focused element of a container takes the focus off it. */
    @Test
    public void l_focusedChildRemoved() throws Exception {
        ClientFixture.writeFile("CA/remove.skml", "<page name='remove'><label name='status' w='176' h='12'/>"
                + "<container name='box' y='20' w='176' h='60'><button name='b1' w='100' h='14' text='1' focused='true'"
                + " onclick=\"ui.status.text = ui.status.text + '1';\"/><button name='b2' y='20' w='100' h='14' text='2'"
                + " onclick=\"ui.status.text = ui.status.text + '2';\"/></container></page>");
        open("remove");
        // Removing the focused b1 hands the focus to box. The first SELECT then clicks nothing; a
        // click on b1 would have left 12, not 2.
        run("ui.box.remove('b1');");
        assertEquals("box", ClientFixture.focused());
        ClientFixture.press("SELECT");
        ClientFixture.press("DOWN");
        ClientFixture.press("SELECT");
        assertEquals("2", ClientFixture.waitFor("status", "text", "2"));
        run("ui.box.clear();");
        assertEquals("box", ClientFixture.focused());
    }

    /** A container with scroll smoothing 0 scrolls to its target at once. */
    @Test
    public void m_scrollSmoothZero() throws Exception {
        open("dom");
        run("ui.steps.scrollsmooth = 0; ui.steps.yscrollpos = 10;");
        assertEquals("10", ClientFixture.waitFor("steps", "yscrollpos", "10"));
    }
}
