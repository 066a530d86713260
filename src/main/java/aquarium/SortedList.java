/*
 * Keeps Sortable items in a Vector ordered by getBottom from largest to smallest, and addItem
 * re-sorts after each insert. draw walks from the end, so items with the smallest bottom value are
 * painted first and those further down the screen cover them.
 */
package aquarium;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SortedList implements Drawable {

    private Vector items = null;

    public SortedList() {
        items = new Vector();
    }

    public void addItem(Sortable item) {
        items.addElement(item);
        sort();
    }

    /**
     * Quicksort implementation to order the items by their bottom position.
     */
    public synchronized void sort() {
        if (items.size() > 1) {
            quickSort(items, 0, items.size() - 1);
            items.trimToSize();
        }
    }

    private void quickSort(Vector v, int first, int last) {
        int a = first;
        int b = last;
        // Partitions around the bottom value of the middle element, moving larger values to the
        // front; e.g. bottoms 3, 9, 5 pivot on 9 and end as 9, 5, 3.
        int median = ((Sortable) v.elementAt((first + last) >> 1)).getBottom();
        do {
            while (((Sortable) v.elementAt(a)).getBottom() > median) {
                a++;
            }
            while (((Sortable) v.elementAt(b)).getBottom() < median) {
                b--;
            }
            if (a <= b) {
                Object tmp = v.elementAt(a);
                v.setElementAt(v.elementAt(b), a);
                v.setElementAt(tmp, b);
                a++;
                b--;
            }
        } while (a <= b);

        if (b > first) {
            quickSort(v, first, b);
        }
        if (last > a) {
            quickSort(v, a, last);
        }
    }

    public void removeItem(Sortable item) {
        // Removes only the first equal element.
        items.removeElement(item);
    }

    public void removeItemAt(int index) {
        items.removeElementAt(index);
    }

    public Sortable getItem(int index) throws ArrayIndexOutOfBoundsException {
        return (Sortable) items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    public void draw(Graphics g) {
        for (int i = items.size() - 1; i >= 0; i--) {
            ((Drawable) items.elementAt(i)).draw(g);
        }
    }

    /**
     * Deletes all elements in the list;
     */
    public void clear() {
        items.removeAllElements();
    }
}
