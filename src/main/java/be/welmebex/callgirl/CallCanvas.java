/*
 * Runs a number-dialing game on a full-screen canvas through a byte state machine that three
 * threads share: keyPressed changes the state and the input fields, TimerThread runs the
 * countdown, shows the digits, checks timeouts and plays out the call, and paint draws whatever
 * the current state and flags describe. A round starts in resetRound, which builds a random number
 * with one digit per level and a delay per digit. A right call leads to the picture screen, where
 * chooseGirl raises the level and stores the settings. FlashThread loads that picture and holds
 * the backlight on, while playSound reuses one Sound for every tone clip. The settings and the
 * three most recent girls persist as eight one-byte records in a RecordStore.
 */
package be.welmebex.callgirl;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main canvas of the game.
 * This class has most of the code for drawing the elements on the screen,
 * like the phone, the digits and the call girl.
 */
public final class CallCanvas extends FullCanvas {
    /**
     * Single shared canvas, created lazily by getInstance and cleared by shutdown, so a later
     * getInstance builds a new canvas with new helper threads.
     */
    private static CallCanvas instance = null;
    /** number of recent digits left visible per difficulty, and the delay step per difficulty */
    private static final int[] digitCounts = { 9, 3, 0 }, delays = { 50, 75, 100 };
    /**
     * Eleven names, indexed by girlIndex 0..10. The same index picks the picture path in the call
     * sequence and is stored in the recent-girl records, so the order must stay fixed. resetRound
     * also takes its random values modulo this length.
     */
    private static final String[] girlNames = {
        "Helen",
        "Latisha",
        "Laura",
        "Linda",
        "Phoebe",
        "Rebecca",
        "Sarah",
        "Susan",
        "Amanda",
        "Caroline",
        "Kylie"
    };
    /** tone sequences for the sounds */
    public static final byte[][] soundClips = {
        {2,74,58,64,4,0,7,24,-125,81,0},
        {2,74,58,64,4,0,7,24,-126,49,0},
        {2,74,58,64,4,0,7,24,-126,81,0},
        {2,74,58,64,4,0,7,24,-126,113,0},
        {2,74,58,64,4,0,7,24,-126,-111,0},
        {2,74,58,64,4,0,7,24,-126,-79,0},
        {2,74,58,64,4,0,7,24,-126,-47,0},
        {2,74,58,64,4,0,7,24,-126,-15,0},
        {2,74,58,64,4,0,7,24,-125,17,0},
        {2,74,58,64,4,0,7,24,-125,49,0},
        {2,74,58,64,4,0,7,24,-126,-47,2,74,58,64,4,0,7,24,-125,81,2,74,58,64,4,0,7,24,-125,49,2,74,58,64,4,0,7,24,-126,-15,2,74,58,64,4,0,7,24,-126,113,2,74,58,64,4,0,7,24,-126,-79,2,74,58,64,4,0,7,24,-126,81,2,74,58,64,4,0,7,24,-125,49,2,74,58,64,4,0,7,24,-126,-15,0},
        {2,74,58,64,4,0,7,24,-125,12,0},
        {2,74,58,64,4,0,15,24,-125,104,73,68,40,-94,0,0},
        {2,74,58,64,4,0,21,24,69,-124,32,-125,-116,73,54,16,-127,38,20,96,0},
        {2,74,58,64,4,0,33,24,-126,72,46,-125,-120,73,52,16,66,14,68,-68,75,68,-124,8,80,-118,9,68,0}
    };
    /** sounds loaded so far */
    public static byte[][] loadedSounds;
    /** the sound that plays the clips */
    private Sound sound;
    /** phone number difficulty level parameters */
    public boolean memoryMode = true;
    /**
     * Levels run from 6 to 35 through the menu and equal the number of digits to dial. The menu
     * shows the level minus 5, so 6 reads as "level 1".
     */
    private int memoryLevel = 6, speedLevel = 6;
    /**
     * Difficulties run 0..2 and are shown plus one. Each one indexes digitCounts and delays in
     * resetRound.
     */
    private int memoryDifficulty = 0, speedDifficulty = 0;
    /** current screen (0 game, 1 menu, 2 picture, 3 wrong number, 4 too slow, 5 help, 6 credits, 7 logo) and selected menu item */
    public byte state = 1;
    /**
     * Menu rows 0..7 are start, level, mode, difficulty, sound, credits, help and exit, in the
     * order paint draws them.
     */
    private int menuIndex = 0;
    /** in-game background image */
    private Image backgroundImage;
    /** short-lived digit highlight trail */
    public boolean keyTrailActive;
    /** set while repainting a changed menu value */
    private boolean valueFlash;
    /** keypad offset of the key pressed by the player */
    private int keypadX, keypadY;
    /** dial state */
    public int digitIndex, countdown;
    /** keypad offset of the digit being shown */
    private int keyXOffset, keyYOffset;
    /** time state */
    public long lastTime;
    /** recently pressed keys and when their highlight expires */
    public long[] keyExpiry;
    /**
     * Parallel to keyExpiry. Slot 0 holds the newest press, and keyCount counts the filled slots
     * from 0.
     */
    public int[] keyCodes;
    public int keyCount;
    /** help text scroll state */
    private int helpScroll, helpMaxScroll;
    /** set while repainting after moving the menu selection */
    private boolean selectFlash;
    /** number of most recent digits shown in memory mode */
    private int visibleWindow;
    /** thread driving the game timing */
    private TimerThread timerThread;
    /** set when the call key is pressed; the timer thread then runs the call */
    public boolean callPending;
    /** flag if the game is running */
    public boolean gameActive;
    /** set until the intro sound has been played */
    public boolean introPending;
    /** pixels of the phone image */
    private short[] phonePixels = null;
    /** selects the second phone frame while the phone rings */
    public boolean keyLit;
    /** the last three girls called */
    private int[] recentGirls = new int[3];
    /**
     * Index into girlNames of the girl to call, set by loadSettings and chooseGirl.
     */
    public int girlIndex;
    /** logo or girl picture shown full screen */
    public Image picture = null;
    /** the number to dial */
    public String targetNumber;
    /** the number entered by the player */
    public String enteredNumber;
    /** set while the number is being shown */
    public boolean dialing;
    /** helper thread loading pictures and keeping the backlight on */
    public FlashThread flashThread;
    /** pixels of the keyboard image */
    private short[] keyboardPixels = null;
    /** state variable indicating if the state of the screen needs updating */
    public boolean needsRedraw;
    /** set when a screen has just been entered */
    public boolean stateChanged;
    /** state variables indicating wether to use sound at all */
    private boolean soundOn = true;
    /** empty string */
    public static String blank = "";

