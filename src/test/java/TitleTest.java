/*
 * Drives the game from start-up through the title menu by key presses, checking which scene
 * follows and reading private fields such as state, menuIndex, pageIndex and subIndex by name
 * through GameTest's helpers. Each test relies on the menu order these presses fix: from the first
 * entry, LEFT reaches the exit entry, one RIGHT the continue entry, two the sound setting and
 * three the help pages, with about one step past help. Static fields of GameResources, GameScreen
 * and AppState are read and set directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start, skip, the title menu, help and about, sound, exit. */
@RunWith(EmulatorRunner.class)
public class TitleTest extends GameTest {

    @Test
    public void startShowsLogoStoryThenTitleMenu() {
        waitScene(IntroScreen.class);
        StoryScene story = (StoryScene) waitScene(StoryScene.class);
        // Only a bound is checked, so any stageIndex from the story's start up to 2 passes.
        assertTrue(getInt(story, "stageIndex") < 3);
        GameScreen title = (GameScreen) waitScene(GameScreen.class);
        assertEquals(1, getInt(title, "state"));
        assertEquals("--:--:--", GameResources.timeSlot1);
    }

    @Test
    public void leftSoftKeySkipsTheStory() {
        waitScene(StoryScene.class);
        press(LEFT_SOFT);
        assertTrue(scene() instanceof GameScreen);
    }

    @Test
    public void menuWrapsBothWays() {
        GameScreen title = toTitle();
        press(LEFT);
        // LEFT from the starting entry gives 5, and two RIGHT presses then give 1, so 5 must wrap
        // to 0 before stepping to 1: six entries, numbered 0 to 5.
        assertEquals(5, getInt(title, "menuIndex"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, getInt(title, "menuIndex"));
    }

    @Test
    public void helpPagesStopAtTheEndsAndBackReturns() {
        GameScreen title = toTitle();
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(3, getInt(title, "state"));
        press(UP);
        // Pages count from 1: UP on the first page leaves pageIndex at 1 rather than going to 0.
        assertEquals(1, getInt(title, "pageIndex"));
        int pages = ((Book) get(title, "helpBook")).pageCount;
        assertTrue(pages > 1);
        // One more DOWN than there are pages checks that the last page holds instead of wrapping
        // or running past pageCount.
        for (int i = 0; i < pages + 1; i++) {
            press(DOWN);
        }
        assertEquals(pages, getInt(title, "pageIndex"));
        press(RIGHT_SOFT);
        assertEquals(1, getInt(title, "state"));
        press(RIGHT);
        press(FIRE);
        assertEquals(4, getInt(title, "state"));
        press(DOWN);
        // A single DOWN from page 1 must already reach the about book's last page, so that book is
        // expected to have one or two pages.
        assertEquals(((Book) get(title, "aboutBook")).pageCount, getInt(title, "pageIndex"));
        // The width fits ten of the character plus one pixel, so twelve of them split into 10 on
        // the first line of page 1 and 2 on the second.
        int width = GameScreen2.smallFont.charWidth('\u58a8') * 10 + 1;
        String[] lines = new Book("\u58a8\u58a8\u58a8\u58a8\u58a8\u58a8\u58a8\u58a8\u58a8\u58a8\u58a8\u58a8",
                width, 100, GameScreen2.smallFont).getPage(1);
        assertEquals(10, lines[0].length());
        assertEquals(2, lines[1].length());
    }

    @Test
    public void soundSettingTurnsSoundOffAndOn() {
        GameScreen title = toTitle();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(5, getInt(title, "state"));
        // LEFT sets soundOn false and RIGHT sets it true again; the FIRE between them leaves it
        // unchanged.
        press(LEFT);
        assertFalse(GameScreen.soundOn);
        press(FIRE);
        assertFalse(GameScreen.soundOn);
        press(RIGHT);
        assertTrue(GameScreen.soundOn);
        press(RIGHT_SOFT);
        assertEquals(1, getInt(title, "state"));
    }

    @Test
    public void exitShowsClosingLineThenEnds() {
        toTitle();
        // LEFT from the first entry wraps to the last one; after IntroScene shows the closing
        // text, waitFor blocks until the screen's running field turns false.
        press(LEFT);
        press(FIRE);
        waitScene(IntroScene.class);
        assertEquals("谢谢游玩，再见！", GameResources.startText);
        waitFor(screen(), "running", Boolean.FALSE);
    }

    @Test
    public void continueReportsASlotThatCannotBeRead() throws Exception {
        toTitle();
        // Deleting the store while slot 1 still shows a time makes the slot look used with nothing
        // behind it, and the game must report this with an Alert.
        RecordStore.deleteRecordStore("ghostess");
        GameResources.timeSlot1 = "0:00:05";
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertTrue(screen().display.getCurrent() instanceof Alert);
    }

    @Test
    public void continueOpensASavedGameWhereItWasSavedWithItsAlbum() throws Exception {
        TombGameScreen tomb = toTomb();
        items(tomb, "ownedItems").addElement(Integer.valueOf(3));
        items(tomb, "spiritItems").addElement(Integer.valueOf(0));
        place(tomb, 17, 14, 4);
        walk(tomb, UP);
        waitMessage(tomb);
        assertTrue(walk(tomb, UP));
        press(LEFT);
        useSlot(0);
        useSlot(0);
        // With paid set, leaving the offer answers through onMenuSelected instead of onSendFailed,
        // so the purchase path is taken.
        AppState.paid = true;
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        leaveOffer();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        sleep(1600);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        useSlot(0);
        // Two photos are counted here; the game loaded back later has one, the album as it was
        // saved.
        assertEquals(2, photoCount());
        press(LEFT_SOFT);
        press(UP);
        press(UP);
        press(FIRE);
        GameScreen title = (GameScreen) waitScene(GameScreen.class);
        press(RIGHT);
        press(FIRE);
        // Slot 2 was never written, so it keeps the empty time text.
        assertEquals("--:--:--", GameResources.timeSlot2);
        press(DOWN);
        press(FIRE);
        assertEquals(0, getInt(title, "subIndex"));
        press(UP);
        press(FIRE);
        assertEquals(1, getInt(title, "subIndex"));
        press(FIRE);
        tomb = (TombGameScreen) waitScene(TombGameScreen.class);
        MapScene map = map(tomb);
        // The loaded game resumes where the second walk UP ended, 17,14 to 17,13, facing 1, with
        // the door tile at row 13, column 17 set to 3 as opened and the spirit item that opened it
        // gone.
        assertEquals(3, tomb.state);
        assertEquals(0, map.mapType);
        assertEquals(17, map.posX);
        assertEquals(13, map.posY);
        assertEquals(1, map.direction);
        assertEquals(Integer.valueOf(3), items(tomb, "ownedItems").elementAt(0));
        assertEquals(0, items(tomb, "spiritItems").size());
        assertEquals(3, map.tiles[13][17]);
        assertEquals(1, photoCount());
    }
}
