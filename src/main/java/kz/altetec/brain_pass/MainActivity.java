package kz.altetec.brain_pass;

import android.os.Bundle;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;

import java.util.LinkedHashMap;

import unnamed.AutofillChannelHandler;
import unnamed.CoreUtils;
import unnamed.FlutterEngineHandle;
import unnamed.FlutterHostActivity;
import unnamed.FlutterHostFragment;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.MethodChannelHandle;

/**
 * Главный Activity Flutter-приложения.
 */
public final class MainActivity extends FlutterHostActivity {
  public static final int RESERVED = 0;

  // Флаги окна: запрет скриншотов/записи экрана (защита пароля).
  private static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_SECURE;

  /**
   * Конфигурация Flutter-движка: регистрация канала автозаполнения.
   *
   * <p>Канал {@code kz.altetec/autofill} используется Flutter-кодом для работы с автозаполнением.
   */
  @Override
  public final void configureFlutterEngine(FlutterEngineHandle engine) {
    // Dereferences engine so a null engine fails here with a NullPointerException, before any
    // plugin or channel setup.
    engine.getClass();
    FlutterHostFragment fragment = flutterFragment;
    if (fragment == null) {
      // When the field is not set, the fragment is looked up by the tag "flutter_fragment". If
      // neither lookup finds one, plugins are registered below.
      fragment = (FlutterHostFragment) fragments.host.fragmentManager.findByTag("flutter_fragment");
    }
    // Плагины регистрируются, только если движок не передан извне.
    if (fragment == null || !fragment.delegate.engineFromHost) {
      CoreUtils.registerGeneratedPlugins(engine);
    }
    // The channel name must match the one used on the Dart side, or calls from Flutter go
    // unanswered.
    MethodChannelHandle channel = new MethodChannelHandle(engine.dartExecutor.binaryMessenger, "kz.altetec/autofill");
    channel.setHandler(new AutofillChannelHandler(this));
  }

  /**
   * Применяет флаги окна: запрет скриншотов и записи экрана.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Passing the same value as both flags and mask sets only that bit and leaves the other window
    // flags unchanged.
    getWindow().setFlags(WINDOW_FLAGS, WINDOW_FLAGS);
  }

  /**
   * Проверяет состояние автозаполнения и возвращает его.
   *
   * @return {@code Map} с двумя ключами:
   *         - {@code "supported"} — устройство/версия Android поддерживают автозаполнение
   *         - {@code "enabled"}  — Brain Pass выбран и включён как сервис автозаполнения
   */
  public final LinkedHashMap getAutofillStatus() {
    // getSystemService may return null. Both keys then report false instead of throwing.
    AutofillManager manager = getSystemService(AutofillManager.class);

    boolean supported = manager != null && manager.isAutofillSupported();
    boolean enabled = manager != null && manager.hasEnabledAutofillServices();

    KeyValue[] entries = new KeyValue[] {new KeyValue("supported", supported), new KeyValue("enabled", enabled)};
    // Insertion order keeps "supported" before "enabled" in the returned map.
    LinkedHashMap result = new LinkedHashMap<>(MapUtils.mapCapacity(entries.length));

    for (int i = 0; i < entries.length; i++) {
      KeyValue entry = entries[i];
      result.put(entry.first, entry.second);
    }
    return result;
  }
}
