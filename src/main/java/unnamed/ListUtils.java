package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Вспомогательные функции для списков.
 */
public final class ListUtils {
  private ListUtils() {}

  /** Последний элемент; у пустого списка — {@link NoSuchElementException}. */
  public static <T> T lastOf(List<T> list) {
    if (list.isEmpty()) {
      throw new NoSuchElementException("List is empty.");
    }
    return list.get(list.size() - 1);
  }

  /** Копия списка. */
  public static <T> List<T> copyOf(Collection<? extends T> items) {
    return new ArrayList<>(items);
  }

  /**
   * Соединяет элементы через {@code separator}; {@code null} в префиксе, суффиксе и
   * преобразовании означает их значения по умолчанию. {@code defaultsMask} отмечает
   * параметры, оставленные по умолчанию, и сам ничего не меняет.
   */
  public static <T> String joinToString(
      Iterable<T> items,
      CharSequence separator,
      CharSequence prefix,
      CharSequence postfix,
      Function<? super T, ? extends CharSequence> transform,
      int defaultsMask) {
    StringBuilder sb = new StringBuilder(prefix != null ? prefix : "");
    String sep = "";
    for (T item : items) {
      sb.append(sep).append(transform != null ? transform.apply(item) : String.valueOf(item));
      sep = separator.toString();
    }
    return sb.append(postfix != null ? postfix : "").toString();
  }
}
