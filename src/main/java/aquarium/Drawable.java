/*
 * Contract for anything that paints itself onto a Graphics context.
 */
package aquarium;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

    public void draw(Graphics g);
}
