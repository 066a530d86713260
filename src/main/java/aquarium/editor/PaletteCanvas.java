/*
 * Full-screen colour picker: the background shows the current colour, and three horizontal bars
 * show the red, green and blue levels from 0 to 255. Up and down move a frame between the bars,
 * while holding left or right lets the worker thread started by showNotify change the framed
 * channel by one every 50 ms and repaint. getRgb and setRgb convert through ColorUtil.
 */
package aquarium.editor;

import aquarium.ColorUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PaletteCanvas extends Canvas implements Runnable {
	// Fields
	private int red,green,blue;
	/**
	 * Selected bar: 0 red, 1 green, 2 blue.
	 */
	private int channel = 0;
	/**
	 * The screen is split into three bands of getHeight()/3; e.g. height 180 gives bands of 60,
	 * margin 10 and bar height 40, and width 240 gives barWidth 192.
	 */
	private int margin, barHeight, barWidth;
	/**
	 * Set on key press and cleared on release, so a held key keeps changing the value.
	 */
	private boolean decreasing = false, increasing = false;
	private boolean paused = true;
	private Thread thread = null;
	
	// Constructor
	public PaletteCanvas() {
		this(0);
	}
	public PaletteCanvas(int rgb) {
		setTitle("Палитра");
		red = ColorUtil.red(rgb);
		green = ColorUtil.green(rgb);
		blue = ColorUtil.blue(rgb);
		margin = getHeight()/3/6;
		barHeight = getHeight()/3 - 2*margin;
		barWidth = 4*getWidth()/5;
	}
	
	public void paint(Graphics g) {
		g.setColor(red, green, blue);
		g.fillRect(0,0,getWidth(),getHeight());

		g.setColor(0);
		g.fillRect(0, margin, barWidth, barHeight);
		g.setColor(0xffffff);
		// The white part scales the level to the bar: red 128 with barWidth 192 gives 128*192/255
		// = 96 pixels.
		g.fillRect(0, margin, red * barWidth/255, barHeight);

		g.setColor(0);
		g.fillRect(0, getHeight()/3 + margin, barWidth, barHeight);
		g.setColor(0xffffff);
		g.fillRect(0, getHeight()/3 + margin, green * barWidth/255, barHeight);

		g.setColor(0);
		g.fillRect(0, 2*getHeight()/3 + margin, barWidth, barHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 2*getHeight()/3 + margin, blue * barWidth/255, barHeight);

		// The frame uses the inverse colour so it stays visible on the background.
		g.setColor(255-red, 255-green, 255-blue);
		g.drawRect(-1, channel*getHeight()/3 + margin + 2, barWidth-2, barHeight-5);
}
	
	public int getRgb() {
		return ColorUtil.rgb(red, green, blue);
	}
	public void setRgb(int rgb) {
		red = ColorUtil.red(rgb);
		green = ColorUtil.green(rgb);
		blue = ColorUtil.blue(rgb);
	}
	
	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			case UP: {
					channel--;
					if (channel < 0)
						channel = 2;
					break;
				}
			case DOWN: {
					channel++;
					if (channel > 2)
						channel = 0;
					break;
				}
			case LEFT: {
					decreasing = true;
					break;
				}
			case RIGHT: {
					increasing = true;
					break;
				}
		}
	}
	protected void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
			case LEFT: {
					decreasing = false;
					break;
				}
			case RIGHT: {
					increasing = false;
					break;
				}
		}
	}
	
	/**
	 * Each show starts a worker thread. hideNotify sets paused, which ends that thread's loop, and
	 * a thread that a later show replaced ends too.
	 */
	public void showNotify() {
		paused = false;
		thread = new Thread(this);
		thread.start();
	}
	public void hideNotify() {
		paused = true;
	}
	public void run() {
		// The identity check ends a thread left from an earlier show once a newer one has replaced
		// it.
		while (!paused && thread == Thread.currentThread()) {
			if (decreasing) {
				if (channel == 0)
					red--;
				else if (channel == 1)
					green--;
				else if (channel == 2)
					blue--;
			}
			if (increasing) {
				if (channel == 0)
					red++;
				else if (channel == 1)
					green++;
				else if (channel == 2)
					blue++;
			}
			// Clamping after each step keeps every channel in 0..255; at one step per 50 ms a full
			// sweep of 255 steps takes about 12.75 s.
			if (red < 0) red = 0;
			if (green < 0) green = 0;
			if (blue < 0) blue = 0;
			if (red > 255) red = 255;
			if (green > 255) green = 255;
			if (blue > 255) blue = 255;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			repaint();
		}
	}
}
