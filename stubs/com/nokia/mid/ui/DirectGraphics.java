/*
 * Each single manipulation value picks one Sprite transform, and the whole image is drawn in one
 * drawRegion call; 90 counter-clockwise becomes TRANS_ROT270 because MIDP counts turns clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone maker's UI extension, which no registry serves: draws an image turned
 * (90, 180 or 270 degrees counter-clockwise) or flipped, through MIDP 2.0's drawRegion.
 */
public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x1000;
    public static final int FLIP_VERTICAL = 0x2000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            // A combined value such as FLIP_HORIZONTAL | 90 lands here and is drawn untransformed,
            // unlike Nokia's DirectGraphics, which applies the flip and the rotation together.
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
