/*
 * Shows a start text for three seconds from prepare, then has the shared screen exit; getLength
 * reports zero steps and advanceStep always returns true.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScene extends Scene {

    private Timer timer;
    private GameScreen2 screen = GameScreen2.getInstance();

    public IntroScene() {
        // Three seconds, counted from restart() in prepare rather than from construction.
        timer = new Timer(3000L);
    }

    public final void prepare() {
        timer.restart();
    }

    public final int getLength() {
        return 0;
    }

    public final boolean advanceStep(int index) {
        return true;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        // The time check sits in paint, so exit happens on the first repaint after the three
        // seconds end, not at the exact moment.
        if (timer.remaining() == 0L) {
            screen.exit();
            return;
        }
        // No setColor comes before this fill, so it uses whatever colour the Graphics already
        // holds.
        g.fillRect(0, 0, screen.width, screen.height);

        g.setColor(0xFFFFFF);
        g.drawString(GameResources.startText, screen.centerX, screen.centerY + 15, Graphics.HCENTER | Graphics.BASELINE);

    }
}
