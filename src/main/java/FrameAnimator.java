/*
 * Loads four animation frames chosen by the main form's width, shows the first in the image item,
 * then cycles through them every 300 ms until running is cleared. The image item must be assigned
 * before the task runs.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

final class FrameAnimator extends TimerTask{

    /**
     * Clearing this ends the loop in run after its current sleep.
     */
    boolean running = true;

    private int frameIndex = 0;

    ImageItem imageItem;

    private Image frames[] = new Image[4];

    public FrameAnimator() {
    }

    public final void run() {
        // Pick the frame size that fits the screen width
        int width = MainForm.getMainForm().getWidth();
        // Widths up to 132 load the _32 files, up to 176 the _64 files, wider screens the _128
        // files.
        if (width <= 132) {
            for (int i = 0; i < 4; i++) {
                try {
                    // A frame that fails to load stays null and is still shown in turn.
                    frames[i] = Image.createImage("/" + (i + 1) + "_32.png");
                } catch (Exception e) {
                }
            }
        } else if (width <= 176) {
            for (int i = 0; i < 4; i++) {
                try {
                    frames[i] = Image.createImage("/" + (i + 1) + "_64.png");
                } catch (Exception e) {
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                try {
                    frames[i] = Image.createImage("/" + (i + 1) + "_128.png");
                } catch (Exception e) {
                }
            }
        }

        imageItem.setImage(frames[0]);

        while (running) {
            // Index 3 wraps to 0, so frames show in the order 1, 2, 3, 0, 1.
            frameIndex = ((frameIndex + 1) % 4);
            imageItem.setImage(frames[frameIndex]);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
    }
    
}
