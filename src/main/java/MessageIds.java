/*
 * Pairs an index into a shared table of texts with an x and y position, and toString gives the
 * text at that index; the 13 entries are read once, at class initialization, from text ids 17 to
 * 29.
 */
import java.io.IOException;

public final class MessageIds {

    public final int index;
    public final int x;
    public final int y;

    public MessageIds(int index, int x, int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public final String toString() {
        return texts[this.index];
    }

    public static int keyIntro = 0;
    public static int keyTitle = 1;
    public static int keyPrologue = 3;
    public static int keyBattle = 5;
    public static int keyVictory = 6;
    public static int keyRetreat = 7;
    public static int keyFinale = 8;
    public static int keyEpilogue = 9;
    public static int keyCredits = 10;

    public static int keySkip = 11;
    public static int keyMenu = 12;
    public static String[] texts;


    static {

        try {

            texts = new String[13];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = GameResources.getText(17 + i);
            }

        } catch (IOException e) {
            // If a read fails, the trace is printed and that entry and every later one stay null,
            // so toString returns null for them.
            e.printStackTrace();
        }
    }

}
