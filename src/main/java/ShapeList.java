/**
 * Fixed-capacity list of shape arrays in insertion order. add silently drops anything past the
 * tenth, clear only resets the count, and get indexes the backing array directly.
 */
public final class ShapeList {

    private int[][][] shapes;
    private int count;

    public ShapeList() {
        shapes = new int[20][][];
    }

    public final void clear() {
        count = 0;
    }

    public final void add(int[][] shape) {
        if (this.count >= 10) {
            return;
        }
        this.shapes[count] = shape;
        count++;
    }

    public final int[][] get(int index) {
        return this.shapes[index];
    }

    public final int size() {
        return this.count;
    }
}
