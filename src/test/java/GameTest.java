import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import static org.junit.Assert.fail;

/**
 * Helpers for tests run by EmulatorRunner: keys pressed on the game canvas as the phone sends
 * them, waits on the game's state, and the fields the game keeps to itself.
 */
public class GameTest {

    /**
     * The codes this device sends for the soft keys, which have no game action for getKeyCode.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Read when the class loads, which needs the game canvas running; the runner loads this class
     * only inside the started game.
     */
    static final int FIRE = screen().getKeyCode(Canvas.FIRE);
    static final int UP = screen().getKeyCode(Canvas.UP);
    static final int DOWN = screen().getKeyCode(Canvas.DOWN);
    static final int LEFT = screen().getKeyCode(Canvas.LEFT);
    static final int RIGHT = screen().getKeyCode(Canvas.RIGHT);

    public static void stopGame() {
        GameScreen2.getInstance().exit();
    }

    static GameScreen2 screen() {
        return GameScreen2.getInstance();
    }

    static Object scene() {
        return get(screen(), "currentScene");
    }

    /**
     * getDeclaredField looks only at the owner's own class, so inherited fields are not found;
     * private ones are opened with setAccessible.
     */
    static Object get(Object owner, String name) {
        try {
            return findField(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object owner, String name) {
        // The field must be an int.
        return ((Integer) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            findField(owner.getClass(), name).set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, giving the game loop a few frames to see it. */
    static void press(int keyCode) {
        // 150 ms after each edge gives the game loop frames to see both.
        screen().keyPressed(keyCode);
        sleep(150);
        screen().keyReleased(keyCode);
        sleep(150);
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, long ms) {
        screen().keyPressed(keyCode);
        sleep(ms);
        screen().keyReleased(keyCode);
        sleep(100);
    }

    /** Waits up to a minute for a field of owner to hold value. */
    static void waitFor(Object owner, String name, Object value) {
        for (int i = 0; i < 1200; i++) {
            // Compared with equals, so value must have the field's boxed type: an Integer never
            // equals a Long.
            if (value.equals(get(owner, name))) {
                return;
            }
            sleep(50);
        }
        fail(name + " stayed " + get(owner, name) + ", expected " + value);
    }

    /** Waits for a scene of the given class to run, its loading done. */
    static Object waitScene(Class<?> type) {
        for (int i = 0; i < 1200; i++) {
            Object scene = scene();
            // A scene counts only once its transition is over.
            if (type.isInstance(scene) && !((Boolean) get(screen(), "transitioning")).booleanValue()) {
                return scene;
            }
            sleep(50);
        }
        fail("no " + type.getName() + ", the scene is " + scene());
        return null;
    }

    /** Fire on the logo, the left soft key in the story: the title menu. */
    static GameScreen toTitle() {
        waitScene(IntroScreen.class);
        press(FIRE);
        waitScene(StoryScene.class);
        press(LEFT_SOFT);
        return (GameScreen) waitScene(GameScreen.class);
    }

    /** A new game from the title menu, past the intro, the notes and the apparition. */
    static TombGameScreen toTomb() {
        toTitle();
        press(FIRE);
        TombGameScreen tomb = (TombGameScreen) waitScene(TombGameScreen.class);
        // Two presses get past the notes and the apparition, and then the test waits for state 3.
        press(FIRE);
        press(FIRE);
        waitFor(tomb, "state", Integer.valueOf(3));
        return tomb;
    }

    static MapScene map(TombGameScreen tomb) {
        return (MapScene) get(tomb, "map");
    }

    static Vector items(TombGameScreen tomb, String name) {
        return (Vector) get(tomb, name);
    }

    /** Puts the player on a cell of the current map, facing dir. */
    static void place(TombGameScreen tomb, int x, int y, int dir) {
        MapScene map = map(tomb);
        map.posX = x;
        map.posY = y;
        map.direction = dir;
    }

    /**
     * Holds a direction key until the player's cell, the message or the cell ahead changes;
     * true when the player moved, false when nothing moved in 1.5 s.
     */
    static boolean walk(TombGameScreen tomb, int keyCode) {
        MapScene map = map(tomb);
        int x = map.posX;
        int y = map.posY;
        int ahead = ahead(map);
        screen().keyPressed(keyCode);
        boolean moved = false;
        // A message still showing ends the loop at once and returns false, so callers wait for it
        // to clear first.
        for (int i = 0; i < 30 && !moved && tomb.pendingMessage.length() == 0 && ahead(map) == ahead; i++) {
            sleep(50);
            // A new map object means an exit was taken.
            moved = map(tomb) != map || map.posX != x || map.posY != y;
        }
        screen().keyReleased(keyCode);
        sleep(100);
        return moved;
    }

    private static int ahead(MapScene map) {
        int x = map.posX + (map.direction == 1 ? -1 : map.direction == 2 ? 1 : 0);
        int y = map.posY + (map.direction == 4 ? -1 : map.direction == 8 ? 1 : 0);
        // Off the map reads -1, which differs from every tile.
        return x < 0 || y < 0 || x > 31 || y > 31 ? -1 : map.tiles[y][x];
    }

    /** Leaves the billing stand-in's offer screen, unpaid unless the test set paid, and waits for the game to show again. */
    static void leaveOffer() {
        // Waits up to 5 s for the offer Form.
        for (int i = 0; i < 100 && !(screen().display.getCurrent() instanceof Form); i++) {
            sleep(50);
        }
        sleep(300);
        AppState.getInstance().commandAction(null, null);
        waitShown();
    }

    /** Waits for the game canvas to be on the display again. */
    static void waitShown() {
        for (int i = 0; i < 100 && !screen().isShown(); i++) {
            sleep(50);
        }
        sleep(300);
    }

    static int photoCount() throws RecordStoreException {
        // true creates the store if it is missing, so having no photos counts as 0.
        RecordStore store = RecordStore.openRecordStore("photo", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    /** Selects an item slot with its number key, or uses it when it is selected already. */
    static void useSlot(int slot) {
        // KEY_NUM1 to KEY_NUM9 are consecutive codes, so slot 0 is key 1 and slot 8 is key 9.
        press(Canvas.KEY_NUM1 + slot);
    }

    /** Waits until no message is shown in the tomb. */
    static void waitMessage(TombGameScreen tomb) {
        waitFor(tomb, "pendingMessage", "");
    }
}
