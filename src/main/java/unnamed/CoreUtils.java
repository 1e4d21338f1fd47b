package unnamed;

import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * Общие вспомогательные функции.
 */
public final class CoreUtils {
  private CoreUtils() {}

  /**
   * Регистрирует плагины, которые генерирует инструмент Flutter, если их класс есть в сборке.
   */
  public static void registerGeneratedPlugins(FlutterEngineHandle engine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getMethod("registerWith", FlutterEngineHandle.class)
          .invoke(null, engine);
    } catch (ReflectiveOperationException e) {
      Log.w("CoreUtils", "GeneratedPluginRegistrant не найден или не вызван: плагины не зарегистрированы", e);
    }
  }

  /** Неизменяемый список из одного элемента. */
  public static <T> List<T> listOfSingle(T element) {
    return Collections.singletonList(element);
  }
}
