// Заглушка: стоит вместо хоста фрагментов Android-встраивания Flutter, которого не даёт ни один реестр.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Хост фрагментов с менеджером, который находит фрагмент по тегу.
 */
public final class FragmentHostCallbacks {
  public final FragmentManager fragmentManager = new FragmentManager();

  /** Фрагменты по тегам. */
  public static final class FragmentManager {
    private final Map<String, Object> byTag = new HashMap<>();

    public void add(String tag, Object fragment) {
      byTag.put(tag, fragment);
    }

    public Object findByTag(String tag) {
      return byTag.get(tag);
    }
  }
}
