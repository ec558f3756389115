/*
 * Holds shared game data in static fields: menu texts, images, MIDI players, grid and frame sizes,
 * and the maze view bounds, which the scenes fill as they load. Its helpers load images, MIDI and
 * indexed strings from the JAR, draw wrapped or stacked text and the background, read the two
 * save-slot times from the "ghostess" record store into timeSlot1 and timeSlot2, and test keys
 * against the soft-key codes. GameScreen shows those slot times in its load menu and decides from
 * them whether a slot can be loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameResources {
    public static String title;
    public static String startText;
    public static String backText;
    public static String slotLabel;
    public static String timeSlot1;
    public static String timeSlot2;
    public static String yesText;
    public static String noText;
    public static Image[] images;
    public static Image[] overlayImages;
    public static Player midiMain;
    public static Player midiSecond;
    public static Player midiThird;
    public static int gridColumns;
    public static int gridRows;
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Top and bottom of the maze view (y 60, 198 pixels tall), the range that ghosts, items and
     * the aiming cursor keep to.
     */
    public static int viewTop = 60;
    public static int viewBottom = 258;
    public static int auxValue;
    public static GameScreen2 canvas = GameScreen2.getInstance();

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    public static Player loadMidi(String path) throws IllegalArgumentException, IOException, MediaException {
        // The stream is looked up through the String class, so the path needs a leading slash to
        // be read from the JAR root.
        return Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
    }

    public static String getText(int index) throws IOException {
        // The index selects one entry of /text.str. Scenes use fixed indices, such as 0 for the
        // title and 1 and 2 for the two book texts.
        return ResourceReader.readStringAt("/text.str", index);
    }

    public static void drawWrapped(Graphics g, String str, int cx, int cy, int anchor) {
        g.setColor(0xFF0000);
        // Cuts the text into 8-character pieces, one per row, with rows 23 pixels apart starting
        // 30 pixels above cy. A 16-character text gives 16/8+1 = 3 rows, and the last row is an
        // empty substring.
        int lineCount = str.length() / 8 + 1;
        for (int i = 0; i < lineCount; i++) {
        	int j = (((i + 1) * 8) < str.length()) ? ((i + 1) * 8) : str.length();
            g.drawString(str.substring(i * 8, j), cx, cy + i * 23 - 30, anchor);
        }
    }

    public static void drawLines(Graphics g, String[] strs, int x, int y, int anchor) {
        int lineHeight = g.getFont().getHeight();

        // Bottom and baseline anchors stack the lines upward, so strs[0] sits at y and each later
        // line goes higher.
        if (((anchor & Graphics.BOTTOM) != 0) || ((anchor & Graphics.BASELINE) != 0)) {
            for (int i = 0; i < strs.length; i++) {
                g.drawString(strs[i], x, y - i * lineHeight, anchor);
            }
            return;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER
                      | Graphics.TOP;

            y -= lineHeight * (strs.length >> 1);
        }

        for (int i = 0; i < strs.length; i++) {
            g.drawString(strs[i], x, y + i * lineHeight, anchor);
        }
    }

    public static void drawBackground(Graphics g) {
        // images must already be loaded. Entry 2 fills the screen from the top-left corner.
        g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void loadRecords() {
        DataInputStream dis = null;
        try {
        	RecordStore gameRecord;
            // The store is created if it does not exist. A new store gets four empty records so
            // that IDs 1 to 4 exist and getRecord on them does not fail.
            if ((gameRecord = RecordStore.openRecordStore("ghostess", true)).getNumRecords() == 0) {
            	gameRecord.addRecord(null, 0, 0);
            	gameRecord.addRecord(null, 0, 0);
            	gameRecord.addRecord(null, 0, 0);
            	gameRecord.addRecord(null, 0, 0);
            }
            byte[] saveBytes;
            long secs;
            // Record 1 is the first save slot. An empty record means no save, and the slot shows
            // the placeholder.
            if ((saveBytes = gameRecord.getRecord(1)) != null && saveBytes.length != 0) {
                dis = new DataInputStream(new ByteArrayInputStream(saveBytes));
                // A save starts with the elapsed time in milliseconds, shown as h:mm:ss. For
                // example, 3725000 ms is 3725 s, which gives 1:02:05.
                secs = dis.readLong() / 1000L;
                long hour = secs / 3600L;
                long min = secs / 60L % 60L;
                long sec = secs % 60L;
                timeSlot1 = new StringBuffer().append(hour).append((min < 10L) ? ":0" : ":").append(min).append((sec < 10L) ? ":0" : ":").append(sec).toString();
            }
            else {
                // GameScreen compares against this exact placeholder to tell that a slot is empty.
                timeSlot1 = "--:--:--";
            }
            // Record 2 is the second slot and is read the same way.
            if ((saveBytes = gameRecord.getRecord(2)) != null && saveBytes.length != 0) {
                dis = new DataInputStream(new ByteArrayInputStream(saveBytes));
                secs = dis.readLong() / 1000L;
                long hour = secs / 3600L;
                long min = secs / 60L % 60L;
                long sec = secs % 60L;
                timeSlot2 = new StringBuffer().append(hour).append((min < 10L) ? ":0" : ":").append(min).append((sec < 10L) ? ":0" : ":").append(sec).toString();
            }
            else {
                timeSlot2 = "--:--:--";
            }
            gameRecord.closeRecordStore();
        }
        catch (RecordStoreException rse) {
            canvas.reportError(rse, "ResourceFactory");
        }
        catch (IOException ioe) {
            canvas.reportError(ioe, "ResourceFactory");
        }
        finally {
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Compares against the canvas's confirm and back soft key codes
    public static boolean isActionKey(int action, boolean isConfirm) {
        // The left soft key confirms and the right soft key goes back.
        return action == (isConfirm ? GameScreen2.KEY_LEFT_SOFT : GameScreen2.KEY_RIGHT_SOFT);
    }
}
