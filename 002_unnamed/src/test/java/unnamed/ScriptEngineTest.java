package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The script language on its own, without the emulator. */
public class ScriptEngineTest {

    /**
     * Gives the value of the last statement as text. The engine is one shared instance, so globals
     * stay between calls and between tests.
     */
    private static String run(String source) {
        return ScriptEngine.getInstance().run(ScriptEngine.parse(source)).toString();
    }

    /**
     * Gives the message of the exception from parsing or running. The test fails when there is
     * none, and the return after fail only satisfies the compiler.
     */
    private static String error(String source) {
        try {
            ScriptEngine.getInstance().run(ScriptEngine.parse(source));
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("no error: " + source);
        return null;
    }

    @Test
    public void arithmeticFollowsPrecedence() {
        assertEquals("7", run("1 + 2 * 3"));
        assertEquals("9", run("(1 + 2) * 3"));
        assertEquals("3", run("10 - 4 - 3"));
        // 7 % 3 = 1, plus 2 is 3, shifted left by 1 is 6, so << binds looser than +.
        assertEquals("6", run("7 % 3 + 2 << 1"));
        assertEquals("true", run("1 < 2 && 3 > 2 || false"));
        // ~5 is -6, and -6 + 1 + 2 = -3.
        assertEquals("-3", run("~5 + (true ? 1 : 2) + (false ? 1 : 2)"));
        assertEquals("16", run("var x = 5; x += 3; x *= 2; x"));
        // n-- gives 5 and leaves 4, then --n gives 3, so 5 + 3 = 8.
        assertEquals("8", run("var n = 5; n-- + --n"));
        assertEquals("true", run("'5' == 5 && 5 != 4 && !(1 === 2)"));
    }

    @Test
    public void stringsConcatenateAndHaveTheirBuiltIns() {
        // Concatenation runs left to right: 'a' + 1 is "a1", then + 2 is "a12". Only the
        // parentheses add 1 + 2.
        assertEquals("a12|3a", run("'a' + 1 + 2 + '|' + (1 + 2) + 'a'"));
        assertEquals("HELLO WORLD|4|World|e|11",
                run("var s = 'Hello World'; s.toUpperCase() + '|' + s.indexOf('o') + '|' + s.substr(6)"
                        + " + '|' + s.charAt(1) + '|' + s.length()"));
        // On an array, length is a property; on a string it is the method length().
        assertEquals("3c", run("var p = 'a,b,c'.split(','); p.length + p[2]"));
        assertEquals("tab\there \"q\"", run("\"tab\\there \\\"q\\\"\""));
    }

    @Test
    public void arraysHoldNumbersAndKeys() {
        // Assigning index 3 of a three-element array makes the length 4.
        assertEquals("4:two", run("var a = [1, 'two', 3]; a[3] = 4; a.length + ':' + a[1]"));
        // A string key does not count in length, so this is 'v' + 1.
        assertEquals("v1", run("var q = new Array(); q[0] = 1; q['k'] = 'v'; q['k'] + q.length"));
        // 'banana' also holds an a but is not kept: 2 of 3.
        assertEquals("2", run("['apple', 'avocado', 'banana'].filter('a').length"));
    }

    @Test
    public void substrAndSplitStopAtTheEndOfTheString() {
        // From index 3, four characters would run past "Hello", so only "lo" is left.
        assertEquals("lo", run("'Hello'.substr(3, 4)"));
        assertEquals("3:a-b-c", run("var p = 'abc'.split(''); p.length + ':' + p[0] + '-' + p[1] + '-' + p[2]"));
    }

    @Test
    public void filterPassesOverUnsetElements() {
        // a[1] is never set, and 'banana' is not kept, so only 'apple' counts.
        assertEquals("1", run("var a = new Array(); a[0] = 'apple'; a[2] = 'banana'; a.filter('a').length"));
    }

    @Test
    public void encodeUrlKeepsCharactersAbove255() {
        assertEquals("true", run("var s = 'x\\u043ay\\u20ac'; decodeurl(encodeurl(s)) == s"));
    }

    @Test
    public void matchPatternTakesALaterOccurrenceAfterAStar() {
        // The first '.txt' after "notes" is not at the end, so the star has to cover it as well.
        assertEquals("0", run("matchpattern('notes.txt.txt', 'notes*.txt')"));
    }

    @Test
    public void loopsFunctionsAndScope() {
        assertEquals("01234", run("var i = 0; var s = ''; while (i < 5) { s = s + i; i++; } s"));
        // The sum is 0+1+2+4+5 = 12, with 3 skipped and the loop left at 6. A newline also ends "t
        // += i".
        assertEquals("12", run("var t = 0;\nfor (var i = 0; i < 10; i++) {\n if (i == 3) continue;\n"
                + " if (i == 6) break;\n t += i\n}\nt"));
        assertEquals("3628800", run("function fact(n) { if (n <= 1) return 1; return n * fact(n - 1); } fact(10)"));
        // a var inside a function is its own; an assignment without var reaches the globals
        assertEquals("10", run("var g = 1; function f() { var g = 2; h = 7; return g; } f() + g + h"));
        // Defines a global function that Java then calls by name with its own arguments.
        ScriptEngine.getInstance().evaluate("function keys(code) { pressed = code; }");
        assertTrue(ScriptEngine.getInstance().hasFunction("keys"));
        ScriptEngine.getInstance().callWithArgs("keys", new ScriptValue[] {new ScriptValue(35)});
        assertEquals("35", run("pressed"));
    }

    @Test
    public void errorsCarryTheirLine() {
        assertEquals("line 2: ')' expected before ';'", error("var a = 1;\nvar b = (a;"));
        assertEquals("line 5: 'nope' is not defined", error("var a = 1;\n\nfunction h() {\n  var x = 0;\n  return nope;\n}\nh();"));
        assertEquals("line 1: Wrong number of parameters for call to function 'k'", error("function k(a, b) { return a } k(1)"));
        assertEquals("line 3: Unknown function 'foo'", error("\n\nfoo(1)"));
    }

    @Test
    public void cancelAllStopsRunningScripts() throws Exception {
        // spins is a global that both the looping thread and run() here see.
        run("var spins = 0;");
        Thread t = new Thread() {
            public void run() {
                ScriptEngine.getInstance().execute(ScriptEngine.parse("while (true) { spins++; }"), null);
            }
        };
        t.start();
        // Waits up to 1 s for the loop to start, so cancelAll meets a running script.
        for (int i = 0; i < 100 && "0".equals(run("spins")); i++) {
            Thread.sleep(10);
        }
        ScriptEngine.getInstance().cancelAll();
        // Waits at most 2 s. A thread still alive after that fails the test.
        t.join(2000);
        assertFalse(t.isAlive());
    }
}
