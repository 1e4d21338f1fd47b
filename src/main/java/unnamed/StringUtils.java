package unnamed;

/**
 * Вспомогательные функции для строк. Если разделителя нет, возвращается вся строка.
 */
public final class StringUtils {
  private StringUtils() {}

  /** Часть до первого {@code delimiter}. */
  public static String beforeChar(String text, char delimiter) {
    int index = text.indexOf(delimiter);
    return index == -1 ? text : text.substring(0, index);
  }

  /** Часть после первого {@code delimiter}. */
  public static String afterChar(String text, char delimiter) {
    int index = text.indexOf(delimiter);
    return index == -1 ? text : text.substring(index + 1);
  }

  /** Часть после первого {@code delimiter}. */
  public static String afterString(String text, String delimiter) {
    int index = text.indexOf(delimiter);
    return index == -1 ? text : text.substring(index + delimiter.length());
  }

  /** Позиция {@code str} в {@code text} начиная с {@code from} или -1. */
  public static int indexOf(String text, String str, int from, boolean ignoreCase) {
    if (!ignoreCase) {
      return text.indexOf(str, from);
    }
    for (int i = Math.max(from, 0); i <= text.length() - str.length(); i++) {
      if (text.regionMatches(true, i, str, 0, str.length())) {
        return i;
      }
    }
    return -1;
  }

  /** Хост без ведущего {@code www.}. */
  public static String normalizeHost(String host) {
    return host.startsWith("www.") ? host.substring(4) : host;
  }
}