    /**
     * Private constructor
     */
    private CallCanvas() {
        // -1 matches no name index, so before any history exists no girl is excluded when one is
        // picked.
        recentGirls[0] = recentGirls[1] = recentGirls[2] = -1;
        // Slots start empty. startGame's loader thread and playSound fill them from soundClips.
        loadedSounds = new byte[soundClips.length][];
        // Builds targetNumber and enteredNumber before the timer thread starts, because that
        // thread reads both strings.
        resetRound();

        timerThread = new TimerThread();
        if (timerThread != null) timerThread.start();

        // FlashThread starts with no pending picture, so at first it only sleeps and holds the
        // backlight.
        flashThread = new FlashThread();
        if (flashThread != null) flashThread.start();
    }
    /**
     * Helper thread for the countdown, the digit sequence, timeouts, the call sequence
     * and the return from the logo to the menu.
     */
    private class TimerThread extends Thread {
        /**
         * Cleared by stopThread. The loops test it between sleeps, so the thread ends after its
         * current sleep or step.
         */
        private boolean running = true;
        public void run() {
            try {
                while (running) {
                    // The 15 ms sleep paces this loop, including the expiry checks of the key
                    // highlights.
                    sleep(15);
                    //** check if canvas is active **
                    if (!isShown()) {
                        // When the canvas is hidden mid-game, the game pauses and the thread polls
                        // every 300 ms. When the canvas shows again, activate restores gameActive
                        // and puts the menu selection back on row 0.
                        if (gameActive) {
                            pause();
                            //** loop until activated again **
                            while (running && !isShown()) sleep(300);
                            activate();
                            repaint();
                            serviceRepaints();
                        }
                    }

                    if (gameActive) {
                        // State 0 is the call screen. Other states need no timed work while
                        // gameActive holds.
                        if (state == 0) {
                            //** countdown before action (ready, set, go)
                            if (countdown < 3) {
                                // A countdown below 3 means a round has just started. Three 800 ms
                                // steps repaint Ready, Set and GO, so countdown reaches 3 about
                                // 2.4 s later, and resume then marks the screen for a full redraw.
                                countdown = 0;
                                while (countdown < 3) {
                                    repaint();
                                    serviceRepaints();
                                    sleep(800);
                                    countdown++;
                                }
                                CallCanvas.this.resume();
                            } else {
                                // Kept set on every pass of a running round, so paint fills the
                                // background before each frame.
                                needsRedraw = true;
                                //******************
                                //** call sequence
                                //******************
                                if (callPending) {
                                    //** check if the entered number matches **
                                    boolean rightNumber = targetNumber.compareTo(enteredNumber) == 0;
                                    // A right number asks FlashThread to load the picture during
                                    // the blinking. The path carries a two-digit number: girlIndex
                                    // 0 gives /p/01 and girlIndex 10 gives /p/11, and FlashThread
                                    // adds the file extension.
                                    if (rightNumber) {
                                        if (flashThread != null) flashThread.setPendingImage("/p/"+(girlIndex < 9? "0":"")+(girlIndex+1));
                                    } else picture = null;
                                    // Clip 10 plays once before the phone starts blinking.
                                    playSound(10, 1);
                                    sleep(400);
                                    //** blink phone 5 times **
                                    for (int i = 0; i < 10; i++) {
                                        // Ten 500 ms steps give five lit and five dark frames over
                                        // five seconds. Clip 11 plays on the lit steps 4, 6 and 8,
                                        // three times in all.
                                        if (i%2 == 0) {
                                            if (i > 3) playSound(11, 1);
                                            keyLit = true;
                                        } else keyLit = false;
                                        repaint();
                                        serviceRepaints();
                                        sleep(500);
                                    }
                                    // The number as dialed decides the next screen after the
                                    // blinking, and a wrong number changes screen only if the game
                                    // was not paused meanwhile.
                                    if (rightNumber) {
                                        // The picture screen's first painted frame plays clip 13
                                        // and calls chooseGirl.
                                        state = 2;
                                        stateChanged = true;
                                    } else if (gameActive) {
                                        //** wrong number
                                        state = 3;
                                        stateChanged = true;
                                    }
                                    // Clearing callPending lets the right soft key and the dial
                                    // sequence work again.
                                    callPending = false;
                                    repaint();
                                    serviceRepaints();
                                } else if (dialing) {
                                    //** show the next digit of the number **
                                    if (digitIndex == -1) digitIndex = 0;
                                    // The digit character minus 48 plus KEY_NUM0 turns '7' into
                                    // KEY_NUM7. highlightKey with set true then stores that key's
                                    // keypad offset, which paint uses to draw the shown key.
                                    if (digitIndex < targetNumber.length()) highlightKey((targetNumber.charAt(digitIndex))-48+KEY_NUM0, true);
                                    repaint();
                                    serviceRepaints();
                                    // In speed mode every pass waits delay ms, the time allowed
                                    // for the shown digit. In memory mode the wait is skipped once
                                    // the index has reached the end of the number.
                                    if (!memoryMode || (digitIndex < targetNumber.length())) sleep(delay);
                                    // After the last digit the show ends, and lastTime starts the
                                    // call timeout that is checked further down.
                                    if (digitIndex == targetNumber.length()) {
                                        dialing = false;
                                        //** start the timeout for the call
                                        lastTime = System.currentTimeMillis();
                                    } else {
                                        //*** out of time ***
                                        if (!memoryMode && enteredNumber.length() < digitIndex+1 && gameActive && countdown >= 3) {
                                            // Speed mode only: if fewer than digitIndex+1 digits
                                            // were entered after the wait, the round ends as too
                                            // slow. For example, with digit 2 shown and only "47"
                                            // typed, 2 < 3 leads to state 4.
                                            state = 4;
                                            stateChanged = true;
                                            callPending = false;
                                            repaint();
                                            serviceRepaints();
                                        }
                                        // Moves to the next digit on the following pass. Once the
                                        // index equals the length, the next pass ends the show.
                                        if (digitIndex != -1) digitIndex++;
                                    }
                                } else if (!memoryMode && System.currentTimeMillis() > lastTime+delay && gameActive && countdown >= 3) {
                                    //*** out of time **
                                    state = 4;
                                    // Speed mode only: after the number has been shown, the player
                                    // has delay ms from lastTime to press the call key. Memory
                                    // mode has no such limit.
                                    stateChanged = true;
                                    callPending = false;
                                    repaint();
                                    serviceRepaints();
                                }
                                //********************
                                //** expire the key highlights
                                //********************
                                if (keyTrailActive) {
                                    // Entries are ordered newest first, so their expiry times fall
                                    // toward the end of the arrays. Walking back from keyCount-1
                                    // and decrementing keyCount drops the expired entries from the
                                    // tail.
                                    long time;
                                    for (int i = keyCount-1; i >= 0; i--) {
                                        time = System.currentTimeMillis();
                                        if (time > keyExpiry[i]) {
                                            keyExpiry[i] = 0;
                                            keyCodes[i] = 0;
                                            keyCount--;
                                        }
                                    } if (keyCount == 0) {
                                        // The trail ends once it is empty, so paint stops drawing
                                        // highlights and this block stops repainting.
                                        keyTrailActive = false;
                                    }
                                    repaint();
                                    serviceRepaints();
                                }
                            }
                        }
                    } else {
                        //** game is paused **
                        while (running && !gameActive) {
                            //** switch from the logo to the main menu after 3 secs
                            if (state == 7 && !stateChanged && lastTime+3000 < System.currentTimeMillis()) {
                                // The logo gives way to the menu 3000 ms after its first frame,
                                // whose paint set lastTime and cleared stateChanged. lastTime is
                                // then set to Long.MAX_VALUE so the check cannot fire again.
                                state = 1;
                                stateChanged = false;
                                needsRedraw = true;
                                lastTime = Long.MAX_VALUE;
                                repaint();
                            } sleep(100);
                        }
                    }
                }
            } catch (Throwable jme) {
                // IGNORED
            }
        }
        /** thread stop interface */
        public void stopThread() { running = false; }
    }
    /**
     * Helper thread that loads the girl's picture in the background and keeps the
     * backlight on during the game and on the picture, help and credits screens.
     */
    private class FlashThread extends Thread {
        private boolean running = true;
        /**
         * Resource path without an extension. setPendingImage sets it from the timer thread, and
         * the loop clears it after the load attempt.
         */
        private String pendingImage = null;
        public void run() {
            // Each pass either loads the pending picture or sleeps 500 ms. Then, in states 0, 2, 5
            // and 6, it calls DeviceControl.setLights to hold the backlight on.
            while (running) {
                if (pendingImage != null) {
                    // picture is null while loading and stays null if neither the .jpg nor the
                    // .png file loads, in which case the picture screen shows only black.
                    picture = null;
                    try { picture = Image.createImage(pendingImage+".jpg"); }
                        catch (Throwable error) {
                            try { picture = Image.createImage(pendingImage+".png"); }
                                catch (Throwable e) {}
                        } pendingImage = null;
                } else {
                    // With no picture pending the loop waits 500 ms, which also paces the
                    // backlight calls.
                    try { sleep(500); }
                        catch (Throwable e) {}
                }
                //** keep the backlight on
                if (state == 0 || state == 2 || state == 5 || state == 6) try { DeviceControl.setLights(0, 100); } catch (Throwable error) {}
            }
        }
        /** reference to the image to load in the next thread iteration */
        public void setPendingImage(String image) { pendingImage = image; }
        /** thread stop interface */
        public void stopThread() { running = false; }
    }
    /**
     * Resets the state for a new round and generates a new number to dial
     */
    private void resetRound() {
        // A round starts in the digit show, with no call pending, the phone unlit and no key
        // highlights.
        dialing = true; callPending = false;
        keyLit = false; keyTrailActive = false;
        keypadX = keypadY = keyXOffset = keyYOffset = 0;
        // -1 tells the timer thread that the show has not begun. It becomes 0 on the first pass.
        digitIndex = -1;
        // Long.MAX_VALUE keeps the speed-mode call timeout from firing until the show ends and
        // sets a real time.
        lastTime = Long.MAX_VALUE;
        // The delay per digit is 2000 ms minus the level times the difficulty's step. Memory level
        // 6 at difficulty 0 gives 2000-6*50 = 1700 ms, while level 35 at difficulty 2 gives -1500,
        // which the next line clamps to 0.
        delay = (2000-(memoryMode ? memoryLevel : speedLevel)*delays[memoryMode ? memoryDifficulty : speedDifficulty]);
        delay = (delay > 0 ? delay : 0);
        keyExpiry = new long[10]; keyCodes = new int[10]; keyCount = 0;
        // -1 makes the next help or credits paint count helpMaxScroll before it draws from the
        // top.
        helpScroll = -1;
        helpMaxScroll = 0;
        // 9, 3 or 0 recent digits stay readable in memory mode, for difficulty 0, 1 and 2.
        visibleWindow  = digitCounts[memoryMode ? memoryDifficulty : speedDifficulty];
        byte digit1, digit2;
        targetNumber = "";
        java.util.Random rand = new java.util.Random();
        //** the first digit is always odd
        digit1 = (byte)(((Math.abs(rand.nextInt())%girlNames.length)%10) | 1);
        targetNumber += digit1;
        int level = (memoryMode ? memoryLevel : speedLevel);
        // Adds level-1 more digits, so the number has as many digits as the level, e.g. 6 at level
        // 6.
        while (level > 1) {
            //** no digit repeats the one before it
            do {
                // A digit is drawn again until it differs from the one before, so no two
                // neighbours match and "55" never occurs.
                digit2 = (byte)((Math.abs(rand.nextInt())%girlNames.length)%10);
            } while (digit2 == digit1); digit1 = digit2;
            targetNumber += digit2;
            level--;
        } enteredNumber = "";
    }
    /** singleton access method */
    public static CallCanvas getInstance() {
        // The first call creates the canvas, whose constructor starts both helper threads.
        if (instance == null) {
            instance = new CallCanvas();
        } return instance;
    }
    /** method for signaling the canvas to stop all threads */
    public void shutdown() {
        // Clearing the instance lets getInstance build a fresh canvas. Both threads end at their
        // next loop check.
        instance = null;
        if (timerThread != null) timerThread.stopThread();
        if (flashThread != null) flashThread.stopThread();
    }
    /**
     * Game initialization method: loads the settings and shows the logo
     *
     * @return Returns a reference to itself
     */
    public CallCanvas startGame() {
        // Settings load before the first screen, so the menu values and girlIndex come from
        // storage.
        loadSettings();
        state = 1; stateChanged = false;
        picture = null;
        // The logo screen (state 7) is used only if a logo image loads. Otherwise the game opens
        // on the menu.
        try {
            picture = Image.createImage("/m/logo.jpg");
            state = 7; stateChanged = true;
        } catch (Throwable error) {
            try {
                picture = Image.createImage("/m/logo.png");
                state = 7; stateChanged = true;
            } catch (Throwable e) {}
        }
        needsRedraw = true;
        selectFlash = false;
        valueFlash = false;
        gameActive = false;
        // The menu's first paint plays clip 14 and clears this flag.
        introPending = true;
        // This background loader copies the clip references into loadedSounds 250 ms apart, after
        // a 200 ms start delay. playSound fills any slot it reaches first, so the order of the two
        // does not matter.
        new Thread() {
            public void run() {
                try {
                    try { sleep(200); } catch (InterruptedException e) {}
                    for (byte i = 0; i < soundClips.length; i++) {
                        if (loadedSounds[i] == null) loadedSounds[i] = soundClips[i];
                        sleep(250);
                    }
                } catch (Throwable e) {}
            }
        }.start();
        return this;
    }
    /**
     * Per-frame drawing routine.
     * Depending on the values of the state-machine this method draws the different phases of the application.
     *
     * @param g the Graphics object used to draw buffered graphics
     */
    public void paint(Graphics g) {
        try {
            DirectGraphics di = DirectUtils.getDirectGraphics(g);
            int width, height;
            Font headers;
            //get phone
            if (phonePixels == null) {
                // The phone image is drawn once into a 21x60 off-screen image and read back as
                // ARGB 4444 pixels. It holds two 21x30 frames stacked, and the lower frame is
                // drawn while keyLit holds. If neither file loads, the pixels come from the empty
                // mutable image.
                DirectGraphics test = DirectUtils.getDirectGraphics(Image.createImage(21, 60).getGraphics());
                try {
                    test.drawImage(Image.createImage("/m/phone.jpg"), 0, 0, Graphics.TOP|Graphics.LEFT, 0);
                } catch (Throwable error) {
                    try {
                        test.drawImage(Image.createImage("/m/phone.png"), 0, 0, Graphics.TOP|Graphics.LEFT, 0);
                    } catch (Throwable e) {}
                }
                phonePixels = new short[21*60];
                test.getPixels(phonePixels, 0, 21, 0, 0, 21, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            //get keyboard
            if (keyboardPixels == null) {
                // The 114x72 keyboard image holds a 3-by-4 grid of 38x18 key cells. The offsets
                // set by highlightKey pick one cell.
                DirectGraphics test = DirectUtils.getDirectGraphics(Image.createImage(114, 72).getGraphics());
                try {
                    test.drawImage(Image.createImage("/m/keyboard.jpg"), 0, 0, Graphics.TOP|Graphics.LEFT, 0);
                } catch (Throwable error) {
                    try {
                        test.drawImage(Image.createImage("/m/keyboard.png"), 0, 0, Graphics.TOP|Graphics.LEFT, 0);
                    } catch (Throwable e) {}
                }
                keyboardPixels = new short[114*72];
                test.getPixels(keyboardPixels, 0, 114, 0, 0, 114, 72, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            //draw dark color
            if (needsRedraw) {
                // A full redraw first covers the whole screen in dark grey.
                g.setColor(0xFF333333);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // Non-zero states are full-screen pages. State 0 falls through to the call screen in
            // the else branch.
            if (state > 0) switch (state) {
                case 2: case 7: // girl picture / logo
                    g.setColor(0);
                    //*** clear black for background
                    g.fillRect(0, 0, getWidth(), getHeight());
                    //*** draw the picture
                    if (picture != null) {
                        // Centres the picture on a 127-pixel area, so a 100-pixel-wide picture
                        // starts at x (127-100)/2 = 13.
                        g.drawImage(picture, (127-picture.getWidth())/2, (127-picture.getHeight())/2, Graphics.TOP|Graphics.LEFT);
                    } else if (state == 7) {
                        // A logo screen without a picture goes straight to the menu.
                        state = 1;
                        stateChanged = false;
                        needsRedraw = true;
                        repaint();
                        serviceRepaints();
                    }
                    //*** first frame of the screen
                    if (stateChanged) {
                        // On the picture screen's first frame, clip 13 plays and chooseGirl picks
                        // the next girl and raises the level. On the logo screen, the first
                        // frame's time starts the 3 s timer.
                        if (state == 2) { playSound(13, 1);
                            chooseGirl();
                        }
                        else lastTime = System.currentTimeMillis();
                        stateChanged = false;
                    } break;
                case 5: case 6: // help / credits
                    g.setColor(0x00333333);
                    g.fillRect(0, 0, 128, 128);
                    g.setFont(headers = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0, 255, 0);
                    g.drawString((state == 5 ? "HELP" : "CREDITS"), 3, 5, Graphics.TOP|Graphics.LEFT);
                    g.setColor(0x00FFFFFF);
                    // The rule under the heading sits 2 pixels below the heading text.
                    height = 5+headers.getHeight()+2;
                    g.drawLine(2, height, 125, height);
                    g.setColor(0x00FFFF00);
                    //*** display the actual help or credits text
                    String text;
                    // Both texts end in a space, and the word loop below needs this: it cuts each
                    // word at the next space, so the last word also needs one after it.
                    if (state == 5) text =
                                     "<p><i>Memory Mode</i>\n"
                                     +" Memorize the phone number, dial it and hit the phone's dial key to call the girl. The DIFFICULTY setting allows you to change the number of visual digits on the display.\n"
                                     +" \n"
                                     +" <p><i>Speed Mode</i>\n"
                                     +" Watch the digit dialed and press the corresponding phone key quickly. Higher levels and/or difficulty setting give you less time to press the key. When the number is complete, press the dial key to call the girl.\n"
                                     +" \n"
                                     +" <r>Good Luck ! ";
                    else text =
                                     "<p>Coding\n"
                                     +" <r>Tom Verlinde\n"
                                     +" <p>Graphics\n"
                                     +" <r>Ann Smet\n"
                                     +" <p>Sounds\n"
                                     +" <r>Luc Raes\n"
                                     +" <p>Models\n"
                                     +" <r>Model Studio\n"
                                     +" \n"
                                     +" <c>(c) 2004 Example Games\n"
                                     +" <c>All rights reserved\n"
                                     +" <c>www.games.example ";
                    //** chop up and format the text: <p> indent, <l> left, <c> centre, <r> right, <i>..</i> italic
                    width = 3; height = 15+6; int italLevel;
                    // chooseFont brings back the plain font at the next word, which is how a
                    // closing italic tag ends the bold italic style.
                    boolean chooseFont = true;
                    // helpScroll -1 marks a measuring pass. While drawing from the top, it counts
                    // the lines past y 109 into helpMaxScroll, after which helpScroll becomes 0.
                    if (helpScroll == -1) helpMaxScroll = 0;
                    int line = 0;
                    while (text.length() > 0) {
                        if (chooseFont) { g.setFont(headers = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)); chooseFont = false; }
                        // The word is the text up to the next space, and the word plus that space
                        // is dropped from the text, so a newline stays attached to the end of its
                        // word.
                        String word = text.substring(0, text.indexOf(' '));
                        text = text.substring(word.length()+1);
                        // <p> indents by 2 pixels, and <l> resets x to 3.
                        if (word.startsWith("<p>")) { word = word.substring(3); width += 2; }
                        if (word.startsWith("<l>")) { word = word.substring(3); width = 3; }
                        // <c> centres the rest of the line, measured up to the next newline,
                        // within 116 pixels starting at x 3. <r> right-aligns the same stretch to
                        // x 119.
                        if (word.startsWith("<c>")) { word = word.substring(3); width = 3+(116-headers.stringWidth(word+" "+text.substring(0, ((text.indexOf("\n") != -1 ? text.indexOf("\n") : text.trim().length())))))/2; }
                        if (word.startsWith("<r>")) { word = word.substring(3); width = 119-headers.stringWidth(word+" "+text.substring(0, ((text.indexOf("\n") != -1 ? text.indexOf("\n") : text.trim().length())))); }
                        if (word.startsWith("<i>")) { word = word.substring(3); g.setFont(headers = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD|Font.STYLE_ITALIC, Font.SIZE_SMALL)); }
                        if ((italLevel = word.indexOf("</i>")) != -1) { chooseFont = true; word = word.substring(0, italLevel)+word.substring(italLevel+4); }
                        int wordWidth;
                        //** wrap to the next line; lines above the scroll position are skipped
                        if (width+(wordWidth = headers.stringWidth(word)) > 119) {
                            width = 3;
                            if (line >= helpScroll) height += headers.getHeight()+2;
                            line++;
                            if (helpScroll == -1 && height >= 109) helpMaxScroll++;
                        }
                        // Drawing stops below y 109, above the MENU label, and lines before
                        // helpScroll are skipped.
                        if (height < 109 && line >= helpScroll) g.drawString(word.trim(), width, height, Graphics.TOP|Graphics.LEFT);
                        // A word ending in a newline ends its line: the next word starts at x 3,
                        // and the usual word spacing is skipped.
                        if (word.endsWith("\n")) {
                            width = 3;
                            if (line >= helpScroll) height += headers.getHeight()+2;
                            line++;
                            // While measuring, this counts the lines that fall below the visible
                            // area, so helpMaxScroll is the number of lines the text can scroll.
                            if (helpScroll == -1 && height >= 109 && text.trim().length() > 0) helpMaxScroll++;
                            continue;
                        }
                        width += wordWidth+2;
                    } if (helpScroll == -1) helpScroll = 0;
                    //*** draw arrows if necessary
                    if (helpScroll > 0) { g.drawLine(124, 23, 124, 27); g.drawLine(123, 24, 125, 24); }
                    // Arrow marks at x 124 show when scrolling up or down is possible.
                    if (helpScroll < helpMaxScroll) { g.drawLine(124, 101, 124, 105); g.drawLine(123, 104, 125, 104); }
                    g.setFont(headers = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0, 0, 255);
                    // The MENU label at the bottom right stands for the right soft key, which
                    // returns to the menu from these pages.
                    g.drawString("MENU", 119-headers.stringWidth("MENU"), 114, Graphics.TOP|Graphics.LEFT);
                    break;
                case 3: case 4: // wrong number / too slow
                    g.setColor(0x00333333);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0x00FFFF00);
                    g.setFont(headers = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    String header = "Wrong number !";
                    if (state == 4) header = "Sorry, too slow !";
                    // The two lines sit 5 pixels above and below the vertical centre of a
                    // 127-pixel area.
                    g.drawString(header, (127-headers.stringWidth(header))/2, (127-headers.getHeight())/2-headers.getHeight()-5, Graphics.TOP|Graphics.LEFT);
                    header = "Please try again";
                    g.drawString(header, (127-headers.stringWidth(header))/2, (127-headers.getHeight())/2+5, Graphics.TOP|Graphics.LEFT);
                    // Clip 12 plays once, on the first frame of the result screen.
                    if (stateChanged) {
                        playSound(12, 1);
                        stateChanged = false;
                    } break;
                case 1: // main menu
                    if (introPending) {
                        playSound(14, 1);
                        introPending = false;
                    } //**  draw background
                    // The title image is drawn only on full redraws. Selection and value changes
                    // repaint single rows over it.
                    if (needsRedraw) {
                        Image dressImage = null;
                        try {
                            dressImage = Image.createImage("/m/title_dress.jpg");
                        } catch (Throwable error) {
                            try {
                                dressImage = Image.createImage("/m/title_dress.png");
                            } catch (Throwable e) {}
                        }
                        if (dressImage != null) g.drawImage(dressImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                    }
                    //******************
                    //** print menu
                    g.setFont(headers = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // Here width holds the y position of each row: rows start at 11 and are 12
                    // pixels apart, with 18 more before help and exit, so help sits at 11+6*12+18
                    // = 101.
                    width = 11;
                    // On a flash repaint only the row at menuIndex is drawn: in colour (152,2,51)
                    // for a value flash, or in yellow for a select flash. keyPressed makes this
                    // repaint before it changes the value or the selection.
                    if (valueFlash) g.setColor(152, 2, 51);
                    if (needsRedraw || selectFlash) g.setColor(255, 255, 0);
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 0)) g.drawString("start game", 8, width, Graphics.TOP|Graphics.LEFT);
                    width += 12;
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 1)) g.drawString("level "+((memoryMode ? memoryLevel : speedLevel)-5), 8, width, Graphics.TOP|Graphics.LEFT);
                    width += 12;
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 2)) g.drawString("mode "+((memoryMode ? "memory" : "speed")), 8, width, Graphics.TOP|Graphics.LEFT);
                    width += 12;
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 3)) g.drawString("difficulty "+((memoryMode ? memoryDifficulty : speedDifficulty)+1), 8, width, Graphics.TOP|Graphics.LEFT);
                    width += 12;
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 4)) g.drawString("sound "+(isSoundOff() ? "off" : "on"), 8, width, Graphics.TOP|Graphics.LEFT);
                    width += 12;
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 5)) g.drawString("credits", 8, width, Graphics.TOP|Graphics.LEFT);
                    width += 30;
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 6)) g.drawString("help", 8, width, Graphics.TOP|Graphics.LEFT);
                    width += 12;
                    if (needsRedraw || ((valueFlash || selectFlash) && menuIndex == 7)) g.drawString("exit", 8, width, Graphics.TOP|Graphics.LEFT);
                    // With no flash pending, the selected row is drawn again in green at 11 +
                    // menuIndex*12, plus 18 for help and exit.
                    if (!valueFlash && !selectFlash) { g.setColor(0, 255, 0);
                        switch (menuIndex) {
                            case 0 : g.drawString("start game", 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT); break;
                            case 1 : g.drawString("level     ", 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT);
                                g.drawString("level "+((memoryMode ? memoryLevel : speedLevel)-5), 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT); break;
                            case 2 : g.drawString("mode       ", 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT);
                                g.drawString("mode "+((memoryMode ? "memory" : "speed")), 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT); break;
                            case 3 : g.drawString("difficulty  ", 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT);
                                g.drawString("difficulty "+((memoryMode ? memoryDifficulty : speedDifficulty)+1), 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT); break;
                            case 4 : g.drawString("sound    ", 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT);
                                g.drawString("sound "+(isSoundOff() ? "off" : "on"), 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT); break;
                            case 5 : g.drawString("credits", 8, 11+(menuIndex)*12, Graphics.TOP|Graphics.LEFT); break;
                            case 6 : g.drawString("help", 8, 11+(menuIndex)*12+18, Graphics.TOP|Graphics.LEFT); break;
                            case 7 : g.drawString("exit", 8, 11+(menuIndex)*12+18, Graphics.TOP|Graphics.LEFT); break;
                        }
                    } needsRedraw = false;
                    break;
                default: break;
            }
            //** interactive call screen
            else {
                g.setColor(0xFFFFFFFF);
                // The in-game background is loaded once and then kept for later frames.
                if (backgroundImage == null) {
                    try {
                        backgroundImage = Image.createImage("/m/ingame.jpg");
                    } catch (Throwable error) {
                        try {
                            backgroundImage = Image.createImage("/m/ingame.png");
                        } catch (Throwable e) {}
                    }
                }
                if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                // keyLit picks the lower 21x30 frame by starting the copy at pixel 21*30.
                if (phonePixels != null) di.drawPixels(phonePixels, false, (keyLit? 21*30 : 0), 21, 0, 0, 21, 30, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                drawText(g, "Call "+girlNames[girlIndex], 26, 5);
                // During the countdown the level and Ready, Set or GO are shown in place of the
                // digits.
                if (countdown < 3) {
                    g.setFont(headers = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0, 0, 0);
                    g.drawString("Level "+((memoryMode ? memoryLevel : speedLevel)-5), 26, 18, Graphics.TOP|Graphics.LEFT);
                    String header;
                    switch (countdown) {
                        case 0: header = "Ready ?"; break;
                        case 1: header = "Set ?"; break;
                        case 2: header = "GO !"; break;
                        default: header = "error"; break;
                    } g.drawString(header, 80, 18, Graphics.TOP|Graphics.LEFT);
                } else if (dialing) {
                    // Once the show reaches the end, a prompt replaces the digits. In speed mode
                    // this always happens, and in memory mode only until a digit has been typed.
                    if (digitIndex == targetNumber.length() && (!memoryMode || enteredNumber.length() == 0)) {
                        if (memoryMode) drawText(g, "Call me now", 26, 18);
                        else drawText(g, "Press call button", 26, 18);
                    } else {
                        // Memory mode shows the number so far, while speed mode shows what the
                        // player has entered.
                        if (memoryMode) drawDigits(g, targetNumber, 26, 18);
                        else drawEnteredDigits(g, enteredNumber, 26, 18);
                        //*** draw the key of the shown digit ***
                        if (digitIndex <= 57) di.drawPixels(
                                keyboardPixels,
                                false,
                                (114*keyYOffset)+keyXOffset,
                                114,
                                7+keyXOffset,
                                54+keyYOffset,
                                38,
                                18,
                                0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } else {
                    //** user input
                    if (memoryMode && enteredNumber.length() != 0) drawEnteredDigits(g, enteredNumber, 26, 18);
                    else if (memoryMode) drawText(g, "Call me now", 26, 18);
                    else drawText(g, "Press call button", 26, 18);
                    //*** draw the recently pressed keys
                    if (keyTrailActive && keyboardPixels != null) {
                        // Recent key presses are drawn in turn. highlightKey with set false loads
                        // each key's offset into keypadX and keypadY before that cell is copied to
                        // the screen.
                        for (int i = 0; i < keyCount; i++) {
                            highlightKey(keyCodes[i], false);
                            di.drawPixels(keyboardPixels, false, (114*keypadY)+keypadX, 114, 7+keypadX, 54+keypadY, 38, 18, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                    }
                }
            }
        } catch (Throwable error) { }
    }
    /** draw some regular text in black */
    private void drawText(Graphics g, String text, int xOffset, int yOffset) {
        // Saves and restores the colour and font, so the caller's drawing state is kept.
        int oldColor = g.getColor(); Font oldFont = g.getFont();
        g.setColor(0); g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(text, xOffset, yOffset, Graphics.TOP|Graphics.LEFT);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
    /** draw the digits of the number shown so far and play the current digit's sound */
    private void drawDigits(Graphics g, String token, int xOffset, int yOffset) {
        int oldColor = g.getColor(); Font oldFont = g.getFont();
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (token != null) {
            int tempX = xOffset;
            // Shows at most the last ten digits up to digitIndex; at digitIndex 12, for example,
            // drawing starts from digit 3.
            int currentIndex = digitIndex-9;
            int step = (currentIndex < 0 ? 0 : currentIndex);
            //** digits before endIndex are hidden as *
            currentIndex = digitIndex-visibleWindow;
            int endIndex = (currentIndex < 0 ? 0 : currentIndex);
            // The shown digit's tone plays on each paint that calls this method. Past the end of
            // the number, substring throws and no sound plays.
            try { playSound(Integer.parseInt(token.substring(digitIndex, digitIndex+1)), 1); } catch (Throwable error) {}
            if (memoryMode && dialing) {
                while (step <= digitIndex) {
                    if (step >= endIndex) {
                        g.drawString(""+token.charAt(step), tempX, yOffset, Graphics.TOP|Graphics.LEFT);
                        tempX += g.getFont().stringWidth(""+token.charAt(step))+1;
                    } else {
                        g.drawString("*", tempX, yOffset, Graphics.TOP|Graphics.LEFT);
                        tempX += g.getFont().stringWidth("*")+1;
                    }
                    // Stops drawing early if the game was paused meanwhile.
                    if (!gameActive) break;
                    step++;
                }
            } else {
                // Outside the show, every digit from step to the end is drawn.
                while (step < token.length()) {
                    g.drawString(""+token.charAt(step), tempX, yOffset, Graphics.TOP|Graphics.LEFT);
                    tempX += g.getFont().stringWidth(""+token.charAt(step))+1;
                    if (!gameActive) break;
                    step++;
                }
            }
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
    /** draw the last digits entered from the keypad */
    private void drawEnteredDigits(Graphics g, String token, int xOffset, int yOffset) {
        int oldColor = g.getColor(); Font oldFont = g.getFont();
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int tempX = xOffset;
        // Shows at most the last ten entered digits; with 13 entered, drawing starts at index 3.
        int currentIndex = token.length()-10;
        int step = (currentIndex < 0 ? 0 : currentIndex);
        while (step < token.length()) {
            g.drawString(""+token.charAt(step), tempX, yOffset, Graphics.TOP|Graphics.LEFT);
            tempX += g.getFont().stringWidth(""+token.charAt(step))+1;
            step++;
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
    /** resumes the game */
    public void resume() { gameActive = true; needsRedraw = true; }
    /** sets the keypad offset of a key: of the shown digit if set, else of the pressed key */
    public void highlightKey(int code, boolean set) {
        // Keys 1 to 9 map to a 3-column grid of 38x18 cells. KEY_NUM5 gives 4, which is column 1
        // and row 1, so its offset is (38,18). Key 0 sits at (38,54), below 8.
        switch (code) {
            case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
                code -= KEY_NUM1;
                if (set) { keyXOffset = (code%3)*38; keyYOffset = (code/3)*18; } else { keypadX = (code%3)*38; keypadY = (code/3)*18; }
                break;
            case KEY_NUM0:
                if (set) { keyXOffset = 38; keyYOffset = 54; } else { keypadX = 38; keypadY = 54;
                } break;
            // Star and pound get offsets only for pressed keys, since the shown number holds
            // digits only.
            case KEY_STAR:
                if (!set) { keypadX = 0; keypadY = 54; } break;
            case KEY_POUND:
                if (!set) { keypadX = 76; keypadY = 54; } break;
            default: break;
        }
    }
    /** method indicating if a key is held down */
    public void keyRepeated(int key) { keyPressed(key); }
    /** callback method handling key events */
    public void keyPressed(int key) {
        // In states above 0, keys drive the screens. In state 0 they feed the running round.
        if (state > 0) switch (state) {
            //******************
            //** main menu **
            //******************
            case 1: switch (key) {
                    //** right arrow / 6: next value
                    case -4: case KEY_NUM6: if (menuIndex == 2) { memoryMode = !memoryMode; needsRedraw = true; break; }
                        // The mode row switches the mode and redraws the whole menu, because the
                        // level and difficulty it shows follow the mode. Other rows flash their
                        // old text before the value changes.
                        valueFlash = true;
                        repaint();
                        serviceRepaints();
                        valueFlash = false;
                        if (menuIndex == 4) { toggleSound(); break; }
                        if (menuIndex == 1) {
                            // Levels wrap from 35 back to 6 going right, and from 6 to 35 going
                            // left.
                            if (memoryMode) { memoryLevel++; memoryLevel = (memoryLevel <= 35 ? memoryLevel : 6); }
                            else { speedLevel++; speedLevel = (speedLevel <= 35 ? speedLevel : 6); } } else if (menuIndex == 3) {
                            // Difficulty cycles 0, 1, 2 and back to 0.
                            if (memoryMode) memoryDifficulty = (memoryDifficulty+1)%3;
                            else speedDifficulty = (speedDifficulty+1)%3;
                        } break;
                    //** left arrow / 4: previous value
                    case -3: case KEY_NUM4: if (menuIndex == 2) { memoryMode = !memoryMode; needsRedraw = true; break; }
                        valueFlash = true;
                        repaint();
                        serviceRepaints();
                        valueFlash = false;
                        if (menuIndex == 4) { toggleSound(); break; }
                        if (menuIndex == 1) {
                            if (memoryMode){ memoryLevel--; memoryLevel = (memoryLevel >= 6 ? memoryLevel : 35);
                            } else { speedLevel--; speedLevel = (speedLevel >= 6 ? speedLevel : 35);
                            }
                        } else if (menuIndex == 3) {
                            // Adding 3 before subtracting 1 keeps the remainder non-negative, so 0
                            // goes to 2.
                            if (memoryMode) memoryDifficulty = (memoryDifficulty+3-1)%3;
                            else speedDifficulty = (speedDifficulty+3-1)%3;
                        } break;
                    //** up arrow / 2
                    case -1: case KEY_NUM2: selectFlash = true;
                        // The select flash redraws the old row before menuIndex moves. The repaint
                        // after the switch then draws the new row in green.
                        repaint();
                        serviceRepaints();
                        selectFlash = false;
                        // Adding 8 keeps the result non-negative, so moving up from row 0 wraps to
                        // row 7.
                        menuIndex = (menuIndex+8-1)%8; break;
                    //** down arrow / 8
                    case -2: case KEY_NUM8: selectFlash = true;
                        repaint();
                        serviceRepaints();
                        selectFlash = false;
                        menuIndex = (menuIndex+1)%8; break;
                    //** soft keys / 5: select option or exit
                    case -7: case -6: case KEY_NUM5:
                        // State 0 with countdown 0 makes the timer thread run Ready, Set, GO
                        // before it shows any digits.
                        if (menuIndex == 0) { state = 0; countdown = 0;
                            resetRound();
                            gameActive = true;
                        } else if (menuIndex == 7) {
                            // Settings are stored before the application exits.
                            saveSettings();
                            CGMIDlet.instance.exitApp();
                        } else if (menuIndex == 6) {
                            // helpScroll -1 makes the next paint measure the page again.
                            state = 5; helpScroll = -1; } else if (menuIndex == 5) {
                            state = 6; helpScroll = -1;
                        } break;
                    default: break;
                } repaint(); break;
                //******************
                //** restart after a round
                //******************
            case 2: case 3: case 4:
                // Any key after a result starts a new round. After a right call, chooseGirl has
                // already raised the level, so the new number is one digit longer.
                state = 0; countdown = 0;
                resetRound();
                gameActive = true; break;
                //******************
                //** help / credits
                //******************
            case 5: case 6: switch (key) {
                    //*** navigation: down arrow / 8
                    case -2: case KEY_NUM8:
                        // Scrolling stays within 0..helpMaxScroll and does nothing on a page that
                        // fits.
                        if (helpMaxScroll > 0) { helpScroll = (helpScroll < helpMaxScroll ? helpScroll+1 : helpMaxScroll); needsRedraw = true; repaint(); } break;
                    //*** navigation: up arrow / 2
                    case -1: case KEY_NUM2:
                        if (helpMaxScroll > 0) { helpScroll = (helpScroll >= 1 ? helpScroll-1 : 0);  needsRedraw = true; repaint(); } break;
                    //*** right soft key: back to the menu
                    case -7: state = 1; needsRedraw = true; repaint();
                        break;
                    default: break;
                } break;
            //******************
            //** logo
            //******************
            case 7:
                state = 1; stateChanged = false;
                needsRedraw = true;
                repaint();
                break;
            default: break;
        //******************
        //** during game **
        //******************
        } else {
            //** right soft key returns to the menu unless a call is running
            if (key == -7 && !callPending) {
                // Pausing stops the timer thread's round work. Starting the game again from the
                // menu builds a new round.
                state = 1;
                pause();
                needsRedraw = true;
                repaint();
            }
            //** no input while the number is shown in memory mode
            if (!memoryMode || !dialing) {
                // In memory mode keys are ignored while the number is being shown, so nothing can
                // be typed during the show.
                switch (key) {
                    //******************
                    //** correct (end / clear key)
                    //******************
                    case -11: case -8:
                        // In speed mode a digit can be erased only while the entered length is
                        // digitIndex+1, one digit per shown digit. Memory mode erases freely as
                        // long as any digit exists.
                        if ((memoryMode || (enteredNumber.length() == digitIndex+1))
                        && enteredNumber != null
                        && enteredNumber.length() > 0) {
                            enteredNumber = enteredNumber.substring(0, enteredNumber.length()-1);
                            repaint(); } break;
                    //******************
                    //** dial key
                    //******************
                    case -10: callPending = true; break;
                    //******************
                    //** star and pound keys
                    //******************
                    case KEY_POUND: case KEY_STAR:
                        keypadX = 0;
                        if (key == KEY_POUND) keypadX = 76;
                        keypadY = 54;
                        //** add to the key highlight sequence **
                        keyCount = Math.min(keyCount+1, keyCodes.length);
                        // Older entries move one slot up, the oldest dropping out when all ten
                        // are taken, and the newest takes slot 0, with a highlight lasting 350 ms.
                        for (int i = keyCount-1; i > 0; i--) {
                            keyExpiry[i] = keyExpiry[i-1];
                            keyCodes[i] = keyCodes[i-1];
                        } keyExpiry[0] = System.currentTimeMillis()+350; keyCodes[0] = key; keyTrailActive = true;
                        repaint();//update the keypad
                        serviceRepaints();//immediately repaint
                        break;
                    //******************
                    //** number keys
                    //******************
                    case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
                        // The pressed key's cell and tone come first. The digit is added to the
                        // number only in memory mode, or while the entered length equals
                        // digitIndex: at digitIndex 2, a third digit is accepted after "47" but a
                        // fourth is not.
                        highlightKey(key, false);
                        playSound(key-KEY_NUM0, 1);
                        if (memoryMode || enteredNumber.length() == digitIndex)
                            enteredNumber += key-KEY_NUM0;
                        //** add to the key highlight sequence **
                        keyCount = Math.min(keyCount+1, keyCodes.length);
                        // Same newest-first shift as for the star and pound keys, capped at ten
                        // entries.
                        for (int i = keyCount-1; i > 0; i--) {
                            keyExpiry[i] = keyExpiry[i-1];
                            keyCodes[i] = keyCodes[i-1];
                        }
                        keyExpiry[0] = System.currentTimeMillis()+350; keyCodes[0] = key; keyTrailActive = true;
                        repaint();//update the keypad
                        serviceRepaints();//immediately repaint
                        break;
                    default: break;
                }
            }
        }
    }
    /** time in ms allowed per digit */
    public int delay;
    /** reactivates the game after the canvas is shown again */
    public void activate() {
        // Sets a full redraw and puts the menu selection back on row 0.
        needsRedraw = true;
        gameActive = true;
        menuIndex = 0;
    }
    /** pauses the game */
    public void pause() {
        // Stops the timer thread's round work. The state and the screen stay as they are.
        gameActive = false;
    }
    /**
     * Play a sound, or wait a moment instead when sound is off
     */
    public void playSound(final int index, final int iterations) {
        // Any failure, such as an index past the clips, is caught here, so the caller goes on.
        try {
            if (loadedSounds[index] == null) loadedSounds[index] = soundClips[index];
            if (loadedSounds[index] != null) {
                // One Sound is created on first use and is then re-initialised for each clip.
                if (sound == null) sound = new Sound(loadedSounds[index], Sound.FORMAT_TONE);
                // The one sound is initialised anew with the clip on each call. Index 14 is the
                // last slot of the 15 loaded sounds.
                sound.init(loadedSounds[index], Sound.FORMAT_TONE);
                // With sound off, the call sleeps 200 ms on the calling thread instead of playing.
                if (soundOn) {
                    sound.play(iterations);
                }
                else { Thread.sleep(200); }
            }
        } catch (Throwable error) { }
    }
    private void toggleSound() {
        soundOn = !soundOn;
    }
    private boolean isSoundOff() {
        return !soundOn;
    }
    /**
     * Reads records 1 to 8 in the order saveSettings writes them: mode, memory level, speed level,
     * memory difficulty, speed difficulty and the three recent girls, one byte each.
     */
    private void loadSettings() {
        RecordStore storage;
        try {
            // Opening without create throws when the store does not exist yet, which leads to the
            // catch that picks a first girl.
            storage = RecordStore.openRecordStore(CGMIDlet.instance.getAppProperty("MIDlet-Name"), false);
            if (storage != null) {
                if (storage.getNumRecords() > 0) {
                    memoryMode = storage.getRecord(1)[0] == 1;
                    memoryLevel = storage.getRecord(2)[0];
                    speedLevel = storage.getRecord(3)[0];
                    memoryDifficulty = storage.getRecord(4)[0];
                    speedDifficulty = storage.getRecord(5)[0];
                    for (int i = 0; i < recentGirls.length; i++) {
                        recentGirls[i] = storage.getRecord(6+i)[0];
                    }
                    // The most recent girl is called again after a restart.
                    girlIndex = recentGirls[0];
                } storage.closeRecordStore(); storage = null;
            }
        } catch (RecordStoreException error) {
            //** no settings yet: pick a girl
            do {
                // Draws until the index is none of the three recent ones. At first those are all
                // -1, so the first draw stands.
                girlIndex = Math.abs(new java.util.Random().nextInt())%girlNames.length;
            } while (girlIndex == recentGirls[0] || girlIndex == recentGirls[1] || girlIndex == recentGirls[2]);
            recentGirls[2] = recentGirls[1]; recentGirls[1] = recentGirls[0]; recentGirls[0] = girlIndex;
        }
    }
    /** picks a girl not among the last three and moves on to the next level */
    public void chooseGirl() {
        // The next level is one above the current mode's level, e.g. 6 becomes 7, which means a
        // seven-digit number next round.
        int level = (memoryMode ? memoryLevel : speedLevel)+1;
        do {
            // With eleven names and three excluded, eight girls are possible.
            girlIndex = (Math.abs(new java.util.Random().nextInt())%girlNames.length);
        } while (girlIndex == recentGirls[0] || girlIndex == recentGirls[1] || girlIndex == recentGirls[2]);
        // Shifts the history so the new girl comes first and the oldest drops out.
        recentGirls[2] = recentGirls[1]; recentGirls[1] = recentGirls[0]; recentGirls[0] = girlIndex;
        if (level >= 0) { if (memoryMode) memoryLevel = level;
                else speedLevel = level;
                // Stores the new level and history at once, so they survive even when the game
                // ends without the exit row.
                saveSettings();
            }
    }
    /** stores the settings and the last girls in the record store */
    private void saveSettings() {
        RecordStore storage;
        try {
            storage = RecordStore.openRecordStore(CGMIDlet.instance.getAppProperty("MIDlet-Name"), true);
            if (storage != null) {
                // A new store gets eight added records, whose IDs are 1 to 8 as loadSettings
                // expects. An existing store has the same IDs overwritten.
                if (storage.getNumRecords() == 0) {
                    byte[] record = new byte[1];
                    record[0] = (byte)(memoryMode ? 1 : 0);
                    storage.addRecord(record, 0, record.length);
                    record[0] = (byte)memoryLevel;
                    storage.addRecord(record, 0, record.length);
                    record[0] = (byte)speedLevel;
                    storage.addRecord(record, 0, record.length);
                    record[0] = (byte)memoryDifficulty;
                    storage.addRecord(record, 0, record.length);
                    record[0] = (byte)speedDifficulty;
                    storage.addRecord(record, 0, record.length);
                    for (int i = 0; i < recentGirls.length; i++) {
                        // Girl indices fit in a byte, and -1 entries are written as -1.
                        record[0] = (byte)recentGirls[i];
                        storage.addRecord(record, 0, record.length);
                    }
                } else {
                    byte[] record = new byte[1];
                    record[0] = (byte)(memoryMode ? 1 : 0);
                    storage.setRecord(1, record, 0, record.length);
                    record[0] = (byte)memoryLevel;
                    storage.setRecord(2, record, 0, record.length);
                    record[0] = (byte)speedLevel;
                    storage.setRecord(3, record, 0, record.length);
                    record[0] = (byte)memoryDifficulty;
                    storage.setRecord(4, record, 0, record.length);
                    record[0] = (byte)speedDifficulty;
                    storage.setRecord(5, record, 0, record.length);
                    for (int i = 0; i < recentGirls.length; i++) {
                        record[0] = (byte)recentGirls[i];
                        storage.setRecord(6+i, record, 0, record.length);
                    }
                } storage.closeRecordStore();
            }
        } catch (RecordStoreException error) {
        }
    }
}
