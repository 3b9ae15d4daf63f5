/*
 * Runs a phone-number game on a full-screen canvas: a number is shown digit by digit, the player
 * keys it in and presses a dial key, and a matching number leads to a photo screen and a number
 * one digit longer. A background AnimThread drives the timing (countdown, digit steps, ringing,
 * time-outs, echo expiry), paint draws whichever screen screenState names, and keyPressed changes
 * state from user input. All three share the instance fields; paint and keyPressed are
 * synchronized on the instance, and the echo cleanup takes the same lock. getInstance builds the
 * single instance and starts the thread, initialize loads settings, the logo and the sound
 * samples, and dispose stops the thread. Settings and the three most recent girl indexes persist
 * in a record store.
 */
package be.welmebex.callgirl;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A FullCanvas subclass, so the game gets the whole display and raw key codes, including the
 * negative codes that keyPressed switches on.
 */
final public class ScreenManager extends FullCanvas {

    private boolean running,
            started;
    private static ScreenManager instance;    // only one screenmanager in a midlet
    /**
     * Digits kept readable in memory mode, indexed by difficulty 0 to 2 and copied into
     * digitWindow by resetGame; drawDialedNumber masks each digit more than this many places
     * behind the current one.
     */
    private static final int[] visibleDigits = {
        10, 3, 0
    };
    /**
     * Timing thread created and started in the constructor; it runs until dispose calls
     * stopRunning or it throws.
     */
    private AnimThread animThread;
    // 0 in game, 1 menu, 2 call answered, 3 wrong number, 4 too slow, 5 help, 6 credits, 7 logo
    public byte screenState;
    // menu variables
    private int menuIndex,
            memoryLength,
            speedLength,
            memoryDifficulty,
            speedDifficulty;
    public boolean memoryMode;
    /**
     * Raw pixel copies of the bitmap strips, 16 bits each in 4444 ARGB, filled by paint on its
     * first call and then drawn with DirectGraphics.drawPixels by offset; null until then.
     */
    private short[] letterPixels,
            digitPixels,
            phonePixels,
            keyboardPixels;
    /**
     * In-game backdrop, loaded by paint on first use from a JPEG or else a PNG, and kept.
     */
    private Image gameBackground;
    private int digitWindow;
    /**
     * valueFlash and selectFlash are set by keyPressed only for the span of one synchronous
     * repaint, so paint redraws just the selected menu entry in a flash colour before the normal
     * green highlight; justEntered marks the first paint of a screen so its one-time action runs
     * once.
     */
    private boolean valueFlash,
            selectFlash,
            justEntered,
            paused;
    /**
     * pressX/pressY locate the tile of a key the player pressed, and keyPixelX/keyPixelY the tile
     * of the digit being shown, both as pixel offsets into the 135-wide keypad bitmap. helpScroll
     * is the first text line drawn on the help or credits screen, with -1 meaning the text has not
     * been measured; helpMaxScroll is the largest value it may take.
     */
    private int keyCodeLimit,
            pressX,
            pressY,
            keyPixelX,
            keyPixelY,
            helpScroll,
            helpMaxScroll;
    /**
     * Holds the logo on screen 7 and the girl's photo on screen 2; a background loader fills it
     * after a correct call, and paint draws whatever it holds.
     */
    public Image girlPhoto;
    /**
     * Flags shared by AnimThread, paint and keyPressed. callPending is set by the dial key; blink
     * picks the phone frame while ringing; keyFlashing means key echoes are pending; playing gates
     * the game loop; needsRedraw asks paint for a full clear; numberShown is true while the number
     * is still being played out digit by digit.
     */
    public boolean callPending,
            blink,
            keyFlashing,
            playing,
            needsRedraw,
            numberShown;
    /**
     * digitIndex is the digit currently shown: -1 before the first step, and equal to the number's
     * length once all are shown. callDelay is the time per digit in ms. countdown runs 0 to 2 for
     * the READY, SET, GO frames and reaches 3 when play starts.
     */
    public int digitIndex,
            callDelay,
            countdown;
    /**
     * Start of the final call deadline in speed mode, or of the logo timer; Long.MAX_VALUE
     * disables the check.
     */
    public long lastTime;
    /**
     * Key echoes: echoKeys[i] holds a pressed key code and echoExpiry[i] the time in ms after
     * which it stops being drawn. Slots 0 to echoCount-1 are live, with the newest in slot 0.
     */
    public long[] echoExpiry;
    public int[] echoKeys;
    public int echoCount;
    /**
     * dialedNumber is the target number as a string of decimal digits; enteredNumber collects the
     * player's keyed digits and is compared with it when a call is made.
     */
    public String dialedNumber,
            enteredNumber;
    /**
     * Index into girlNames; the photo file number is this plus one, padded to two digits.
     */
    private int girlIndex;
    private int[] recentGirls; // first entry is last girl played
    /**
     * Milliseconds taken off the 2000 ms per-digit time for each digit of length, indexed by
     * difficulty.
     */
    private final static int[] stepDelays = {
        50, 75, 100
    };
    /**
     * Random girl picks take the count modulo, so indexes run 0 to 16.
     */
    private final static String[] girlNames = {
        "adrian", "amanda", "caroline", "helen", "christine", "kylie", "latisha",
        "laura", "linda", "marlene", "phoebe", "rebecca", "sarah", "saskia",
        "sophia", "susan", "veronica"
    };
    // sound handling variables
    private final static String[] soundNames = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "wrong", "correct", "rings", "dial"
    };
    /**
     * Buffer size in bytes for each sample, matched by position to soundNames: indexes 0 to 9 are
     * digit tones, 10 wrong, 11 correct, 12 ring and 13 dial. readSample fills at most this many
     * bytes.
     */
    private final static int[] soundSizes = {
        450, 450, 450, 450, 450, 450, 450, 450, 450, 450,
        2336, 2336, 906, 3376
    };
    /**
     * Slots fill lazily, either from the preload thread started in initialize or on first use in
     * playSound; a non-null slot is not loaded again.
     */
    private static byte[][] soundData; //contains the sound sample data
    /**
     * A single Sound object, created on the first play and re-initialised with each sample before
     * playing it.
     */
    private Sound sound; // plays each sample in turn
    private boolean soundOn;

    /**
     * Private, so getInstance is the only way in. Defaults are set before resetGame, which reads
     * the mode, lengths and difficulties to build the first number.
     */
    private ScreenManager() {
        running = true;
        started = false;
        screenState = 1;
        menuIndex = 0;
        memoryMode = true;

        memoryLength = 6;
        speedLength = 6;

        memoryDifficulty = 0;
        speedDifficulty = 0;

        letterPixels = null;
        digitPixels = null;
        phonePixels = null;
        keyboardPixels = null;

        // -1 matches no girl index, so the no-repeat checks exclude nothing until real picks are
        // stored.
        recentGirls = new int[3];
        recentGirls[0] = recentGirls[1] = recentGirls[2] = -1;
        // one slot for each entry of soundNames and soundSizes
        soundData = new byte[soundNames.length][];
        soundOn = true;

        resetGame();

        // The thread starts at once and first sees playing false, so it idles until a game starts
        // or the logo times out.
        animThread = new AnimThread();
        if (animThread != null) {
            animThread.start();
        }
    }

    /**
     * Timing loop that advances the game: it ticks every 15 ms while a game is playing and polls
     * every 100 ms otherwise. It changes shared state and forces paints with repaint plus
     * serviceRepaints, so each step is on screen before the next sleep.
     */
    private final class AnimThread extends Thread {

        /**
         * Cleared by stopRunning; the outer loop and both waiting loops test it.
         */
        private boolean active = true;

        public synchronized void stopRunning() {
            active = false;
        }

        public void run() {
            try {
                while (active) {
                    Thread.sleep(15);
                    // The canvas was hidden mid-game: play is paused, the thread waits in 300 ms
                    // steps until it is shown again, and then resetToMenu sets playing back on and
                    // forces a full repaint.
                    if (!isShown() && playing) {
                        pause();

                        while (active && !isShown()) {
                            Thread.sleep(300);
                        }

                        resetToMenu();
                        repaint();
                        serviceRepaints();
                    }
                    if (playing) {
                        switch (screenState) {
                            case 0:
                                // Countdown phase: three frames 800 ms apart with countdown 0, 1
                                // and 2, which paint shows as READY, SET and GO; countdown then
                                // reaches 3 and the game resumes.
                                if (countdown < 3) {
                                    countdown = 0;
                                    while (countdown < 3) {
                                        repaint();
                                        serviceRepaints();
                                        Thread.sleep(800);
                                        countdown++;
                                    }
                                    resumeGame();
                                } else {
                                    needsRedraw = true;
                                    if (callPending) {
                                        // Equal strings mean the right number. The photo loads on
                                        // its own thread so the ringing below is not held up; for
                                        // girlIndex 4 it tries /p/05.jpg and then /p/05.png, and
                                        // for girlIndex 12 it tries /p/13.jpg.
                                        if (dialedNumber.compareTo(enteredNumber) == 0) {
                                            new Thread() {

                                                public void run() {
                                                    girlPhoto = null;
                                                    try {
                                                        girlPhoto = Image.createImage("/p/" + (girlIndex < 9 ? "0" : "") + (girlIndex + 1) + ".jpg");
                                                    } catch (Throwable e) {
                                                        try {
                                                            girlPhoto = Image.createImage("/p/" + (girlIndex < 9 ? "0" : "") + (girlIndex + 1) + ".png");
                                                        } catch (Throwable tt) {
                                                        }
                                                    }
                                                }
                                            }.start();
                                        } else {
                                            girlPhoto = null;
                                        }
                                        // A dial tone, then ten 500 ms frames, five seconds in
                                        // all, with blink on for even x. A ring plays at x = 4, 6
                                        // and 8, so three rings follow a quiet start.
                                        playSound(13, 1);
                                        for (int x = 0; x < 10; x++) {
                                            if (x % 2 == 0) {
                                                if (x > 3) {
                                                    playSound(12, 1);
                                                }
                                                blink = true;
                                            } else {
                                                blink = false;
                                            }
                                            repaint();
                                            serviceRepaints();
                                            Thread.sleep(500);
                                        }
                                        // The result screen is chosen only after the ringing. A
                                        // wrong number shows screen 3 only if the game was not
                                        // paused meanwhile, and paint does the one-time result
                                        // action because justEntered is set.
                                        if (dialedNumber.compareTo(enteredNumber) == 0) {
                                            screenState = 2;
                                            justEntered = true;
                                        } else if (playing) {
                                            screenState = 3;
                                            justEntered = true;
                                        }
                                        callPending = false;
                                        repaint();
                                        serviceRepaints();
                                    } else if (numberShown) {
                                        if (digitIndex == -1) {
                                            digitIndex = 0;
                                        }
                                        if (digitIndex < dialedNumber.length()) {
                                            // The digit's value plus KEY_NUM0 is the code of its
                                            // key, as in keyPressed.
                                            setKeyPosition(dialedNumber.charAt(digitIndex) - '0' + KEY_NUM0, true);
                                        }
                                        repaint();
                                        serviceRepaints();

                                        // In memory mode there is no wait once all digits are
                                        // shown, so the number phase ends at once; in speed mode
                                        // the last wait gives the player time for the final digit.
                                        if (!memoryMode || digitIndex < dialedNumber.length()) {
                                            Thread.sleep(callDelay);
                                        }
                                        // All digits shown: leave the number phase and start the
                                        // deadline clock that the speed-mode check below reads.
                                        if (digitIndex == dialedNumber.length()) {
                                            numberShown = false;
                                            lastTime = System.currentTimeMillis();
                                        } else {
                                            // Speed mode: after the wait for digit digitIndex, the
                                            // player must have keyed digitIndex + 1 digits; with
                                            // digitIndex 2 and only two digits entered, the game
                                            // ends as too slow.
                                            if (!memoryMode && enteredNumber.length() < digitIndex + 1 && playing && countdown >= 3) {
                                                screenState = 4;
                                                justEntered = true;
                                                callPending = false;
                                                repaint();
                                                serviceRepaints();
                                            }
                                            if (digitIndex != -1) {
                                                digitIndex++;
                                            }
                                        }
                                    } else if (!memoryMode && System.currentTimeMillis() > lastTime + callDelay && playing && countdown >= 3) {
                                        // Speed mode after the number: the dial key must come
                                        // within callDelay of the end of the number phase, or the
                                        // game ends as too slow.
                                        screenState = 4;
                                        justEntered = true;
                                        callPending = false;
                                        repaint();
                                        serviceRepaints();
                                    }
                                    if (keyFlashing) {
                                        // Walks down from the oldest end, freeing expired entries.
                                        // echoCount only shrinks here, so the ones kept are those
                                        // in the lower slots. keyPressed adds echoes under the
                                        // same lock.
                                        synchronized (ScreenManager.this) {
                                            for (int x = echoCount - 1; x >= 0; x--) {
                                                if (System.currentTimeMillis() > echoExpiry[x]) {
                                                    echoExpiry[x] = 0;
                                                    echoCount--;
                                                }
                                            }
                                            if (echoCount == 0) {
                                                keyFlashing = false;
                                            }
                                        }
                                        repaint();
                                        serviceRepaints();
                                    }
                                }
                                break;
                        }
                    } else {
                        // Idle while not playing: only the logo timer acts, polled every 100 ms,
                        // and the loop ends when a game starts or the thread is stopped.
                        while (active && !playing) {
                            // the logo screen falls through to the menu after three seconds
                            if (screenState == 7
                                    && !justEntered
                                    && (lastTime + 3000 < System.currentTimeMillis())) {
                                // lastTime was set by paint on the logo's first frame; resetting
                                // it to Long.MAX_VALUE keeps the check from firing again.
                                screenState = 1;
                                justEntered = false;
                                needsRedraw = true;
                                lastTime = Long.MAX_VALUE;
                                repaint();
                            }
                            Thread.sleep(100);
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Prepares a new round from the current mode's length and difficulty: it clears per-round
     * flags and echoes, sets the per-digit time and the visible window, and draws a fresh target
     * number. The caller sets screenState, countdown and playing.
     */
    private void resetGame() {
        numberShown = true;
        callPending = false;
        blink = false;
        keyFlashing = false;
        paused = false;
        keyCodeLimit = 58;
        pressX = 0;
        pressY = 0;
        digitIndex = -1;
        keyPixelX = 0;
        keyPixelY = 0;
        lastTime = Long.MAX_VALUE;
        // The per-digit time shrinks with length and difficulty: length 6 at difficulty 0 gives
        // 2000 - 6 × 50 = 1700 ms, and length 30 at difficulty 2 gives 2000 - 3000, clamped to 0
        // below.
        callDelay = 2000 - (memoryMode ? memoryLength : speedLength) * stepDelays[memoryMode ? memoryDifficulty : speedDifficulty];
        callDelay = callDelay > 0 ? callDelay : 0;
        // Ten echo slots; keyPressed caps echoCount at this length.
        echoExpiry = new long[10];
        echoKeys = new int[10];
        echoCount = 0;
        // -1 makes the next help or credits paint measure its text.
        helpScroll = -1;
        helpMaxScroll = 0;
        digitWindow = visibleDigits[memoryMode ? memoryDifficulty : speedDifficulty];
        dialedNumber = "";
        Random random = new Random();
        // first digit is odd, no digit repeats the one before it
        int digit = Math.abs(random.nextInt()) % girlNames.length % 10 | 1;
        // For a random value of 40 the first digit is 40 % 17 = 6, then 6 % 10 = 6, then 6 | 1 =
        // 7.
        dialedNumber = dialedNumber + digit;
        // Adds length - 1 more digits, so length 6 gives a six-digit number; each is redrawn until
        // it differs from the one before.
        for (int count = memoryMode ? memoryLength : speedLength; count > 1; count--) {
            int next;
            do {
                next = Math.abs(random.nextInt()) % girlNames.length % 10;
            } while (next == digit);
            digit = next;
            dialedNumber = dialedNumber + next;
        }
        enteredNumber = "";
    }

    /**
     * Builds the instance on the first call, which also starts its animation thread; later calls
     * return the same object until dispose clears it.
     */
    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    /**
     * Drops the shared instance so the next getInstance builds a fresh one, and stops the
     * animation thread.
     */
    public void dispose() {
        instance = null;
        running = false;
        if (animThread != null) {
            animThread.stopRunning();
        }
    }

    /**
     * Loads saved settings and tries the logo as JPEG, then PNG; it opens on the logo screen if
     * either loads, or on the menu if neither does, then starts background sample loading. Returns
     * this so it can be chained after getInstance.
     */
    public ScreenManager initialize() {
        loadSettings();
        screenState = 1;
        justEntered = false;
        girlPhoto = null;
        try {
            girlPhoto = Image.createImage("/m/logo.jpg");
            screenState = 7;
            justEntered = true;
        } catch (Throwable e) {
            try {
                girlPhoto = Image.createImage("/m/logo.png");
                screenState = 7;
                justEntered = true;
            } catch (Throwable e1) {
            }
        }
        needsRedraw = true;
        selectFlash = false;
        valueFlash = false;
        playing = false;
        // preload the sound samples in the background
        new Thread() {

            public void run() {
                try {
                    try {
                        // Waits 200 ms before the first read, then 250 ms between samples.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    for (byte index = 0; index < soundNames.length; index++) {
                        if (soundData[index] == null) {
                            try {
                                InputStream resourceAsStream = getClass().getResourceAsStream("/s/" + soundNames[index] + ".wav");
                                // The buffer is made even when the resource is missing, so the
                                // slot stops being null and playSound does not try again.
                                soundData[index] = new byte[soundSizes[index]];
                                if (resourceAsStream != null) {
                                    readSample(resourceAsStream, soundData[index]);
                                }
                            } catch (IOException e) {
                            }
                        }
                        Thread.sleep(250);
                    }
                } catch (Throwable e) {
                }
            }
        }.start();
        return this;
    }

    /**
     * Draws the screen named by screenState. Synchronized with keyPressed, so input and drawing do
     * not interleave. Any exception ends the frame quietly through the outer catch.
     */
    public synchronized void paint(Graphics graphics) {
        try {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // bitmaps are converted once into raw 4444 ARGB pixel arrays
            if (letterPixels == null) {
                // The letter strip is 11 pixels wide and 364 high: 26 glyphs of 14 rows for a to
                // z, and 11 × 364 = 4004 shorts.
                DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(Image.createImage(11, 364).getGraphics());
                imageGraphics.drawImage(Image.createImage("/m/font_letters_v.png"), 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                letterPixels = new short[4004];
                imageGraphics.getPixels(letterPixels, 0, 11, 0, 0, 11, 364, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            if (digitPixels == null) {
                // The digit strip is 11 × 154, eleven 14-row glyphs: 0 to 9 plus the mask glyph
                // that drawDialedNumber uses.
                DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(Image.createImage(11, 154).getGraphics());
                imageGraphics.drawImage(Image.createImage("/m/font_numbers_v.png"), 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                digitPixels = new short[1694];
                imageGraphics.getPixels(digitPixels, 0, 11, 0, 0, 11, 154, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            if (phonePixels == null) {
                // The phone is 32 × 78, two 39-row frames stacked, and 32 × 78 = 2496. If neither
                // image loads, the pixels come from the blank work image.
                DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(Image.createImage(32, 78).getGraphics());
                try {
                    imageGraphics.drawImage(Image.createImage("/m/phone.jpg"), 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                } catch (Throwable e) {
                    try {
                        imageGraphics.drawImage(Image.createImage("/m/phone.png"), 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                    } catch (Throwable e1) {
                    }
                }
                phonePixels = new short[2496];
                imageGraphics.getPixels(phonePixels, 0, 32, 0, 0, 32, 78, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            if (keyboardPixels == null) {
                // The keypad is 135 × 90 = 12150 pixels; key tiles are cut out of it by offset.
                DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(Image.createImage(135, 90).getGraphics());
                try {
                    imageGraphics.drawImage(Image.createImage("/m/keyboard.jpg"), 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                } catch (Throwable e) {
                    try {
                        imageGraphics.drawImage(Image.createImage("/m/keyboard.png"), 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                    } catch (Throwable e1) {
                    }
                }
                keyboardPixels = new short[12150];
                imageGraphics.getPixels(keyboardPixels, 0, 135, 0, 0, 135, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            // A full clear happens only when asked for; otherwise the screens below draw over what
            // is already there, which the menu relies on for its one-entry flash redraws.
            if (needsRedraw) {
                graphics.setColor(0xFF333333);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
            if (screenState > 0) {
                switch (screenState) {
                    case 1: {
                        // The title image is reloaded on each full redraw rather than kept.
                        if (needsRedraw) {
                            Image title = null;
                            try {
                                title = Image.createImage("/m/title_dress.jpg");
                            } catch (Throwable e) {
                                try {
                                    title = Image.createImage("/m/title_dress.png");
                                } catch (Throwable e1) {
                                }
                            }
                            if (title != null) {
                                graphics.drawImage(title, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        int y = 15;
                        // Colour for the flash frame: value changes use dark red, moves use
                        // yellow, and a full redraw draws every entry in yellow.
                        if (valueFlash) {
                            graphics.setColor(152, 2, 51);
                        }
                        if (needsRedraw || selectFlash) {
                            graphics.setColor(255, 255, 0);
                        }
                        // && binds tighter than ||, so an entry is drawn on a full redraw, or in a
                        // flash frame when it is the selected one.
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 0) {
                            graphics.drawString("start game", 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        // Rows are 20 px apart from y = 15, with a 50 px step before help; the
                        // highlight below adds 30 for entries 6 and 7, so help sits at 15 + 6 × 20
                        // + 30 = 165 in both places.
                        y += 20;
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 1) {
                            // Level is length minus 5, so length 6 is level 1 and 35 is level 30.
                            graphics.drawString("level " + ((memoryMode ? memoryLength : speedLength) - 6 + 1), 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        y += 20;
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 2) {
                            graphics.drawString("mode " + (memoryMode ? "memory" : "speed"), 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        y += 20;
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 3) {
                            graphics.drawString("difficulty " + ((memoryMode ? memoryDifficulty : speedDifficulty) + 1), 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        y += 20;
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 4) {
                            graphics.drawString("sound " + (isSoundOff() ? "off" : "on"), 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        y += 20;
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 5) {
                            graphics.drawString("credits", 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        y += 50;
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 6) {
                            graphics.drawString("help", 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        y += 20;
                        if (needsRedraw || (valueFlash || selectFlash) && menuIndex == 7) {
                            graphics.drawString("exit", 8, y, Graphics.TOP | Graphics.LEFT);
                        }
                        // highlight the selected entry
                        if (!valueFlash && !selectFlash) {
                            // Outside a flash frame the selected entry is redrawn in green at 15 +
                            // menuIndex × 20.
                            graphics.setColor(0, 255, 0);
                            switch (menuIndex) {
                                case 0:
                                    graphics.drawString("start game", 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 1:
                                    graphics.drawString("level     ", 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawString("level " + ((memoryMode ? memoryLength : speedLength) - 6 + 1), 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 2:
                                    graphics.drawString("mode       ", 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawString("mode " + (memoryMode ? "memory" : "speed"), 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 3:
                                    graphics.drawString("difficulty  ", 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawString("difficulty " + ((memoryMode ? memoryDifficulty : speedDifficulty) + 1), 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 4:
                                    graphics.drawString("sound    ", 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawString("sound " + (isSoundOff() ? "off" : "on"), 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 5:
                                    graphics.drawString("credits", 8, 15 + menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 6:
                                    graphics.drawString("help", 8, 15 + menuIndex * 20 + 30, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 7:
                                    graphics.drawString("exit", 8, 15 + menuIndex * 20 + 30, Graphics.TOP | Graphics.LEFT);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The menu is fully drawn now; later paints only touch the selected entry
                        // until something asks for a full redraw.
                        needsRedraw = false;
                        break;
                    }
                    // Photo and logo screens: the image is centred in a 175 × 207 area, so a photo
                    // 120 pixels wide starts at x = 27.
                    case 2:
                    case 7:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                        if (girlPhoto != null) {
                            graphics.drawImage(girlPhoto, (175 - girlPhoto.getWidth()) / 2, (207 - girlPhoto.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        } else if (screenState == 7) {
                            screenState = 1;
                            justEntered = false;
                            needsRedraw = true;
                            repaint();
                            serviceRepaints();
                        }
                        // First frame only: the photo screen plays the correct-call sound and
                        // moves to the next level, while the logo screen starts the three-second
                        // timer that AnimThread checks.
                        if (justEntered) {
                            if (screenState == 2) {
                                playSound(11, 1);
                                nextLevel();
                            } else {
                                lastTime = System.currentTimeMillis();
                            }
                            justEntered = false;
                        }
                        break;
                    // Result screens for a wrong number or a time-out, with centred text at y 75
                    // and 125; the wrong-call sound plays on the first frame only.
                    case 3:
                    case 4: {
                        graphics.setColor(0x333333);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setColor(255, 255, 0);
                        Font font;
                        graphics.setFont(font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        String message = "Wrong number !";
                        if (screenState == 4) {
                            message = "Sorry, too slow !";
                        }
                        graphics.drawString(message, (175 - font.stringWidth(message)) / 2, 75, Graphics.TOP | Graphics.LEFT);
                        String retry = "Please try again";
                        graphics.drawString(retry, (175 - font.stringWidth(retry)) / 2, 125, Graphics.TOP | Graphics.LEFT);
                        if (justEntered) {
                            playSound(10, 1);
                            justEntered = false;
                        }
                        break;
                    }
                    // Help and credits: a title, a rule under it, then word-wrapped text with its
                    // scroll state in helpScroll and helpMaxScroll, and a MENU label.
                    case 5:
                    case 6: {
                        graphics.setColor(0x333333);
                        graphics.fillRect(0, 0, 176, 208);
                        Font font;
                        graphics.setFont(font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        graphics.setColor(0, 255, 0);
                        graphics.drawString(screenState == 5 ? "HELP" : "CREDITS", 4, 5, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(255, 255, 255);
                        // The rule sits 2 px below the title line.
                        int y = 5 + font.getHeight() + 2;
                        graphics.drawLine(2, y, 173, y);
                        graphics.setColor(255, 255, 0);
                        String text;
                        if (screenState == 5) {
                            text = "<p><i>Memory Mode</i>\n Memorize the phone number, dial it and hit the phone's dial key to call the girl. The DIFFICULTY setting allows you to change the number of visual digits on the display.\n <p><i>Speed Mode</i>\n Watch the digit dialed and press the corresponding phone key quickly. Higher levels and/or difficulty setting give you less time to press the key. When the number is complete, press the dial key to call the girl.\n <r>Good Luck ! ";
                        } else {
                            text = "\n <p>Coding ......... Alex Morgan\n <p>Graphics ..... Jamie Lee\n <p>Sounds ........ Sam Taylor\n <p>Models .......... Example Models\n \n \n <c>(c) 2004 Example Studio\n <c>All rights reserved\n <c>www.studio.example ";
                        }
                        // word wrapping with simple markup: <p> indent, <l> left, <c> centre, <r> right, <i>...</i> italic
                        int x = 4;
                        y += 5;
                        boolean resetFont = true;
                        if (helpScroll == -1) {
                            helpMaxScroll = 0;
                        }
                        int line = 0;
                        while (text.length() > 0) {
                            if (resetFont) {
                                graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                resetFont = false;
                            }
                            int space;
                            // Each word must be followed by a space, and both texts end with one;
                            // without it, indexOf gives -1, substring throws, and the outer catch
                            // drops the rest of the frame. A word may end in a newline, which is
                            // handled below.
                            String word = text.substring(0, space = text.indexOf(' '));
                            text = text.substring(space + 1);
                            if (word.startsWith("<p>")) {
                                word = word.substring(3);
                                // <p> indents by 2 px from the current x.
                                x += 2;
                            }
                            if (word.startsWith("<l>")) {
                                word = word.substring(3);
                                x = 4;
                            }
                            // Centres the rest of the line: the width of this word plus the text
                            // up to the next newline, inside the 167 px between x 4 and 171.
                            if (word.startsWith("<c>")) {
                                word = word.substring(3);
                                x = 4 + (167 - font.stringWidth(word + " "
                                        + text.substring(0, text.indexOf("\n") != -1 ? text.indexOf("\n") : text.trim().length())))
                                        / 2;
                            }
                            // Right-aligns the rest of the line so it ends at x 171.
                            if (word.startsWith("<r>")) {
                                word = word.substring(3);
                                x = 171 - font.stringWidth(word + " "
                                        + text.substring(0, text.indexOf("\n") != -1 ? text.indexOf("\n") : text.trim().length()));
                            }
                            if (word.startsWith("<i>")) {
                                word = word.substring(3);
                                // Bold and italic. resetFont returns to the plain
                                // font after the word that holds </i>.
                                graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
                            }
                            int italicEnd;
                            if ((italicEnd = word.indexOf("</i>")) != -1) {
                                resetFont = true;
                                word = word.substring(0, italicEnd) + word.substring(italicEnd + 4);
                            }
                            int wordWidth;
                            if (x + (wordWidth = font.stringWidth(word)) > 171) {
                                x = 4;
                                if (line >= helpScroll) {
                                    y += font.getHeight() + 2;
                                }
                                line++;
                                // Measuring pass: each break at or below the bottom limit adds a
                                // line to scroll.
                                if (helpScroll == -1 && y >= 182) {
                                    helpMaxScroll++;
                                }
                            }
                            // Only words above y 182 and on lines at or after helpScroll are
                            // drawn; trim drops the newline.
                            if (y < 182 && line >= helpScroll) {
                                graphics.drawString(word.trim(), x, y, Graphics.TOP | Graphics.LEFT);
                            }
                            // A word ending in a newline ends the paragraph, and the next word
                            // starts a new line at x 4. The check on the remaining text keeps a
                            // break after the last word from adding a scroll line.
                            if (word.endsWith("\n")) {
                                x = 4;
                                if (line >= helpScroll) {
                                    y += font.getHeight() + 2;
                                }
                                line++;
                                if (helpScroll == -1 && y >= 182 && text.trim().length() > 0) {
                                    helpMaxScroll++;
                                }
                                continue;
                            }
                            // A 2 px gap between words.
                            x += wordWidth + 2;
                        }
                        if (helpScroll == -1) {
                            helpScroll = 0;
                        }
                        // scroll arrows
                        if (helpScroll > 0) {
                            // A small up arrow at the right edge while lines are scrolled off the
                            // top; the down arrow below shows while more remain.
                            graphics.drawLine(172, 32, 172, 36);
                            graphics.drawLine(171, 33, 173, 33);
                        }
                        if (helpScroll < helpMaxScroll) {
                            graphics.drawLine(172, 174, 172, 178);
                            graphics.drawLine(171, 177, 173, 177);
                        }
                        Font menuFont;
                        graphics.setFont(menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        graphics.setColor(0, 0, 255);
                        // The label is right-aligned to x 171; keyPressed returns to the menu on
                        // code -7 from these screens.
                        graphics.drawString("MENU", 171 - menuFont.stringWidth("MENU"), 187, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Game screen (state 0): backdrop, phone and the girl's name, then the countdown,
                // the number being shown, or the entry and key echoes.
                graphics.setColor(0xFFFFFFFF);
                if (gameBackground == null) {
                    try {
                        gameBackground = Image.createImage("/m/ingame.jpg");
                    } catch (Throwable e) {
                        try {
                            gameBackground = Image.createImage("/m/ingame.png");
                        } catch (Throwable e1) {
                        }
                    }
                }
                if (gameBackground != null) {
                    graphics.drawImage(gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (phonePixels != null) {
                    // blink selects the lower frame: 1248 = 32 × 39, the offset of the second
                    // 39-row half of the 32-wide phone strip.
                    directGraphics.drawPixels(phonePixels, false, blink ? 1248 : 0, 32, 0, 0, 32, 39, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                // The name is drawn in the letter bitmap font at x 37, y 6.
                drawText(directGraphics, girlNames[girlIndex], 37, 6);
                if (countdown < 3) {
                    Font font;
                    graphics.setFont(font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    graphics.setColor(0, 0, 0);
                    graphics.drawString("LEVEL " + ((memoryMode ? memoryLength : speedLength) - 6 + 1), 37, 22, Graphics.TOP | Graphics.LEFT);
                    String message;
                    switch (countdown) {
                        case 0:
                            message = "READY ?";
                            break;
                        case 1:
                            message = "SET ?";
                            break;
                        case 2:
                            message = "GO !";
                            break;
                        default:
                            message = "error";
                            break;
                    }
                    graphics.drawString(message, 105, 22, Graphics.TOP | Graphics.LEFT);
                } else if (numberShown) {
                    // All digits shown: prompt to call, except in memory mode once the player has
                    // started keying.
                    if (digitIndex == dialedNumber.length() && (!memoryMode || enteredNumber.length() == 0)) {
                        drawText(directGraphics, "call me now", 37, 22);
                    } else {
                        // Memory mode shows the number itself; speed mode shows what the player
                        // has keyed so far.
                        if (memoryMode) {
                            drawDialedNumber(directGraphics, dialedNumber, 37, 22);
                        } else {
                            drawDigits(directGraphics, enteredNumber, 37, 22);
                        }
                        if (digitIndex <= 57) {
                            // Highlights the shown digit's key: a 44 × 23 tile copied from
                            // keyPixelY × 135 + keyPixelX in the keypad strip to the matching
                            // spot, offset by (20, 113).
                            directGraphics.drawPixels(keyboardPixels, false, keyPixelY * 135 + keyPixelX, 135, 20 + keyPixelX, 113 + keyPixelY, 44, 23, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                    }
                } else {
                    // After the number phase, memory mode shows the keyed digits once there are
                    // any.
                    if (memoryMode && enteredNumber.length() != 0) {
                        drawDigits(directGraphics, enteredNumber, 37, 22);
                    } else {
                        drawText(directGraphics, "call me now", 37, 22);
                    }
                    if (keyFlashing && keyboardPixels != null) {
                        // Draws each live echo: setKeyPosition turns the stored key code into
                        // pressX/pressY, and the tile at that offset is copied like the highlight
                        // above.
                        for (int x = 0; x < echoCount; x++) {
                            setKeyPosition(echoKeys[x], false);
                            directGraphics.drawPixels(keyboardPixels, false, pressY * 135 + pressX, 135, 20 + pressX, 113 + pressY, 44, 23, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Draws lowercase letters and digits as 11 × 14 bitmap glyphs 12 px apart; spaces and other
     * characters leave a gap. Glyph c starts at (c - 'a') × 154 in the strip, so 'c' starts at
     * 308, the top of its 14-row cell.
     */
    private void drawText(DirectGraphics graphics, String text, int x, int y) {
        if (letterPixels != null) {
            for (int pos = 0; pos < text.length(); pos++) {
                char c;
                if ((c = text.charAt(pos)) != ' ') {
                    if (c >= 'a' && c <= 'z') {
                        graphics.drawPixels(letterPixels, false, (c - 'a') * 11 * 14, 11, x, y, 11, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    } else if (c >= '0' && c <= '9') {
                        graphics.drawPixels(digitPixels, false, (c - '0') * 11 * 14, 11, x, y, 11, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
                x += 12;
            }
        }
    }

    /**
     * Memory-mode number display: each call plays the tone for the digit at digitIndex, then draws
     * at most ten digits ending at digitIndex. digitIndex must index a digit of number, or
     * parseInt or substring throws.
     */
    private void drawDialedNumber(DirectGraphics graphics, String number, int x, int y) {
        if (number != null && digitPixels != null) {
            // first keeps the row at ten glyphs: with digitIndex 12 the row runs from digit 3 to
            // digit 12.
            int first = digitIndex - 9;
            int pos = first < 0 ? 0 : first;
            // Digits before firstVisible are masked. With digitWindow 3 and digitIndex 5,
            // firstVisible is 2, so digits 0 and 1 show the mask glyph and 2 to 5 are readable;
            // with digitWindow 0 only the current digit is readable.
            int hidden = digitIndex - digitWindow;
            int firstVisible = hidden < 0 ? 0 : hidden;
            playSound(Integer.parseInt(number.substring(digitIndex, digitIndex + 1)), 1);
            if (memoryMode && numberShown) {
                // digits that fell out of the visible window are masked
                for (; pos <= digitIndex; pos++) {
                    if (pos >= firstVisible) {
                        graphics.drawPixels(digitPixels, false, (number.charAt(pos) - '0') * 11 * 14, 11, x, y, 11, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    } else {
                        // 1540 = 10 × 154, the eleventh glyph of the digit strip, after 9.
                        graphics.drawPixels(digitPixels, false, 1540, 11, x, y, 11, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    x += 12;
                    // Stops drawing as soon as the game is paused.
                    if (!playing) {
                        return;
                    }
                }
                return;
            }
            for (; pos < number.length(); pos++) {
                graphics.drawPixels(digitPixels, false, (number.charAt(pos) - '0') * 11 * 14, 11, x, y, 11, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                x += 12;
                if (!playing) {
                    return;
                }
            }
        }
    }

    /**
     * Draws the last ten keyed digits: with 13 entered it shows positions 3 to 12.
     */
    private void drawDigits(DirectGraphics graphics, String number, int x, int y) {
        if (digitPixels != null) {
            int first = number.length() - 10;
            for (int pos = first < 0 ? 0 : first; pos < number.length(); pos++) {
                graphics.drawPixels(digitPixels, false, (number.charAt(pos) - '0') * 11 * 14, 11, x, y, 11, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                x += 12;
            }
        }
    }

    /**
     * Called by AnimThread after the countdown; needsRedraw asks for a full clear.
     */
    private void resumeGame() {
        playing = true;
        needsRedraw = true;
    }

    /**
     * shown = true sets the tile for the digit being shown to the player; shown = false sets the
     * tile for a key the player pressed. The pound and star keys only have a pressed tile.
     */
    public void setKeyPosition(int key, boolean shown) {
        switch (key) {
            case KEY_POUND:
                if (!shown) {
                    pressX = 87;
                    pressY = 67;
                }
                break;
            case KEY_STAR:
                if (!shown) {
                    pressX = 0;
                    pressY = 67;
                }
                break;
            case KEY_NUM0:
                // Shown tiles go to keyPixelX/keyPixelY, read by paint for the number display;
                // pressed tiles go to pressX/pressY, read when echoes are drawn.
                if (shown) {
                    keyPixelX = 43;
                    keyPixelY = 67;
                    break;
                }
                pressX = 43;
                pressY = 67;
                break;
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                key -= KEY_NUM1;
                if (shown) {
                    // Column offsets for key 1 to 9 after subtracting KEY_NUM1. Key 5 gives key = 4,
                    // column 1, x = 44 + 4 = 48, row 1, y = 23. The extra 4 and 1 pixels line the
                    // tiles up with the keypad drawing.
                    keyPixelX = key % 3 * 44 + (key % 3 == 1 ? 4 : 0) + (key % 3 == 2 ? 1 : 0);
                    keyPixelY = key / 3 * 23;
                    break;
                }
                pressX = key % 3 * 44 + (key % 3 == 1 ? 4 : 0) + (key % 3 == 2 ? 1 : 0);
                pressY = key / 3 * 23;
                break;
            default:
                break;
        }
    }

    /**
     * A held key repeats as fresh presses, so each repeat can add another digit and another echo.
     */
    public synchronized void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Handles a key for the current screen. On the menu, help and result screens it changes screen
     * or menu state; in a game it records digits, dial, end and clear keys and echoes, and the
     * timing thread acts on them.
     */
    public synchronized void keyPressed(int keyCode) {
        if (screenState > 0) {
            switch (screenState) {
                case 1:
                    switch (keyCode) {
                        // Codes -5 and 3 pick the selected entry. Starting a game resets the round
                        // and sets playing, so AnimThread begins the countdown.
                        case -5:
                        case 3:
                            if (menuIndex == 0) {
                                screenState = 0;
                                countdown = 0;
                                resetGame();
                                playing = true;
                                break;
                            }
                            if (menuIndex == 7) {
                                // Settings are saved before the MIDlet exits.
                                saveSettings();
                                CGMIDlet.instance.exitApp();
                                break;
                            }
                            if (menuIndex == 6) {
                                // helpScroll -1 makes the first paint measure the text.
                                screenState = 5;
                                helpScroll = -1;
                                break;
                            }
                            if (menuIndex == 5) {
                                screenState = 6;
                                helpScroll = -1;
                            }
                            break;
                        // Codes -4 and -3 step the selected value up and down. Mode toggles with a
                        // full redraw, since the level and difficulty rows then show the other
                        // mode's values; other changes flash the entry for one frame first.
                        // Lengths wrap within 6 to 35 (35 + 1 gives 6, 6 - 1 gives 35), and
                        // difficulties within 0 to 2.
                        case -4:
                            if (menuIndex == 2) {
                                memoryMode = !memoryMode;
                                needsRedraw = true;
                                break;
                            }
                            valueFlash = true;
                            repaint();
                            serviceRepaints();
                            valueFlash = false;
                            if (menuIndex == 4) {
                                toggleSound();
                                break;
                            }
                            if (menuIndex == 1) {
                                if (memoryMode) {
                                    memoryLength++;
                                    memoryLength = memoryLength <= 35 ? memoryLength : 6;
                                    break;
                                }
                                speedLength++;
                                speedLength = speedLength <= 35 ? speedLength : 6;
                                break;
                            }
                            if (menuIndex == 3) {
                                if (memoryMode) {
                                    memoryDifficulty = (memoryDifficulty + 1) % 3;
                                    break;
                                }
                                speedDifficulty = (speedDifficulty + 1) % 3;
                            }
                            break;
                        case -3:
                            if (menuIndex == 2) {
                                memoryMode = !memoryMode;
                                needsRedraw = true;
                                break;
                            }
                            valueFlash = true;
                            repaint();
                            serviceRepaints();
                            valueFlash = false;
                            if (menuIndex == 4) {
                                toggleSound();
                                break;
                            }
                            if (menuIndex == 1) {
                                if (memoryMode) {
                                    memoryLength--;
                                    memoryLength = memoryLength >= 6 ? memoryLength : 35;
                                    break;
                                }
                                speedLength--;
                                speedLength = speedLength >= 6 ? speedLength : 35;
                                break;
                            }
                            if (menuIndex == 3) {
                                if (memoryMode) {
                                    // Adding 3 before subtracting keeps the result non-negative:
                                    // (0 + 3 - 1) % 3 = 2.
                                    memoryDifficulty = (memoryDifficulty + 3 - 1) % 3;
                                    break;
                                }
                                speedDifficulty = (speedDifficulty + 3 - 1) % 3;
                            }
                            break;
                        // -2 moves to the next entry and -1 to the previous one, wrapping at 8
                        // entries; the old entry is flashed first.
                        case -2:
                            selectFlash = true;
                            repaint();
                            serviceRepaints();
                            selectFlash = false;
                            menuIndex = (menuIndex + 1) % 8;
                            break;
                        case -1:
                            selectFlash = true;
                            repaint();
                            serviceRepaints();
                            selectFlash = false;
                            menuIndex = (menuIndex + 8 - 1) % 8;
                            break;
                        default:
                            break;
                    }
                    repaint();
                    break;
                // Any key on the photo or result screens starts a new round with the current
                // mode's length; after a correct call, nextLevel has already raised it.
                case 2:
                case 3:
                case 4:
                    screenState = 0;
                    countdown = 0;
                    resetGame();
                    playing = true;
                    break;
                case 5:
                case 6:
                    switch (keyCode) {
                        // -7 returns to the menu; -2 and -1 scroll a line down or up within 0 to
                        // helpMaxScroll.
                        case -7:
                            screenState = 1;
                            needsRedraw = true;
                            repaint();
                            break;
                        case -2:
                            if (helpMaxScroll > 0) {
                                helpScroll = helpScroll < helpMaxScroll ? helpScroll + 1 : helpMaxScroll;
                                needsRedraw = true;
                                repaint();
                            }
                            break;
                        case -1:
                            if (helpMaxScroll > 0) {
                                helpScroll = helpScroll >= 1 ? helpScroll - 1 : 0;
                                needsRedraw = true;
                                repaint();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    // Any key skips the logo.
                    screenState = 1;
                    justEntered = false;
                    needsRedraw = true;
                    repaint();
                    break;
                default:
                    break;
            }
        } else {
            // -7 in a game pauses it and returns to a fully redrawn menu.
            if (keyCode == -7) {
                screenState = 1;
                pause();
                needsRedraw = true;
                repaint();
            }
            // Input counts only in speed mode, or once the memory-mode number has finished
            // showing.
            if (!memoryMode || !numberShown) {
                switch (keyCode) {
                    case -11:
                        // end key
                        callPending = false;
                        repaint();
                        break;
                    case -10:
                        // dial key
                        callPending = true;
                        break;
                    case -8:
                        // clear key removes the last entered digit
                        if (!memoryMode && enteredNumber.length() != digitIndex + 1 || enteredNumber == null || enteredNumber.length() <= 0) {
                            break;
                        }
                        enteredNumber = enteredNumber.substring(0, enteredNumber.length() - 1);
                        repaint();
                        break;
                    case KEY_POUND:
                    case KEY_STAR:
                        // Star and pound are echoed on the keypad but add no digit.
                        pressX = 0;
                        if (keyCode == KEY_POUND) {
                            pressX = 87;
                        }
                        pressY = 67;
                        keyFlashing = true;
                        // Grows to at most ten; when full, the shift below overwrites the oldest
                        // echo.
                        echoCount = Math.min(echoCount + 1, echoKeys.length);
                        // Shifts the older echoes up one slot so that slot 0 holds the newest
                        // press. At most 10 echoes fit the arrays, and the oldest drops out.
                        for (int x = echoCount - 1; x > 0; x--) {
                            echoExpiry[x] = echoExpiry[x - 1];
                            echoKeys[x] = echoKeys[x - 1];
                        }
                        echoExpiry[0] = System.currentTimeMillis() + 350;
                        echoKeys[0] = keyCode;
                        repaint();
                        break;
                    case KEY_NUM0:
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9:
                        setKeyPosition(keyCode, false);
                        keyFlashing = true;
                        playSound(keyCode - KEY_NUM0, 1);
                        // Speed mode takes one digit per shown digit: it is appended only while
                        // enteredNumber is one short of digitIndex + 1, so a second press for the
                        // same digit is ignored. Digits are not checked until the call.
                        if (memoryMode || enteredNumber.length() == digitIndex) {
                            enteredNumber = enteredNumber + (keyCode - KEY_NUM0);
                        }
                        echoCount = Math.min(echoCount + 1, echoKeys.length);
                        for (int x = echoCount - 1; x > 0; x--) {
                            echoExpiry[x] = echoExpiry[x - 1];
                            echoKeys[x] = echoKeys[x - 1];
                        }
                        echoExpiry[0] = System.currentTimeMillis() + 350;
                        echoKeys[0] = keyCode;
                        repaint();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets playing, asks for a full redraw and selects the first menu entry; screenState is left
     * as it is.
     */
    public void resetToMenu() {
        needsRedraw = true;
        playing = true;
        menuIndex = 0;
    }

    /**
     * AnimThread's idle loop takes over once playing is false.
     */
    public synchronized void pause() {
        playing = false;
    }

    /**
     * Plays sample index, where 0 to 9 are digit tones. A missing sample is loaded here first, so
     * a call from paint or a key handler can block on the read. Failures are swallowed.
     */
    private void playSound(int index, int loops) {
        try {
            if (soundData[index] == null) {
                try {
                    InputStream resourceAsStream = getClass().getResourceAsStream("/s/" + soundNames[index] + ".wav");
                    soundData[index] = new byte[soundSizes[index]];
                    if (resourceAsStream != null) {
                        readSample(resourceAsStream, soundData[index]);
                    }
                } catch (IOException e) {
                }
            }
            if (soundData[index] != null) {
                // The sample plays as WAV. When sound is off the data
                // still loads, and a short sleep stands in for play time.
                if (sound == null) {
                    sound = new Sound(soundData[index], Sound.FORMAT_WAV);
                }
                sound.init(soundData[index], Sound.FORMAT_WAV);
                if (soundOn) {
                    sound.play(loops);
                } else {
                    Thread.sleep(200);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Reads the stream until the buffer is full or the stream ends, then closes it.
     */
    private static void readSample(InputStream stream, byte[] buffer) throws IOException {
        try {
            int total = 0;
            int count;
            // Stops when the buffer is full or read returns 0 or -1; a shorter file leaves the
            // rest of the buffer as it was.
            while (total < buffer.length && (count = stream.read(buffer, total, buffer.length - total)) > 0) {
                total += count;
            }
        } finally {
            stream.close();
        }
    }

    private void toggleSound() {
        // The sound setting is not written by saveSettings, so it does not persist.
        soundOn = !soundOn;
    }

    private boolean isSoundOff() {
        return !soundOn;
    }

    /**
     * Reads settings from a record store named after the MIDlet-Name property, without creating
     * it. Records 1 to 8 hold, one byte each, the mode flag, the two lengths, the two difficulties
     * and the three recent girls, in the order saveSettings writes them; the last girl played
     * becomes the current one.
     */
    private void loadSettings() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(CGMIDlet.instance.getAppProperty("MIDlet-Name"), false)) != null) {
                if (store.getNumRecords() > 0) {
                    memoryMode = store.getRecord(1)[0] == 1;
                    memoryLength = store.getRecord(2)[0];
                    speedLength = store.getRecord(3)[0];
                    memoryDifficulty = store.getRecord(4)[0];
                    speedDifficulty = store.getRecord(5)[0];
                    for (int x = 0; x < recentGirls.length; x++) {
                        recentGirls[x] = store.getRecord(6 + x)[0];
                    }
                    girlIndex = recentGirls[0];
                }
                store.closeRecordStore();
                store = null;
            }
        } catch (RecordStoreException e) {
            // Reached when the store cannot be opened, as when it does not exist yet: a girl not
            // among the three recent ones is picked and pushed to the front of the history.
            do {
                girlIndex = Math.abs(new Random().nextInt()) % girlNames.length;
            } while (girlIndex == recentGirls[0] || girlIndex == recentGirls[1] || girlIndex == recentGirls[2]);
            recentGirls[2] = recentGirls[1];
            recentGirls[1] = recentGirls[0];
            recentGirls[0] = girlIndex;
        }
    }

    /**
     * Called from paint on the first frame of the photo screen: picks a new girl outside the last
     * three, shifts the history, lengthens the current mode's number by one digit and saves.
     */
    public void nextLevel() {
        int length = (memoryMode ? memoryLength : speedLength) + 1;
        do {
            girlIndex = Math.abs(new Random().nextInt()) % girlNames.length;
        } while (girlIndex == recentGirls[0] || girlIndex == recentGirls[1] || girlIndex == recentGirls[2]);
        recentGirls[2] = recentGirls[1];
        recentGirls[1] = recentGirls[0];
        recentGirls[0] = girlIndex;
        if (length >= 0) {
            if (memoryMode) {
                memoryLength = length;
            } else {
                speedLength = length;
            }
            saveSettings();
        }
    }

    /**
     * Writes settings and girl history. A new store gets eight one-byte records added in order, so
     * they take ids 1 to 8, and later saves overwrite those ids; the order must match
     * loadSettings. Values are cast to byte, so -1 in the history reads back as -1.
     */
    private void saveSettings() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(CGMIDlet.instance.getAppProperty("MIDlet-Name"), true)) != null) {
                if (store.getNumRecords() == 0) {
                    byte[] record = new byte[1];
                    record[0] = memoryMode ? (byte) 1 : (byte) 0;
                    store.addRecord(record, 0, 1);
                    record[0] = (byte) memoryLength;
                    store.addRecord(record, 0, 1);
                    record[0] = (byte) speedLength;
                    store.addRecord(record, 0, 1);
                    record[0] = (byte) memoryDifficulty;
                    store.addRecord(record, 0, 1);
                    record[0] = (byte) speedDifficulty;
                    store.addRecord(record, 0, 1);
                    for (int x = 0; x < recentGirls.length; x++) {
                        record[0] = (byte) recentGirls[x];
                        store.addRecord(record, 0, 1);
                    }
                } else {
                    byte[] record = new byte[1];
                    record[0] = memoryMode ? (byte) 1 : (byte) 0;
                    store.setRecord(1, record, 0, 1);
                    record[0] = (byte) memoryLength;
                    store.setRecord(2, record, 0, 1);
                    record[0] = (byte) speedLength;
                    store.setRecord(3, record, 0, 1);
                    record[0] = (byte) memoryDifficulty;
                    store.setRecord(4, record, 0, 1);
                    record[0] = (byte) speedDifficulty;
                    store.setRecord(5, record, 0, 1);
                    for (int x = 0; x < recentGirls.length; x++) {
                        record[0] = (byte) recentGirls[x];
                        store.setRecord(6 + x, record, 0, 1);
                    }
                }
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
}
