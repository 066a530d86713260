package aquarium;

/**
 * Items with a larger bottom value are drawn later and appear in front.
 */
public interface Sortable extends Drawable {

    /**
     * Returns the lower edge value for sorting.
     */
    public int getBottom();
}
