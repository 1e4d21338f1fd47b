// Заглушка: стоит вместо FlutterFragment Android-встраивания Flutter, которого не даёт ни один реестр.
package unnamed;

/**
 * Фрагмент Flutter; его движок создаётся здесь, а не берётся из хоста.
 */
public final class FlutterHostFragment {
  public final Delegate delegate = new Delegate();

  /** Делегат фрагмента. */
  public static final class Delegate {
    public boolean engineFromHost;
  }
}
