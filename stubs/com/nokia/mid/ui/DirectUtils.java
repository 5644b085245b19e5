// Stand-in for the Nokia UI API, written from its callers in AppTHQswfb: only the members the
// game calls, done with MIDP 2.0 calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // Sprite transforms for a counter-clockwise rotation of 0, 90, 180 and 270 degrees, without
    // and with a horizontal mirror applied after the rotation.
    private static final int[] PLAIN = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90
    };
    private static final int[] MIRRORED = {
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // manipulation is a rotation in degrees (counter-clockwise) plus 0x2000 for a
            // horizontal and 0x4000 for a vertical flip, the flips applied to the rotated image.
            // A vertical flip is a horizontal one after a further half turn.
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int turns = (manipulation & 0x1fff) / 90;
                boolean mirror = (manipulation & 0x2000) != 0;
                if ((manipulation & 0x4000) != 0) {
                    turns += 2;
                    mirror = !mirror;
                }
                int transform = mirror ? MIRRORED[turns & 3] : PLAIN[turns & 3];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }

    public static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }
}
