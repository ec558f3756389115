/*
 * Starts the game as a MIDlet: the constructor builds the shared 240 by 320 screen, gives it its
 * first scene and fills the shared app state, and startApp puts the screen on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    private boolean firstStart = true;
    private GameScreen2 screen = GameScreen2.create(this, 240, 320, -6, -7);

    /**
     * 初始化对象
     */
    public Main() {
        screen.bitwiseKeys = false;
        screen.setScene(new IntroScreen());
        AppState state = AppState.create(240, 320, -6, -7, false, Display.getDisplay(this));
        state.serialKey = "YOUR_SERVICE_NUMBER";
        state.productCode = "YOUR_PRODUCT_CODE";
        state.level = 1;
    }

    public final void startApp() {
        // startApp runs again after each resume from pause, and this flag keeps it from setting
        // the screen a second time.
        if (firstStart) {
            Display.getDisplay(this).setCurrent(this.screen);
            firstStart = false;
        }
    }

    public final void pauseApp() {
        // 如不需要请勿删除本方法
    }

    public final void destroyApp(boolean unconditional) {
        // 如不需要请勿删除本方法
    }
}
