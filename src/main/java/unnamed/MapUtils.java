package unnamed;

/**
 * Вспомогательные функции для словарей.
 */
public final class MapUtils {
  private MapUtils() {}

  /** Начальная ёмкость {@code HashMap}, при которой {@code expectedSize} элементов не вызовут рост. */
  public static int mapCapacity(int expectedSize) {
    if (expectedSize < 3) {
      return expectedSize + 1;
    }
    return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE;
  }
}
