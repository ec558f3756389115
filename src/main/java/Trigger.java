import java.io.IOException;

/**
 * A wall cell of the tomb that shows a text when the player walks against it from one of its
 * directions (a mask of 1 left, 2 right, 4 up, 8 down).
 */
public final class Trigger {

    public final int triggerX;
    public final int triggerY;
    private final int directions;
    private final int textId;
    private String text = "";

    public Trigger(int triggerX, int triggerY, int directions, int textId) {
        this.triggerX = triggerX;
        this.triggerY = triggerY;
        this.directions = directions;
        this.textId = textId;
    }

    /**
     * Reads the text from text.str; until then the trigger shows nothing.
     */
    public final void loadText() throws IOException {
        text = GameResources.getText(textId);
    }

    public final String messageFor(int direction) {
        // directions is a mask, so 12 answers to both up (4) and down (8). The text stays empty
        // until loadText has run.
        return (directions & direction) != 0 ? text : "";
    }
}
