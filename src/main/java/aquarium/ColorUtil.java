package aquarium;

/**
 * Utility class for splitting and combining RGB-colors.
 */
public abstract class ColorUtil {

    /**
     * Returns the red-component of the given color.
     */
    public static int red(final int color) {
        // Red sits in bits 16 to 23, and the mask drops anything above, so 0xFF112233 gives 0x11.
        return (color >> 16) & 0xFF;
    }

    /**
     * Returns the green-component of the given color.
     */
    public static int green(final int color) {
        return (color >> 8) & 0xFF;
    }

    /**
     * Returns the blue-component of the given color.
     */
    public static int blue(final int color) {
        return color & 0xFF;
    }

    /**
     * Creates an RGB-color from the given red, green and blue
     * components. Overflowing values are clamped to the range
     * of [0, 255].
     */
    public static int rgb(int red, int green, int blue) {
        red = (red < 0 ? 0 : (red > 0xFF ? 0xFF : red));
        green = (green < 0 ? 0 : (green > 0xFF ? 0xFF : green));
        blue = (blue < 0 ? 0 : (blue > 0xFF ? 0xFF : blue));
        // Clamping first keeps each component in its own byte, so rgb(300, -5, 16) gives 0xFF0010.
        return (red << 16) | (green << 8) | blue;
    }
}
