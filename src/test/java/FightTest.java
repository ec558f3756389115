/*
 * Plays ghost fights, the camera and album, the seal and the ending. aim steers a cursor field by
 * holding direction keys in 100 ms bursts, and useSlot selects or uses an item by number key.
 * Pauses between uses give the game's timers time to run. Tests set the game up by adding owned
 * items, zeroing the spawn timer, setting enemy health and placing the player. They then assert on
 * TombGameScreen fields, the "photo" record store and the static spiritPhotoHits array.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Ghost fights, camera and album, the seal, the end. */
@RunWith(EmulatorRunner.class)
public class FightTest extends GameTest {

    /** Holds a direction key until the aiming cursor's field reaches the target. */
    private static void aim(TombGameScreen tomb, String field, int target, int less, int more) {
        // Stops within 5 pixels or after 100 bursts. Example: cursorX 100 with target 65 holds
        // LEFT until the value is 70 or less.
        for (int i = 0; i < 100 && Math.abs(getInt(tomb, field) - target) > 5; i++) {
            hold(getInt(tomb, field) > target ? less : more, 100);
        }
    }

    /** Uses the selected slot until the owner's field holds value, or fails. */
    private static void fireUntil(int slot, Object owner, String field, Object value) {
        // At most 60 tries 400 ms apart, about 24 seconds, before the assertion reports the last
        // value.
        for (int i = 0; i < 60 && !value.equals(get(owner, field)); i++) {
            useSlot(slot);
            sleep(400);
        }
        assertEquals(value, get(owner, field));
    }

    @Test
    public void gunShotsAtTheCursorKillAWaveAndEnergyComesBack() {
        TombGameScreen tomb = toTomb();
        items(tomb, "ownedItems").addElement(Integer.valueOf(0));
        ((Timer) get(tomb, "ghostSpawnTimer")).duration = 0;
        Vector enemies = items(tomb, "enemies");
        while (enemies.size() == 0) {
            sleep(50);
        }
        assertEquals(3, tomb.state);
        // The first press only selects slot 0. Later presses of the same key shoot at the cursor.
        useSlot(0);
        assertEquals(0, getInt(tomb, "selectedIndex"));
        while (enemies.size() > 0) {
            Enemy enemy = (Enemy) enemies.elementAt(0);
            set(enemy, "health", Integer.valueOf(80));
            aim(tomb, "cursorX", enemy.x, LEFT, RIGHT);
            aim(tomb, "cursorY", enemy.y, UP, DOWN);
            for (int i = 0; i < 60 && enemies.contains(enemy); i++) {
                useSlot(0);
                sleep(400);
            }
            assertFalse(enemies.contains(enemy));
        }
        set(tomb, "spiritEnergy", Integer.valueOf(50));
        sleep(1500);
        assertTrue(getInt(tomb, "spiritEnergy") > 50);
    }

    @Test
    public void cameraFillsTheAlbumWhichBrowsesDeletesAndShowsNotices() throws Exception {
        TombGameScreen tomb = toTomb();
        // Item 3 is what the star key offers in menu mode 3, and fire there reloads the tomb
        // scene.
        items(tomb, "ownedItems").addElement(Integer.valueOf(3));
        press(javax.microedition.lcdui.Canvas.KEY_STAR);
        assertEquals(15, tomb.state);
        assertEquals(3, getInt(tomb, "menuMode"));
        press(FIRE);
        tomb = (TombGameScreen) waitScene(TombGameScreen.class);
        // Select, shoot, wait 1.6 s and shoot again: two records in "photo".
        useSlot(0);
        useSlot(0);
        sleep(1600);
        useSlot(0);
        assertEquals(2, photoCount());
        // The album opens in state 14 on the newest photo, index 1, and LEFT moves to index 0.
        press(javax.microedition.lcdui.Canvas.KEY_STAR);
        TombGameScreen album = (TombGameScreen) waitScene(TombGameScreen.class);
        assertEquals(14, album.state);
        assertEquals(1, ((Integer) get(album, "photoIndex")).intValue());
        press(LEFT);
        album = (TombGameScreen) waitScene(TombGameScreen.class);
        assertEquals(0, ((Integer) get(album, "photoIndex")).intValue());
        // The left soft key goes to state 15, and pressing it again deletes the photo, leaving one
        // record.
        press(LEFT_SOFT);
        assertEquals(15, album.state);
        press(LEFT_SOFT);
        album = (TombGameScreen) waitScene(TombGameScreen.class);
        assertEquals(1, photoCount());
        press(RIGHT_SOFT);
        tomb = (TombGameScreen) waitScene(TombGameScreen.class);
        assertEquals(3, tomb.state);

        // Nine copies of the first record bring the store to ten. Using the camera then leads to
        // state 15 with menuMode 0.
        RecordStore store = RecordStore.openRecordStore("photo", true);
        byte[] photo = store.getRecord(1);
        for (int i = 1; i < 10; i++) {
            store.addRecord(photo, 0, photo.length);
        }
        store.closeRecordStore();
        useSlot(0);
        useSlot(0);
        assertEquals(15, tomb.state);
        assertEquals(0, getInt(tomb, "menuMode"));
        press(FIRE);
        // With an enemy present, using the camera gives menuMode 2 instead.
        items(tomb, "enemies").addElement(new Enemy(4, 120));
        useSlot(0);
        assertEquals(15, tomb.state);
        assertEquals(2, getInt(tomb, "menuMode"));
    }

