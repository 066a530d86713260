/*
 * Animates one fish on its own thread. It swims across the area at 1 to 3 pixels per 100 ms step
 * and flips between two frames, using the mirrored frames when swimming left. It drifts vertically
 * and waits a random time off screen before swimming back from the side it left. mode is 0 until
 * the first step picks a direction, 1 for leftward and 2 for rightward. draw shows the fish only
 * while it is not paused, and getBottom keeps its value from construction.
 */
package aquarium;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import aquarium.editor.ImagePreviewForm;

public class Fish implements Sortable, Runnable {

    private boolean paused = true;
    private int offsetX = 0;
    private int offsetY = 0;
    private int bottomEdge = 0;
    /**
     * Top offset chosen at construction; setMode picks heights below it, and the drift in run
     * pulls offsetY back toward 0..baseY.
     */
    private int baseY = 0;
    private int mode = 0;
    private int speed = 1;
    private int areaWidth;
    private int areaHeight;
    private Image frame = null;
    private Image imageA = null;
    private Image imageB = null;
    private Image mirroredA = null;
    private Image mirroredB = null;
    private String[] imagePaths;
    /** The thread started last; an older one that wakes after a pause and resume ends. */
    private Thread thread = null;

    public Fish(String[] imagePaths, int width, int height) {
        areaWidth = width;
        areaHeight = height;

        this.imagePaths = imagePaths;
        try {
            imageA = ImagePreviewForm.loadImage(imagePaths[0]);
            imageB = ImagePreviewForm.loadImage(imagePaths[1]);
            mirroredA = Image.createImage(
                    imageA, 0, 0, imageA.getWidth(),
                    imageA.getHeight(), Sprite.TRANS_MIRROR);
            mirroredB = Image.createImage(
                    imageB, 0, 0, imageB.getWidth(),
                    imageB.getHeight(), Sprite.TRANS_MIRROR);
        } catch (Exception ex) {
        }
        frame = imageA;
        offsetX = -imageA.getWidth();
        // offsetY falls in [0, height - frame height), e.g. height 300 and a 40-pixel frame give
        // 0..259, so the fish starts fully inside the area.
        offsetY = RandomUtil.randomRange(frame.getHeight(), height) - frame.getHeight();
        baseY = offsetY;
        bottomEdge = offsetY + frame.getHeight();
    }

    public String[] getImagePaths() {
        return imagePaths;
    }

    public void start() {
        paused = false;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        paused = true;
    }

    public void setMode(int newMode) {
        mode = newMode;
        if (mode == 2) {
            // Mode 2 starts just past the left edge and mode 1 just past the right edge; both then
            // get a new height in [0, baseY) and a speed of 1..3.
            offsetX = -imageA.getWidth();
        } else if (mode == 1) {
            offsetX = areaWidth;
        }
        offsetY = RandomUtil.randomRange(0, baseY);
        speed = RandomUtil.randomRange(1, 4);
    }

    public void draw(Graphics g) {
        if (paused == false) {
            g.drawImage(frame, offsetX, offsetY, 0);
        }
    }

    public int getBottom() {
        return bottomEdge;
    }

    public void run() {
        while (paused == false && thread == Thread.currentThread()) {
            if (mode == 0) {
                // The first step picks a direction at random, then waits up to 5 s before
                // swimming.
                setMode((RandomUtil.randomRange(0, 2) == 0) ? 1 : 2);
                try {
                    Thread.sleep(
                            RandomUtil.randomRange(0, 5000));
                } catch (Exception ex) {
                }
            }

            if (mode == 1) {
                offsetX -= speed;
                // Alternates frames on each step; a frame from the other direction switches to
                // mirroredA, since it is neither mirrored frame.
                frame = (frame == mirroredA ? mirroredB : mirroredA);
            } else {
                offsetX += speed;
                frame = (frame == imageA ? imageB : imageA);
            }

            // Outside 0..baseY the fish moves back one pixel per step; inside it wanders by -1, 0
            // or +1.
            if (offsetY > baseY) {
                offsetY--;
            } else if (offsetY < 0) {
                offsetY++;
            } else {
                offsetY += RandomUtil.randomRange(-1, 2);
            }

            // Once fully off one side, setMode turns the fish around at that same side, and it
            // then waits 1000 to 10999 ms off screen.
            if (offsetX < -imageA.getWidth()) {
                setMode(2);
                try {
                    Thread.sleep(
                            RandomUtil.randomRange(0, 10000) + 1000);
                } catch (Exception ex) {
                }
            } else if (offsetX > areaWidth) {
                setMode(1);
                try {
                    Thread.sleep(
                            RandomUtil.randomRange(0, 10000) + 1000);
                } catch (Exception ex) {
                }
            }

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
    }
}
