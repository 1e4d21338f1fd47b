package unnamed;

/**
 * Целые числа от {@code first} до {@code last} включительно с шагом {@code step}.
 */
public final class IndexRange implements Iterable<Integer> {
  public static final IndexRange EMPTY = new IndexRange(1, 0, 1);

  private final int first;
  private final int last;
  private final int step;

  public IndexRange(int first, int last, int step) {
    this.first = first;
    this.last = last;
    this.step = step;
  }

  @Override
  public IntRangeIterator iterator() {
    return new IntRangeIterator(first, last, step);
  }
}
