// Заглушка: стоит вместо FlutterEngine Android-встраивания Flutter, которого не даёт ни один реестр.
package unnamed;

/**
 * Движок Flutter: только исполнитель Dart с его мессенджером.
 */
public final class FlutterEngineHandle {
  public final DartExecutor dartExecutor = new DartExecutor();

  /** Исполнитель Dart. */
  public static final class DartExecutor {
    public final BinaryMessengerHandle binaryMessenger = new BinaryMessengerHandle();
  }
}
