package aquarium;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import aquarium.editor.ImagePreviewForm;

public class Ornament implements Sortable {

    private int posX = 0;
    private int posY = 0;
    private int bottomEdge = 0;
    private Image image;
    private String imagePath;
    private int areaWidth;
    private int areaHeight;

    public Ornament(String imagePath, int width, int height) {
        this.imagePath = imagePath;
        this.areaWidth = width;
        this.areaHeight = height;
        try {
            image = ImagePreviewForm.loadImage(imagePath);
        } catch (Exception ex) {
        }
        // Starts centred horizontally with its lower edge at half plus a third of the height, e.g.
        // height 300 puts the bottom at y 250.
        setPosition((areaWidth - image.getWidth()) / 2,
                areaHeight / 2 - image.getHeight() + areaHeight / 3);
    }

    /**
     * Moves the ornament to the given position if it stays
     * within the ground area; otherwise nothing changes.
     */
    public void setPosition(int x, int y) {
        // The whole image must fit horizontally, and its lower edge must lie in the ground band.
        // For height 300 that band is 200 to 300. A rejected move keeps the old position.
        if ((x + image.getWidth() > areaWidth) ||
                (x < 0) ||
                (y + image.getHeight() > areaHeight) ||
                (y + image.getHeight() < areaHeight * 2 / 3)) {
            return;
        }
        posX = x;
        posY = y;
        // The sort key changes here, but the list order only follows after a later sort.
        bottomEdge = posY + image.getHeight();
    }

    /**
     * Moves the ornament one pixel up.
     */
    public void moveUp() {
        setPosition(posX, posY - 1);
    }

    /**
     * Moves the ornament one pixel down.
     */
    public void moveDown() {
        setPosition(posX, posY + 1);
    }

    /**
     * Moves the ornament one pixel left.
     */
    public void moveLeft() {
        setPosition(posX - 1, posY);
    }

    /**
     * Moves the ornament one pixel right.
     */
    public void moveRight() {
        setPosition(posX + 1, posY);
    }

    /**
     * Paints a highlighted frame of the ornament.
     * Used to distinguish the selected item.
     */
    public void drawOutline(Graphics g) {
        // SOLID is restored so later drawing on the same Graphics is not dotted.
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0);
        g.drawRect(posX, posY, image.getWidth(), image.getHeight());
        g.setStrokeStyle(Graphics.SOLID);
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void draw(Graphics g) {
        g.drawImage(image, posX, posY, 0);
    }

    public int getBottom() {
        return bottomEdge;
    }
}
