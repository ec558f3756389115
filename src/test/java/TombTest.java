/*
 * Plays the tomb part of the game by key presses and direct calls: entering from the title,
 * walking and turning, wall messages and pickups, doors opened with spirit items, the GPS map
 * view, a ghost wave and a one-time flash. The last three tests build MapScene on its own with a
 * fresh TombGameScreen and a Vector of spirit items, so door and step rules are checked without
 * the running game. Positions are posX and posY, tiles are indexed [y][x], and walking UP lowers
 * posY by one.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Into the tomb, walking it, doors and maps, the GPS map, captured, the flash. */
@RunWith(EmulatorRunner.class)
public class TombTest extends GameTest {

    @Test
    public void newGameShowsIntroNotesApparitionThenTomb() {
        toTitle();
        press(FIRE);
        TombGameScreen tomb = (TombGameScreen) waitScene(TombGameScreen.class);
        // Once lineIndex reaches 1, FIRE moves the intro through states 0, 1 and 2; in state 2 the
        // first enemy is an Effect, and by state 3 no enemies are left.
        assertEquals(0, tomb.state);
        waitFor(tomb, "lineIndex", Integer.valueOf(1));
        press(FIRE);
        assertEquals(1, tomb.state);
        press(FIRE);
        assertEquals(2, tomb.state);
        assertTrue(items(tomb, "enemies").elementAt(0) instanceof Effect);
        waitFor(tomb, "state", Integer.valueOf(3));
        assertEquals(0, items(tomb, "enemies").size());
        assertEquals(100, getInt(tomb, "spiritEnergy"));
        assertEquals(5, ((int[]) get(tomb, "slotX")).length);
    }

    @Test
    public void walkTurnsStopsAtWallsShowsTriggersAndPicksUpTheGun() {
        TombGameScreen tomb = toTomb();
        MapScene map = map(tomb);
        // From the starting facing, LEFT gives direction 1 and RIGHT brings it back to 4.
        press(LEFT);
        assertEquals(1, map.direction);
        press(RIGHT);
        assertEquals(4, map.direction);
        // UP from posY 27 gives 26, and DOWN returns to 27.
        assertTrue(walk(tomb, UP));
        assertEquals(26, map.posY);
        assertTrue(walk(tomb, DOWN));
        assertEquals(27, map.posY);
        press(RIGHT);
        // After turning right, the way ahead is a wall, so walk returns false.
        assertFalse(walk(tomb, UP));
        press(LEFT);
        for (int i = 0; i < 7; i++) {
            assertTrue(walk(tomb, UP));
        }
        press(RIGHT);
        walk(tomb, UP);
        assertEquals("墙上刻着：擅入者死。", tomb.pendingMessage);
        waitMessage(tomb);
        press(RIGHT);
        for (int i = 0; i < 3; i++) {
            assertTrue(walk(tomb, UP));
        }
        press(RIGHT);
        for (int i = 0; i < 12; i++) {
            assertTrue(walk(tomb, UP));
        }
        assertEquals(5, map.posX);
        press(LEFT);
        // The blocked step into the gun's cell still picks the gun up: the message is set and item
        // 0 becomes the first owned item.
        assertFalse(walk(tomb, UP));
        assertEquals("获得了手枪", tomb.pendingMessage);
        assertEquals(Integer.valueOf(0), items(tomb, "ownedItems").elementAt(0));
        waitFor(tomb, "state", Integer.valueOf(12));
        press(FIRE);
        assertTrue(screen().display.getCurrent() instanceof Form);
        // Answers the offer the Form shows as if its screen were left; with paid unset this
        // reports a failed send, after which the tomb reaches state 17.
        AppState.getInstance().commandAction(null, null);
        waitFor(tomb, "state", Integer.valueOf(17));
        press(RIGHT_SOFT);
        place(tomb, 10, 2, 4);
        assertFalse(walk(tomb, UP));
        // A second blocked step at 10,2 adds another owned item, making two.
        assertEquals(2, items(tomb, "ownedItems").size());
        waitMessage(tomb);
        assertEquals(3, tomb.state);
        // With bitwiseKeys set, holding 'b' for 1500 ms must leave posY at 2.
        screen().bitwiseKeys = true;
        hold('b', 1500);
        screen().bitwiseKeys = false;
        assertEquals(2, map.posY);
    }

    @Test
    public void spiritItemOpensDoorSealRefusesExitLeadsToMapOne() {
        TombGameScreen tomb = toTomb();
        Vector spirits = items(tomb, "spiritItems");
        spirits.addElement(Integer.valueOf(0));
        place(tomb, 17, 14, 4);
        assertFalse(walk(tomb, UP));
        // The door at 17,14 spends the spirit item to open, so the first walk is refused and the
        // second reaches posY 13.
        assertEquals("使用了封印碎片，门开了！", tomb.pendingMessage);
        assertEquals(0, spirits.size());
        waitMessage(tomb);
        assertTrue(walk(tomb, UP));
        assertEquals(13, map(tomb).posY);

        place(tomb, 4, 1, 4);
        assertFalse(walk(tomb, UP));
        // The spirit item is already spent, and the sealed door at 4,1 refuses with its own
        // message.
        assertEquals("门上有奇怪的封印，无法用钥匙打开。", tomb.pendingMessage);
        waitMessage(tomb);

        spirits.addElement(Integer.valueOf(1));
        place(tomb, 30, 26, 2);
        walk(tomb, UP);
        waitMessage(tomb);
        assertTrue(walk(tomb, UP));
        waitScene(TombGameScreen.class);
        MapScene map = map(tomb);
        // Walking through at 30,26 facing 2 with spirit item 1 leads to map 1 at 1,16, still
        // facing 2.
        assertEquals(1, map.mapType);
        assertEquals(1, map.posX);
        assertEquals(16, map.posY);
        assertEquals(2, map.direction);
    }