    @Test
    public void shootingTheThreeSpiritsAtTheSpotBreaksTheSeal() {
        TombGameScreen tomb = toTomb();
        items(tomb, "ownedItems").addElement(Integer.valueOf(0));
        items(tomb, "ownedItems").addElement(Integer.valueOf(3));
        // Cell (4, 1) facing up, where a photo holds all three spirits: the album reports
        // spiritCount 3 and spiritsVisible.
        place(tomb, 4, 1, 4);
        sleep(300);
        useSlot(1);
        useSlot(1);
        press(javax.microedition.lcdui.Canvas.KEY_STAR);
        TombGameScreen album = (TombGameScreen) waitScene(TombGameScreen.class);
        assertEquals(14, album.state);
        assertEquals(3, ((Integer) get(album, "spiritCount")).intValue());
        assertTrue(((Boolean) get(album, "spiritsVisible")).booleanValue());
        press(RIGHT_SOFT);
        tomb = (TombGameScreen) waitScene(TombGameScreen.class);
        // The default cursor hits spirit 1. Cursor x 65 hits spirit 0, and x 170 hits spirit 2.
        // Only after all three reach three hits does spiritsLinked become true.
        useSlot(0);
        int[] hits = TombGameScreen.spiritPhotoHits;
        for (int i = 0; i < 3; i++) {
            useSlot(0);
            sleep(400);
        }
        assertEquals(3, hits[1]);
        aim(tomb, "cursorX", 65, LEFT, RIGHT);
        for (int i = 0; i < 3; i++) {
            useSlot(0);
            sleep(400);
        }
        assertEquals(3, hits[0]);
        assertFalse(map(tomb).spiritsLinked);
        aim(tomb, "cursorX", 170, LEFT, RIGHT);
        for (int i = 0; i < 3; i++) {
            useSlot(0);
            sleep(400);
        }
        assertTrue(map(tomb).spiritsLinked);
        press(RIGHT_SOFT);
        // The first step up only opens the sealed door at (4, 0), setting it to 3, and reports no
        // move. The second step walks onto it and exits to map 2.
        assertFalse(walk(tomb, UP));
        assertEquals(3, map(tomb).tiles[0][4]);
        assertTrue(walk(tomb, UP));
        waitScene(TombGameScreen.class);
        assertEquals(2, map(tomb).mapType);
    }

    @Test
    public void deletingSpiritPhotosAfterTheInnerDoorLeadsToTheLastGhostAndTheEnd() {
        TombGameScreen tomb = toTomb();
        items(tomb, "ownedItems").addElement(Integer.valueOf(0));
        items(tomb, "ownedItems").addElement(Integer.valueOf(3));
        items(tomb, "spiritItems").addElement(Integer.valueOf(0));
        // Map 2 at (31, 2) facing up, holding one spirit item. The door ahead uses that item and
        // shows a message, so the step reports no move.
        tomb.setMap(2, 31, 2, 4);
        waitScene(TombGameScreen.class);
        assertFalse(walk(tomb, UP));
        waitMessage(tomb);
        // Stepping onto (31, 1) pushes the player straight back out of it.
        screen().keyPressed(UP);
        for (int i = 0; i < 30 && !TombGameScreen.toggleFlag; i++) {
            sleep(50);
        }
        screen().keyReleased(UP);
        assertTrue(TombGameScreen.toggleFlag);
        assertEquals(2, map(tomb).posY);
        // Selects the camera, then takes three photos 1.6 s apart.
        useSlot(1);
        for (int i = 0; i < 3; i++) {
            useSlot(1);
            sleep(1600);
        }
        press(javax.microedition.lcdui.Canvas.KEY_STAR);
        TombGameScreen album = (TombGameScreen) waitScene(TombGameScreen.class);
        // Each double left soft press deletes one photo, repeated until the album leaves state 14.
        while (album.state == 14) {
            press(LEFT_SOFT);
            press(LEFT_SOFT);
            album = (TombGameScreen) waitScene(TombGameScreen.class);
        }
        press(FIRE);
        tomb = (TombGameScreen) waitScene(TombGameScreen.class);
        // State 10 reaches step 23 with the last ghost, an Effect, as the only enemy. The gun then
        // fires until step 34 ends on the title.
        waitFor(tomb, "state", Integer.valueOf(10));
        waitFor(tomb, "stepIndex", Integer.valueOf(23));
        assertTrue(items(tomb, "enemies").elementAt(0) instanceof Effect);
        fireUntil(0, tomb, "stepIndex", Integer.valueOf(34));
        waitScene(GameScreen.class);
    }
}
