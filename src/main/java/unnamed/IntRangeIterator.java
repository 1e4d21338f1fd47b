package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Итератор {@link IndexRange}; его поля открыты для циклов, которые шагают сами.
 */
public final class IntRangeIterator implements Iterator<Integer> {
  /** Последнее значение, до которого доходит шаг. */
  public final int finalElement;
  public final int step;
  public boolean hasNext;
  /** Следующее значение. */
  public int next;

  public IntRangeIterator(int first, int last, int step) {
    this.step = step;
    hasNext = step > 0 ? first <= last : first >= last;
    // Последнее значение — last за вычетом остатка, который шаг не покрывает.
    finalElement = !hasNext ? last
        : step > 0 ? last - Math.floorMod(last - first, step) : last + Math.floorMod(first - last, -step);
    next = hasNext ? first : finalElement;
  }

  @Override
  public boolean hasNext() {
    return hasNext;
  }

  @Override
  public Integer next() {
    int value = next;
    if (value == finalElement) {
      if (!hasNext) {
        throw new NoSuchElementException();
      }
      hasNext = false;
    } else {
      next += step;
    }
    return value;
  }
}
