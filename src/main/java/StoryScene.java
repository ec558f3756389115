/*
 * Plays a timed, image-based story sequence and then hands over to a GameScreen. prepare must run
 * first: it sets the image paths, sizes the shared image array and reads texts and records.
 * advanceStep is then called once per step up to getLength, loading one image per step and, on the
 * last step, the music and grid sizes that depend on images 0 and 3. During play, update walks
 * stateTable row by row on the timer and paint draws what the current stage asks for; an action
 * key skips straight to the game.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene extends Scene {

    private static final int STATE_MENU = 0;

    private static final int STATE_DREAM_STRIP = 1;
    private static final int STATE_DIALOGUE_ONE = 2;
    private static final int STATE_DREAM_ONE = 3;
    private static final int STATE_FADE_STRIP_1 = 4;
    private static final int STATE_GATE_STRIP = 5;

    private static final int STATE_DREAM_SUCCESS = 6;
    private static final int STATE_DIALOGUE_TWO = 7;
    private static final int STATE_DREAM_FAILURE = 8;
    private static final int STATE_DIALOGUE_TWO_KILL = 9;
    private static final int STATE_EGO_APPEAR = 10;
    private static final int STATE_START = 11;

    /**
     * Each row is a stage and how many milliseconds it lasts; every stage constant equals its row
     * number, and the rows before STATE_START add up to 18600 ms, so the game starts about 18.6
     * seconds after the first update unless a key skips it.
     */
    private static final int[][] stateTable = {
            // 类型,时间
            {STATE_MENU, 1000},
            {STATE_DREAM_STRIP, 400},
            {STATE_DIALOGUE_ONE, 4000},
            {STATE_DREAM_ONE, 4000},
            {STATE_FADE_STRIP_1, 200},
            {STATE_GATE_STRIP, 200},
            {STATE_DREAM_SUCCESS, 400},
            {STATE_DIALOGUE_TWO, 4000},
            {STATE_DREAM_FAILURE, 4000},
            {STATE_DIALOGUE_TWO_KILL, 200},
            {STATE_EGO_APPEAR, 200},
            {STATE_START, 200}
    };

    private String[] imagePaths;

    private String[] startLabels;
    private String[] endLabels;

    /**
     * The stage being painted; it is 0, the menu stage, until the first update loads row 0.
     */
    private int stage;
    /**
     * The next stateTable row to load; once it reaches the table length, stage stays at
     * STATE_START.
     */
    private int stageIndex;
    private Timer timer;

    private GameScreen2 screen;

    public StoryScene() {
        screen = GameScreen2.getInstance();
    }

    public final void prepare() {

        imagePaths = new String[]{"/menu.png",
                "/top.png",
                "/foot.png",
                "/gate.png",
                "/courtyard.png",
                "/dream_1.png",
                "/dream_2.png",
                "/dream_3.png",
                "/dream_4.png",
                "/A_open.png"};

        // getLength reads this array's length, so prepare must run before it; with ten paths it
        // reports 11 steps, the last being the music step.
        GameResources.images = new Image[imagePaths.length];

        startLabels = new String[2];
        endLabels = new String[2];
        try {
            startLabels[0] = GameResources.getText(3);
            startLabels[1] = GameResources.getText(4);
            endLabels[0] = GameResources.getText(5);
            endLabels[1] = GameResources.getText(6);

            GameResources.loadRecords();

        } catch (IOException e) {
            // On a failed read the error is reported and any labels after the failing one stay
            // null.
            screen.reportError(e, this.getClass().getName());
        }

        // A zero length makes the first update call load row 0 straight away.
        timer = new Timer(0);

    }



    public final int getLength() {
        return GameResources.images.length + 1;
    }

    public final boolean advanceStep(int index) {

        // Steps 0 to 9 each load one image; on an IOException the error is reported and false is
        // returned for that step.
        if (index < GameResources.images.length) {
            try {
                GameResources.images[index] = GameResources.loadImage(imagePaths[index]);
                return true;
            } catch (IOException ex) {
                screen.reportError(ex, this.getClass().getName());
            }
        } else {
            try {
                GameResources.midiMain = GameResources.loadMidi("/music.mid");
                GameResources.midiSecond = GameResources.loadMidi("/fight.mid");
                GameResources.midiSecond.setLoopCount(-1);
                GameResources.midiThird = GameResources.loadMidi("/lost.mid");
            } catch (Exception ex) {
                // A music failure is only printed, so the grid sizes below are still set and the
                // step still succeeds.
                ex.printStackTrace();
            }

            // Needs images 0 and 3, so every earlier step must have loaded; for example a 96 by 64
            // image 0 gives 48 columns and 8 rows, and a 150 pixel wide image 3 gives frames 50
            // pixels wide.
            GameResources.gridColumns = GameResources.images[0].getWidth() >> 1;
            GameResources.gridRows = GameResources.images[0].getHeight() / 8;
            GameResources.frameWidth = GameResources.images[3].getWidth() / 3;
            GameResources.frameHeight = GameResources.images[3].getHeight();

            return true;
        }
        return false;
    }

    public final void start() {
        try {
            // Playback starts only while sound is on; any exception, such as one from a music
            // player that failed to load, is printed and ignored.
            if (!GameScreen.soundOn) return;
            GameResources.midiMain.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void update() {

        // A row is loaded only when the previous stage's time has run out; duration is set before
        // restart so the new stage is timed from this moment.
        if (stageIndex < stateTable.length && timer.remaining() == 0L) {
            stage = stateTable[stageIndex][0];
            timer.duration = stateTable[stageIndex][1];
            stageIndex++;
            timer.restart();
        }
    }

    public final void paintTransition(Graphics g, int current, int total) {

        g.setFont(GameScreen2.smallFont);
        g.fillRect(0, 0, screen.width, screen.height);

        // 绘制进度条
        g.setColor(0xEEEEEE);
        g.fillRect(screen.centerX - 50, screen.centerY + 5, 100, 6);
        g.setColor(0xA3B8CC);
        g.drawString(GameResources.title, screen.centerX - 50, screen.centerY - 5, Graphics.LEFT | Graphics.BOTTOM);
        // The inner bar grows up to 98 pixels in proportion to current over total, so total must
        // not be zero; for example step 5 of 11 gives 490 / 11 = 44 pixels.
        g.fillRect(screen.centerX - 49, screen.centerY + 6, (98 * current) / total, 4);
    }

    public final void paint(Graphics g) {

        g.setFont(GameScreen2.smallFont);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screen.width, screen.height);

        System.out.println("====================state:" + stage);
        switch (stage) {
            case STATE_MENU:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screen.width, screen.height);
                break;
            case STATE_DREAM_STRIP:
                g.drawImage(GameResources.images[5], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFF0000);
                // Lays a translucent white band, starting at y 80 and half the screen high, over
                // the image.
                fadeScreen(g, 0, 80, screen.width, screen.height / 2, 0xFF, 0xFF, 0xFF);
                break;
            case STATE_DIALOGUE_ONE:
                g.drawImage(GameResources.images[5], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFF0000);
                drawLine(g, lines[0], lineLengths[0], 20, screen.height - 50);
                break;
            case STATE_DREAM_ONE:
                g.drawImage(GameResources.images[6], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFF0000);
                drawLine(g, lines[1], lineLengths[1], 20, screen.height - 50);
                break;
            case STATE_FADE_STRIP_1:
                g.drawImage(GameResources.images[6], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                fadeScreen(g, 0, 80, screen.width, screen.height / 2, 0xFF, 0xFF, 0xFF);

                break;
            case STATE_GATE_STRIP:
                g.setColor(255, 255, 255);
                // A solid white band over the same area the fade covers.
                g.fillRect(0, 80, screen.width, screen.height / 2);
                break;
            case STATE_DREAM_SUCCESS:
                g.drawImage(GameResources.images[7], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFF0000);
                fadeScreen(g, 0, 80, screen.width, screen.height / 2, 0xFF, 0xFF, 0xFF);
                break;
            case STATE_DIALOGUE_TWO:
                 g.drawImage(GameResources.images[7], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                 drawLine(g, lines[2], lineLengths[2], 20, screen.height - 50);
                break;
            case STATE_DREAM_FAILURE:
                g.drawImage(GameResources.images[8], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                drawLine(g, lines[3], lineLengths[3], 20, screen.height - 50);
                break;
            case STATE_DIALOGUE_TWO_KILL:
                 g.drawImage(GameResources.images[8], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                fadeScreen(g, 0, 80, screen.width, screen.height / 2, 0xFF, 0xFF, 0xFF);
                break;
            case STATE_EGO_APPEAR:
                g.setColor(255, 255, 255);
                g.fillRect(0, 80, screen.width, screen.height / 2);
                break;
            case STATE_START:
                // Reached when the timer walk gets to the last row; the label below is still drawn
                // in this same frame.
                screen.setScene(new GameScreen());
                break;
        }

        g.setColor(0xFFFFFF);
        // STATE_DIALOGUE_TWO shows the second label at the bottom left; every other stage shows
        // the first.
        if (stage == STATE_DIALOGUE_TWO) {
            GameScreen2.drawText(g, 0, endLabels[1], 5, screen.height - 5, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            GameScreen2.drawText(g, 0, endLabels[0], 5, screen.height - 5, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    public final void onKeyPressed(int key) {
        // An action key skips the rest of the sequence from any stage.
        if (GameResources.isActionKey(key, true)) {
            screen.setScene(new GameScreen());
        }
    }
    /**
     * Cleared after each draw, so every fadeScreen call allocates and fills a new buffer of width
     * times height ints; for example 240 by 160 gives 38400.
     */
    public int[] pixelBuffer = null;
    private void fadeScreen(Graphics g, int x, int y, int width, int height, int r, int gre, int b) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[width * height];
            // Every caller passes 0xFF for all three channels, so each pixel is 0x50FFFFFF: white
            // at alpha 0x50 out of 0xFF.
            int color = 0x50 << 24 | r << 16 | b << 8 | gre;

            for (int i = 0; i < width * height; i++) {
                pixelBuffer[i] = color;
            }
        }
        // With processAlpha true the alpha byte blends the white over what is already drawn
        // instead of covering it.
        g.drawRGB(pixelBuffer, 0, 100, x, y, width, height, true);
        pixelBuffer = null;
    }

    public String[] lines = {"啊……我又做梦了……","这是哪？战场？","陈将军……陈将军……","这是谁？为什么会梦到她……"};
    /**
     * How many leading characters of each line show in the first half of its stage; each must not
     * exceed its line's length, or substring throws.
     */
    public int[] lineLengths = {3,4,5,4};

    private void drawLine(Graphics g, String text, int maxLength, int x, int y) {
        int lineIndex = 0;
        // drawLine is used only in 4000 ms stages: while 2000 ms or more remain, just maxLength
        // characters show, then the whole line; for lines[1] with length 4, the first 4 characters
        // show for two seconds, then all of it.
        if ((timer.remaining()) < 2000L) {
            lineIndex = text.length();
        } else {
            lineIndex = maxLength;
        }
        // drawLine sets white itself, so the text is white whatever colour the caller set before
        // it.
        g.setColor(255,255,255);
        g.drawString(text.substring(0,lineIndex), x, y, Graphics.LEFT | Graphics.TOP);
    }


}
