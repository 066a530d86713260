package aquarium;

import java.util.Random;

abstract class RandomUtil {

    private static Random random = new Random();

    /**
     * Returns a pseudo-random number between the two given
     * values. The lower bound is inclusive, the higher value
     * exclusive.
     */
    public static int randomRange(int lowerBound, int higherBound) {
        // higherBound must exceed lowerBound, e.g. randomRange(-1, 2) yields -1, 0 or 1.
        return randomBelow(higherBound - lowerBound) + lowerBound;
    }

    /**
     * Returns a random number in the range [0, bound)
     * using a quick calculation.
     */
    public static int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }
}
