/*
 * Shows one splash image centered on white, as a scene with loading steps. getLength reports the
 * image plus one extra step: advanceStep loads the image, and on the extra step reads shared texts
 * into GameResources and gives the canvas a StoryScene to preload. The first update starts the
 * 1500 ms timer, and the image stays until the timer runs out or FIRE is pressed, at which point
 * advance calls usePreload to switch scenes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends Scene {
    private Image[] images;
    private int frameIndex;
    private String[] imagePaths;
    private Timer timer;
    private GameScreen2 canvas;
    
    public IntroScreen() {
        canvas = GameScreen2.getInstance();
    }

    public final void prepare() {
    	imagePaths = new String[] {"/monternet.png"};
        images = new Image[imagePaths.length];
        timer = new Timer(1500L);
    }

    public final int getLength() {
        // One step per image plus one for the texts, which makes 2 here.
        return images.length + 1;
    }

    public final boolean advanceStep(int index) {
        if (index < images.length) {
            try {
                images[index] = GameResources.loadImage(imagePaths[index]);
                return true;
            } catch (IOException e) {
                canvas.reportError(e, getClass().getName());
                return false;
            }
        } else {
            try { 
                GameResources.title = GameResources.getText(0);

                GameResources.getText(7);
                GameResources.startText = GameResources.getText(8);
                GameResources.backText = GameResources.getText(9);
                GameResources.slotLabel = GameResources.getText(10);
                GameResources.yesText = GameResources.getText(11);
                GameResources.noText = GameResources.getText(12);

                canvas.setPreloadScene(new StoryScene());
                imagePaths = null;
                return true;
            } catch (IOException e) {
                canvas.reportError(e, getClass().getName());
                return false;
            }
        }
    }
    
    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvas.width, canvas.height);
    
        g.drawImage(images[frameIndex], canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    public final void paintTransition(Graphics g, int loaded, int total) {
    }
    
    /**
     * Delays starting the timer until the first update, so loading time does not count against the
     * 1500 ms.
     */
    private boolean firstFrame = true;

    public final void update() {
        if (firstFrame) {
            firstFrame = false;
          
            timer.restart();
        }

        if (timer.remaining() == 0) {
            advance();
        }
    }

    public final void onKeyPressed(int key) {
        if (canvas.getGameAction(key) == GameScreen2.KEY_FIRE) {
            advance();
        }
    }

    private void advance() {
        timer.restart();
        
        // With a single image, frameIndex stays 0, so the first timeout or FIRE press goes
        // straight to the preloaded scene.
        if (frameIndex < (images.length - 1)) {
            frameIndex = (frameIndex + 1);
        } else {
            canvas.usePreload();
        }
    }
}
