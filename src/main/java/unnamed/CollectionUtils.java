package unnamed;

import java.util.Collection;

/**
 * Вспомогательные функции для коллекций.
 */
public final class CollectionUtils {
  private CollectionUtils() {}

  /** Размер коллекции или 10, если размер заранее неизвестен. */
  public static int sizeHint(Iterable<?> iterable) {
    return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
  }
}
