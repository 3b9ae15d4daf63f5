/*
 * Plays the game end to end in a headless MicroEmulator by calling the canvas's keyPressed
 * directly and watching its fields, the way a player at the keypad would. Before each test the
 * MIDlet starts from the JAD on a keypad device, and the test waits until the canvas is shown.
 * After each test the MIDlet is destroyed. Rounds run on the canvas's own threads, so results are
 * polled with waitFor rather than read at once. Private fields and methods are reached through
 * reflection, and saved settings are checked by opening the "CallGirl" record store the game
 * writes.
 */
package be.welmebex.callgirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts CGMIDlet headless in MicroEmulator with the project's JAD, then plays CallCanvas with
 * its keys as a player would.
 */
public class CallGirlTest {
    /**
     * Negative codes for the direction, select, back, clear and send keys as passed to keyPressed;
     * digit keys use Canvas.KEY_NUM0 to KEY_NUM9 instead.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7, CLEAR = -8, SEND = -10;

    /**
     * Both are set again after a restart in settingsComeBackAfterTheMidletStartsAgain, so every
     * helper reads the canvas that is currently running.
     */
    private CGMIDlet midlet;
    private CallCanvas canvas;

    @Before
    public void start() throws Exception {
        // The MIDlet is loaded with the system class loader, so CGMIDlet.instance and
        // CallCanvas.getInstance read just below refer to the running game.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "CallGirl.jad",
                "--device", "keypad/device.xml", CGMIDlet.class.getName()});
        midlet = CGMIDlet.instance;
        canvas = CallCanvas.getInstance();
        // Keys pressed before the canvas is shown would reach a screen the display has not yet
        // switched to.
        waitFor("the canvas shown", () -> canvas.isShown(), 5000);
    }

    @After
    public void stop() throws Exception {
        // Each test thus starts from a fresh launch in start.
        midlet.destroyApp(true);
    }

    // ---- one test a job ----

    @Test
    public void startShowsTheLogoThenTheMenu() throws Exception {
        // The clock starts once the canvas is shown: the logo (state 7) must stay up for more than
        // 2.5 s, and the menu (state 1) must come within 6 s of waiting.
        long shown = System.currentTimeMillis();
        assertEquals(7, canvas.state);
        waitFor("the menu", () -> canvas.state == 1, 6000);
        assertTrue(System.currentTimeMillis() - shown > 2500);
    }

    @Test
    public void menuMovesTheSelectionAndChangesValuesWithWrapAround() throws Exception {
        toMenu();
        // UP from entry 0 wraps to 7, so the menu has eight entries; KEY_NUM2 and UP move up, and
        // KEY_NUM8 and DOWN move down.
        press(UP);
        assertEquals(7, get("menuIndex"));
        press(Canvas.KEY_NUM8);
        assertEquals(0, get("menuIndex"));
        press(DOWN, Canvas.KEY_NUM8, Canvas.KEY_NUM2);
        assertEquals(1, get("menuIndex"));

        // On entry 1, LEFT and KEY_NUM4 lower the level and RIGHT and KEY_NUM6 raise it. The
        // stored value wraps between 35 and 6, and RIGHT, 4, 6 nets one step up, to 7.
        press(LEFT);
        assertEquals("level 1 wraps to 30", 35, get("memoryLevel"));
        press(Canvas.KEY_NUM6);
        assertEquals("level 30 wraps to 1", 6, get("memoryLevel"));
        press(RIGHT, Canvas.KEY_NUM4, Canvas.KEY_NUM6);
        assertEquals(7, get("memoryLevel"));

        // Entry 2 is the mode: RIGHT picks speed and KEY_NUM4 picks memory again. Entry 1 then
        // edits the level of the chosen mode only.
        press(DOWN, RIGHT);
        assertFalse(canvas.memoryMode);
        press(UP, RIGHT);
        assertEquals("the speed level is its own", 7, get("speedLevel"));
        assertEquals(7, get("memoryLevel"));
        press(DOWN, Canvas.KEY_NUM4);
        assertTrue(canvas.memoryMode);

        // Entry 3 is the difficulty, stored 0 to 2: KEY_NUM4 from 0 gives 2 and RIGHT from 2 gives
        // 0. Entry 4 is sound: RIGHT turns it off and LEFT turns it on.
        press(DOWN, Canvas.KEY_NUM4);
        assertEquals("difficulty 1 wraps to 3", 2, get("memoryDifficulty"));
        press(RIGHT);
        assertEquals("difficulty 3 wraps to 1", 0, get("memoryDifficulty"));

        press(DOWN, RIGHT);
        assertEquals(false, get("soundOn"));
        press(LEFT);
        assertEquals(true, get("soundOn"));
    }

    @Test
    public void memoryRoundTakesTheRightNumberAndRefusesAWrongOne() throws Exception {
        toMenu();
        // Sets memoryLevel to the stored 35 and memoryDifficulty to 2, climbs back to entry 0, and
        // SELECT starts a round (state 0).
        press(DOWN, LEFT, DOWN, DOWN, LEFT, UP, UP, UP, SELECT); // level 30, difficulty 3: no wait per digit
        assertEquals(0, canvas.state);
        press(Canvas.KEY_NUM1);
        assertEquals("keys are ignored while the number is shown", "", canvas.enteredNumber);
        waitFor("the number shown", () -> !canvas.dialing, 10000);
        // Showing ends with digitIndex at the last digit, here 35.
        assertEquals(35, canvas.digitIndex);
        // One wrong digit and SEND give the wrong-number screen (state 3); any key there starts a
        // new round, whose target is read straight away.
        type("1");
        press(SEND);
        waitFor("the wrong number screen", () -> canvas.state == 3, 10000);

        press(Canvas.KEY_NUM0);
        String number = canvas.targetNumber;
        waitFor("the number shown", () -> canvas.countdown >= 3 && !canvas.dialing, 10000);
        // One extra digit followed by CLEAR drops just the last digit, leaving exactly the target.
        type(number + "0");
        press(CLEAR);
        assertEquals(number, canvas.enteredNumber);
        // Copied so the check below compares against the girls recorded before this win.
        int[] recent = ((int[]) get("recentGirls")).clone();
        press(SEND);
        // State 2 is the picture, and it counts as settled once stateChanged is false; the girl
        // picked must be none of the recent ones.
        waitFor("the picture", () -> canvas.state == 2 && !canvas.stateChanged, 10000);
        assertNotNull(canvas.picture);
        for (int i = 0; i < recent.length; i++) {
            assertTrue(canvas.girlIndex != recent[i]);
        }
        RecordStore store = RecordStore.openRecordStore("CallGirl", false);
        // Record 2 stores the level for the next round, one above the level just won, and record 6
        // stores the girl shown.
        assertEquals("the next level is saved", 36, store.getRecord(2)[0]);
        assertEquals(canvas.girlIndex, store.getRecord(6)[0]);
        store.closeRecordStore();

        // A key on the picture starts the next round at once, one digit longer.
        press(Canvas.KEY_NUM0);
        assertEquals(0, canvas.state);
        assertEquals(36, canvas.targetNumber.length());
    }

    @Test
    public void speedRoundTakesDigitsKeyedInTimeAndEndsWhenTooSlow() throws Exception {
        toMenu();
        // DOWN DOWN RIGHT switches to speed mode, UP returns to the level, and the eleven RIGHT
        // presses raise speedLevel by eleven.
        press(DOWN, DOWN, RIGHT, UP);
        for (int i = 0; i < 11; i++) {
            press(RIGHT);
        }
        press(DOWN, DOWN, LEFT, UP, UP, UP, SELECT); // level 12, difficulty 3: 300 ms a digit
        assertFalse(canvas.memoryMode);
        String number = canvas.targetNumber;
        for (int i = 0; i < number.length(); i++) {
            final int digit = i;
            // state != 0 also ends the wait, so a lost round fails on the assertion below rather
            // than on a timeout.
            waitFor("digit " + i + " shown", () -> canvas.digitIndex == digit || canvas.state != 0, 10000);
            assertEquals(0, canvas.state);
            // The digit character becomes its key code, e.g. '7' gives KEY_NUM0 + 7, that is
            // KEY_NUM7.
            press(Canvas.KEY_NUM0 + number.charAt(i) - '0');
            // Keying the first digit twice while it is shown still records only one digit.
            if (i == 0) {
                press(Canvas.KEY_NUM0 + number.charAt(i) - '0');
                assertEquals("one digit for each shown digit", 1, canvas.enteredNumber.length());
            }
        }
        press(SEND);
        waitFor("the picture", () -> canvas.state == 2 && !canvas.stateChanged, 10000);

        // The next round, left without keys, times out to the too-slow screen (state 4).
        press(Canvas.KEY_NUM0);
        waitFor("the too slow screen", () -> canvas.state == 4, 10000);
    }

    @Test
    public void backLeavesTheRoundAndAKeyStartsTheNextRound() throws Exception {
        toMenu();
        // Speed mode at the stored speed level; no key is pressed, so the round ends too slow.
        press(DOWN, DOWN, RIGHT, UP, UP, SELECT); // speed mode, level 1: 1700 ms a digit
        waitFor("the too slow screen", () -> canvas.state == 4, 10000);
        String number = canvas.targetNumber;

        // Any key on the too-slow screen starts a fresh round at once, with countdown reset to 0
        // and a new number.
        press(Canvas.KEY_NUM5);
        assertEquals(0, canvas.state);
        assertEquals(0, canvas.countdown);
        assertFalse(number.equals(canvas.targetNumber));
        waitFor("the number shown", () -> canvas.countdown >= 3 && canvas.digitIndex >= 0, 10000);

        // BACK returns to the menu mid-round, and two seconds later the round has neither come
        // back nor ended as too slow.
        press(BACK);
        assertEquals(1, canvas.state);
        Thread.sleep(2000);
        assertEquals("a paused round is not too slow", 1, canvas.state);
        assertFalse(canvas.gameActive);
    }

    @Test
    public void helpAndCreditsScrollWithinTheirRange() throws Exception {
        toMenu();
        // UP UP from entry 0 wraps to entry 6, the help (state 5); helpMaxScroll is read only
        // after helpScroll reads 0.
        press(UP, UP, SELECT);
        assertEquals(5, canvas.state);
        waitFor("the help measured", () -> ((Integer) get("helpScroll")) == 0, 5000);
        int max = (Integer) get("helpMaxScroll");
        assertTrue(max > 0);
        // max + 1 DOWN presses leave helpScroll at max, so scrolling stops at the bottom. KEY_NUM2
        // and UP each go back one line, and scrolling stops at 0 at the top.
        for (int i = 0; i <= max; i++) {
            press(DOWN);
        }
        assertEquals(max, get("helpScroll"));
        press(Canvas.KEY_NUM2, UP);
        assertEquals(max - 2, get("helpScroll"));
        for (int i = 0; i < max; i++) {
            press(Canvas.KEY_NUM2);
        }
        assertEquals(0, get("helpScroll"));
        press(BACK);
        assertEquals(1, canvas.state);

        // Entry 5 is the credits (state 6), which scroll through the same helpScroll field.
        press(UP, SELECT);
        assertEquals(6, canvas.state);
        waitFor("the credits measured", () -> ((Integer) get("helpScroll")) == 0, 5000);
        press(Canvas.KEY_NUM8);
        assertEquals(1, get("helpScroll"));
        press(BACK);
        assertEquals(1, canvas.state);
    }

    @Test
    public void settingsComeBackAfterTheMidletStartsAgain() throws Exception {
        toMenu();
        // Sets memoryLevel 8 and memoryDifficulty 1, then switches to speed mode with speedLevel
        // wrapped to 35 and speedDifficulty 2. Four DOWNs reach entry 7, whose SELECT exits.
        press(DOWN, RIGHT, RIGHT, DOWN, DOWN, RIGHT, UP, RIGHT, UP, LEFT, DOWN, DOWN, LEFT);
        int[] girls = (int[]) get("recentGirls");
        press(DOWN, DOWN, DOWN, DOWN, SELECT);

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // After the restart, every value must come back from the record store as set, and the
        // first girl shown is recentGirls[0].
        midlet = CGMIDlet.instance;
        canvas = CallCanvas.getInstance();
        assertFalse(canvas.memoryMode);
        assertEquals(8, get("memoryLevel"));
        assertEquals(35, get("speedLevel"));
        assertEquals(1, get("memoryDifficulty"));
        assertEquals(2, get("speedDifficulty"));
        int[] loaded = (int[]) get("recentGirls");
        for (int i = 0; i < girls.length; i++) {
            assertEquals(girls[i], loaded[i]);
        }
        assertEquals(girls[0], canvas.girlIndex);
    }

    @Test
    public void exitSavesTheSettingsAndStopsTheCanvas() throws Exception {
        toMenu();
        // Taken before exit because exiting clears the canvas's static instance field, checked
        // just below.
        Thread[] threads = {(Thread) get("timerThread"), (Thread) get("flashThread")};
        press(UP, SELECT);
        Field instance = CallCanvas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNull(instance.get(null));
        for (int i = 0; i < threads.length; i++) {
            // Each thread gets up to 2 s to end.
            threads[i].join(2000);
            assertFalse(threads[i].isAlive());
        }
        RecordStore store = RecordStore.openRecordStore("CallGirl", false);
        // Exit writes eight records; record 2 holds the memory level, still 6 since this test
        // never changes it.
        assertEquals(8, store.getNumRecords());
        assertEquals(6, store.getRecord(2)[0]);
        store.closeRecordStore();
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void numberIsAsLongAsTheLevelStartsOddAndRepeatsNoDigit() throws Exception {
        toMenu();
        set("memoryLevel", 35);
        set("speedLevel", 9);
        // Rounds alternate between modes. Each target must be as long as that mode's level, begin
        // with an odd digit, and never repeat the digit just before.
        for (int i = 0; i < 200; i++) {
            canvas.memoryMode = i % 2 == 0;
            resetRound();
            String number = canvas.targetNumber;
            assertEquals(canvas.memoryMode ? 35 : 9, number.length());
            assertEquals(1, (number.charAt(0) - '0') % 2);
            for (int d = 1; d < number.length(); d++) {
                assertTrue(number, number.charAt(d) != number.charAt(d - 1));
            }
        }
    }

    @Test
    public void timePerDigitFallsWithLengthAndDifficultyDownToZero() throws Exception {
        toMenu();
        set("memoryLevel", 6);
        set("speedLevel", 19);
        // In these cases the delay is 2000 minus the length times 50 at difficulty 0 or 75 at
        // difficulty 1, e.g. speed level 19 at difficulty 1 gives 2000 - 1425 = 575.
        int[][] cases = { // memory mode (1) or speed, difficulty, delay
            {1, 0, 2000 - 6 * 50}, {1, 1, 2000 - 6 * 75}, {0, 1, 2000 - 19 * 75}, {0, 2, 100}};
        for (int i = 0; i < cases.length; i++) {
            canvas.memoryMode = cases[i][0] == 1;
            set(canvas.memoryMode ? "memoryDifficulty" : "speedDifficulty", cases[i][1]);
            resetRound();
            assertEquals(cases[i][2], canvas.delay);
        }
        set("speedLevel", 21);
        resetRound();
        // speedLevel 21 with speedDifficulty still 2 reads 0.
        assertEquals("never below 0", 0, canvas.delay);
    }

    @Test
    public void memoryModeHidesAllButTheRecentDigitsByDifficulty() throws Exception {
        toMenu();
        // Of the 13-digit string at digitIndex 12, the last ten digits are drawn. Difficulty 1
        // hides all but the last four of them and difficulty 2 all but the last one.
        String[] shown = {"4567890123", "******0123", "*********3"};
        Method draw = CallCanvas.class.getDeclaredMethod("drawDigits", Graphics.class, String.class, int.class, int.class);
        draw.setAccessible(true);
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            set("memoryDifficulty", difficulty);
            resetRound();
            canvas.digitIndex = 12;
            // gameActive is true only for the duration of the drawing call.
            canvas.gameActive = true;
            Recorder g = new Recorder();
            // Recorder keeps only the text, so the joined strings are compared; positions and
            // colours are ignored.
            draw.invoke(canvas, g, "1234567890123", 26, 18);
            canvas.gameActive = false;
            assertEquals(shown[difficulty], g.text.toString());
        }
    }

    @Test
    public void keyTrailKeepsTheRecentKeysNewestFirst() throws Exception {
        toMenu();
        // Puts the canvas straight into number entry without going through a round's showing
        // phase.
        canvas.state = 0;
        canvas.dialing = false;
        type("123");
        assertEquals(3, canvas.keyCount);
        assertEquals(Canvas.KEY_NUM3, canvas.keyCodes[0]);
        assertEquals(Canvas.KEY_NUM2, canvas.keyCodes[1]);
        assertEquals(Canvas.KEY_NUM1, canvas.keyCodes[2]);

        // After 12 keys only ten slots remain: slot 0 holds the last key, 2, and slot 9 the third,
        // 3.
        type("456789012");
        assertEquals("the oldest keys drop out of the ten slots", 10, canvas.keyCount);
        assertEquals(Canvas.KEY_NUM2, canvas.keyCodes[0]);
        assertEquals(Canvas.KEY_NUM3, canvas.keyCodes[9]);
    }

    @Test
    public void screenManagerKeyTrailHoldsTenKeys() throws Exception {
        // Twelve keys cycling through KEY_NUM1 to KEY_NUM9 must leave echoCount at ten; dispose
        // runs even when the assertion fails.
        ScreenManager manager = ScreenManager.getInstance();
        try {
            manager.screenState = 0;
            manager.numberShown = false;
            for (int i = 0; i < 12; i++) {
                manager.keyPressed(Canvas.KEY_NUM1 + i % 9);
            }
            assertEquals(10, manager.echoCount);
        } finally {
            manager.dispose();
        }
    }

    // ---- helpers ----

    /** a Graphics on an image that records the strings drawn */
    private static class Recorder extends Graphics {
        /**
         * A real image Graphics that carries the colour and font calls made by the drawing code.
         */
        final Graphics image = Image.createImage(128, 128).getGraphics();
        final StringBuffer text = new StringBuffer();

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s);
        }

        public void setColor(int color) {
            image.setColor(color);
        }

        public int getColor() {
            return image.getColor();
        }

        public void setFont(Font font) {
            image.setFont(font);
        }

        public Font getFont() {
            return image.getFont();
        }
    }

    private void toMenu() throws Exception {
        waitFor("the logo", () -> canvas.state == 7, 5000);
        // KEY_NUM0 on the logo jumps to the menu at once instead of waiting out the logo.
        press(Canvas.KEY_NUM0);
        assertEquals(1, canvas.state);
    }

    private void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Called on the test thread in order, so each key has been handled before the next
            // line runs.
            canvas.keyPressed(keys[i]);
        }
    }

    /** keys in digits as a quick player would, 50 ms apart */
    private void type(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
            Thread.sleep(50);
        }
    }

    private void resetRound() throws Exception {
        Method reset = CallCanvas.class.getDeclaredMethod("resetRound");
        reset.setAccessible(true);
        reset.invoke(canvas);
    }

    /**
     * Primitive fields come back boxed, so assertEquals compares them with boxed literals such as
     * 7 or false.
     */
    private Object get(String name) throws Exception {
        Field field = CallCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    private void set(String name, int value) throws Exception {
        Field field = CallCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // setInt works only on int fields.
        field.setInt(canvas, value);
    }

    /**
     * The check runs before the clock is compared, so a condition that already holds returns at
     * once; otherwise it polls every 2 ms until fail ends the wait.
     */
    private static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    /**
     * Declares Exception so lambdas can call the reflective get.
     */
    private interface Check {
        boolean holds() throws Exception;
    }
}
