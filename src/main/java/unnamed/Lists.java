package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Общие списки.
 */
public final class Lists {
  /** Пустой неизменяемый список. */
  public static final List EMPTY = Collections.emptyList();

  private Lists() {}
}
