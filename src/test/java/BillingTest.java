/*
 * Drives the in-game menu, saving, the shop, the revive offer and pausing through key presses,
 * checking TombGameScreen's state numbers after each step. Unpaid runs expect the offer form to
 * come back with nothing changed. Setting AppState.paid makes the same path save, grant items or
 * refill energy. waveAtNoEnergy rigs a ghost wave with zero energy so the death offer appears.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game menu, save, shop and death behind the billing stand-in, and pause. */
@RunWith(EmulatorRunner.class)
public class BillingTest extends GameTest {

    @Test
    public void inGameMenuReachesSoundHelpResumeAndTitle() {
        // The left soft key opens menu state 5. Fire on its first entry gives state 18, where LEFT
        // turns sound off and the right soft key returns to 5.
        TombGameScreen tomb = toTomb();
        press(LEFT_SOFT);
        assertEquals(5, tomb.state);
        press(FIRE);
        assertEquals(18, tomb.state);
        press(LEFT);
        assertFalse(GameScreen.soundOn);
        press(RIGHT_SOFT);
        assertEquals(5, tomb.state);
        // Fire on entry 4 gives paged text state 16, where DOWN turns to page 2.
        press(UP);
        assertEquals(4, getInt(tomb, "menuIndex"));
        press(FIRE);
        assertEquals(16, tomb.state);
        press(DOWN);
        assertEquals(2, getInt(tomb, "textPage"));
        // Two steps down from there, fire resumes play in state 3. From a fresh menu, two steps
        // down and fire return to the title.
        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(3, tomb.state);
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitScene(GameScreen.class);
    }

    @Test
    public void saveShowsTheOfferAndWritesASlotOnlyWhenPaid() {
        TombGameScreen tomb = toTomb();
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Unpaid, the offer returns to menu 5 and the first slot keeps its empty time.
        leaveOffer();
        assertEquals(5, tomb.state);
        assertEquals("--:--:--", GameResources.timeSlot1);

        AppState.paid = true;
        // Paid, fire now leads past the offer to state 7, and two more fires write slot 1 with an
        // elapsed time.
        press(FIRE);
        leaveOffer();
        assertEquals(5, tomb.state);
        press(FIRE);
        assertEquals(7, tomb.state);
        press(FIRE);
        press(FIRE);
        assertTrue(GameResources.timeSlot1.startsWith("0:00:"));
        // Back on the title, the load choice reaches state 2 and the slot time is still there.
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        GameScreen title = (GameScreen) waitScene(GameScreen.class);
        press(RIGHT);
        press(FIRE);
        assertEquals(2, getInt(title, "state"));
        assertTrue(GameResources.timeSlot1.startsWith("0:00:"));
    }

    @Test
    public void shopOffersReturnUnpaidAndGrantWhenPaid() {
        TombGameScreen tomb = toTomb();
        // The right soft key opens shop state 17. UP selects index 2, and each DOWN then FIRE
        // tries one offer.
        press(RIGHT_SOFT);
        assertEquals(17, tomb.state);
        press(UP);
        assertEquals(2, getInt(tomb, "shopIndex"));
        for (int i = 0; i < 3; i++) {
            press(DOWN);
            press(FIRE);
            leaveOffer();
            assertEquals(17, tomb.state);
        }
        // None of the three unpaid offers adds an item or changes the 40 points.
        assertEquals(0, items(tomb, "ownedItems").size());
        assertEquals(40, Bonus.points[0]);

        AppState.paid = true;
        for (int i = 0; i < 3; i++) {
            press(DOWN);
            press(FIRE);
            leaveOffer();
        }
        assertEquals(Integer.valueOf(2), items(tomb, "ownedItems").elementAt(0));
        assertEquals(120, Bonus.points[0]);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Two more steps reach the entry that shows the door hint in state 19.
        assertEquals(19, tomb.state);
        assertTrue(tomb.message.startsWith("如果你无法通过墓门"));
    }

    @Test
    public void deathUnpaidEndsOnTheTitleMenu() {
        TombGameScreen tomb = toTomb();
        waveAtNoEnergy(tomb);
        leaveOffer();
        assertEquals(4, tomb.state);
        waitScene(GameScreen.class);
    }

    @Test
    public void deathPaidRefillsEnergy() {
        TombGameScreen tomb = toTomb();
        AppState.paid = true;
        waveAtNoEnergy(tomb);
        leaveOffer();
        assertEquals(100, getInt(tomb, "spiritEnergy"));
        assertEquals(17, tomb.state);
    }

    /** A ghost wave with the gun in hand, and energy run out: the revive offer shows. */
    private static void waveAtNoEnergy(TombGameScreen tomb) {
        // Item 0 puts the gun in hand, and a zero spawn duration brings a wave at once. Energy set
        // to 0 then leads to state 17 with the offer form on the display.
        items(tomb, "ownedItems").addElement(Integer.valueOf(0));
        ((Timer) get(tomb, "ghostSpawnTimer")).duration = 0;
        while (items(tomb, "enemies").size() == 0) {
            sleep(50);
        }
        set(tomb, "spiritEnergy", Integer.valueOf(0));
        waitFor(tomb, "state", Integer.valueOf(17));
        assertTrue(screen().display.getCurrent() instanceof Form);
    }

    @Test
    public void hiddenGameOpensTheShopAsPauseAndComesBackToIt() {
        TombGameScreen tomb = toTomb();
        // Showing another Form hides the canvas, which pauses into the shop and keeps state 3 in
        // returnState to come back to.
        screen().display.setCurrent(new Form(""));
        waitFor(tomb, "state", Integer.valueOf(17));
        assertEquals(3, tomb.returnState);
        screen().show();
        waitShown();
        assertEquals(17, tomb.state);
    }
}