    @Test
    public void gpsItemShowsTheMapUntilBack() {
        TombGameScreen tomb = toTomb();
        items(tomb, "ownedItems").addElement(Integer.valueOf(2));
        press(Canvas.KEY_NUM1);
        // The first KEY_NUM1 selects the item at index 0, and the second uses it, opening state 6
        // until RIGHT_SOFT returns to state 3.
        assertEquals(0, getInt(tomb, "selectedIndex"));
        press(Canvas.KEY_NUM1);
        assertEquals(6, tomb.state);
        press(RIGHT_SOFT);
        assertEquals(3, tomb.state);
    }

    @Test
    public void ghostWaveWithoutGunCarriesThePlayerToTheHallOfWind() {
        TombGameScreen tomb = toTomb();
        ((Timer) get(tomb, "ghostSpawnTimer")).duration = 0;
        // A zero duration makes the spawn timer due at once, so the wave starts without waiting.
        waitFor(tomb, "state", Integer.valueOf(8));
        waitFor(tomb, "stepIndex", Integer.valueOf(5));
        press(FIRE);
        press(FIRE);
        press(FIRE);
        MapScene map = map(tomb);
        assertEquals(3, tomb.state);
        // Without the gun, the wave ends with the player at 1,23 and the tomb back in state 3.
        assertEquals(1, map.posX);
        assertEquals(23, map.posY);
        assertEquals("风之间", tomb.pendingMessage);
    }

    @Test
    public void cellTenSevenOfMapOneShowsTheFlashOnce() {
        TombGameScreen tomb = toTomb();
        tomb.setMap(1, 10, 8, 4);
        waitScene(TombGameScreen.class);
        // From 10,8 on map 1, walking UP enters cell 10,7 and starts state 9; after it runs to
        // stepIndex 12 the game is back in state 3, and flashPending being false keeps the flash
        // from showing again.
        assertTrue(walk(tomb, UP));
        waitFor(tomb, "state", Integer.valueOf(9));
        waitFor(tomb, "stepIndex", Integer.valueOf(12));
        waitFor(tomb, "state", Integer.valueOf(3));
        assertFalse(((Boolean) get(tomb, "flashPending")).booleanValue());
    }

    @Test
    public void mapStepsTurnAndStopAtWallsAndItems() {
        MapScene map = new MapScene(0, 4, 17, 27, new Vector(), new TombGameScreen());
        // isStepDone moves posY from 27 to 26 and returns true; canEnter then brings posY back to
        // 27.
        assertTrue(map.isStepDone());
        assertEquals(26, map.posY);
        assertTrue(map.canEnter());
        assertEquals(27, map.posY);
        assertEquals(4, map.getFacing());
        // stepForward turns from 4 to 2, and two stepBackward calls turn from 2 to 1; facing 2,
        // the step is blocked.
        map.stepForward();
        assertEquals(2, map.direction);
        assertFalse(map.isStepDone());
        map.stepBackward();
        map.stepBackward();
        assertEquals(1, map.direction);
        map.posY = 23;
        map.posX = 6;
        assertTrue(map.isStepDone());
        map.stepBackward();
        assertFalse(map.isStepDone());
        // The blocked step after stepBackward leaves posY at 23.
        assertEquals(23, map.posY);
    }

    @Test
    public void doorsOpenWithSpiritItemsAndTheSealOnlyWhenLinked() {
        Vector spirits = new Vector();
        TombGameScreen owner = new TombGameScreen();
        MapScene map = new MapScene(0, 4, 17, 14, spirits, owner);
        assertFalse(map.isStepDone());
        // Without a spirit item, the door tile at row 13, column 17 stays 2 and no message is set;
        // adding one turns it to 3, spends the item and lets the next step through.
        assertEquals(2, map.tiles[13][17]);
        assertEquals("", owner.pendingMessage);
        spirits.addElement(Integer.valueOf(0));
        assertFalse(map.isStepDone());
        assertEquals(3, map.tiles[13][17]);
        assertEquals(0, spirits.size());
        assertTrue(map.isStepDone());

        map.posX = 4;
        map.posY = 1;
        spirits.addElement(Integer.valueOf(0));
        // The seal at 4,1 keeps tile 4 and the item until spiritsLinked is set; then the same step
        // turns it to 3.
        assertFalse(map.isStepDone());
        assertEquals(4, map.tiles[0][4]);
        assertEquals(1, spirits.size());
        map.spiritsLinked = true;
        assertFalse(map.isStepDone());
        assertEquals(3, map.tiles[0][4]);
    }

    @Test
    public void loadedGameWritesItsDoorBytesBack() {
        // With saveLoaded set, loading every asset of map 2 writes the saved door values into the
        // tiles and clears saveLoaded.
        GameScreen.saveBytes = new byte[] {3, 2, 2, 3};
        GameScreen.saveLoaded = true;
        MapScene map = new MapScene(2, 4, 16, 30, new Vector(), new TombGameScreen());
        for (int i = 0; i < map.getResourceCount(); i++) {
            assertTrue(map.loadNextAsset());
        }
        assertEquals(3, map.tiles[22][31]);
        assertEquals(2, map.tiles[4][2]);
        assertEquals(3, map.tiles[1][31]);
        assertFalse(GameScreen.saveLoaded);
        // The first trigger gives its message for 4 and an empty string for 1.
        assertEquals("墙上的字已经看不清了。", ((Trigger) map.triggers.elementAt(0)).messageFor(4));
        assertEquals("", ((Trigger) map.triggers.elementAt(0)).messageFor(1));
    }
}
