// Заглушка: стоит вместо Android-встраивания Flutter (FlutterFragmentActivity), которого не даёт ни один реестр.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Хост Flutter: создаёт движок и фрагмент и отдаёт движок в {@link #configureFlutterEngine}.
 */
public class FlutterHostActivity extends Activity {
  public FlutterHostFragment flutterFragment;
  public final FragmentController fragments = new FragmentController();
  /** Движок, через который вызывающий шлёт вызовы в каналы, как сторона Dart. */
  public FlutterEngineHandle flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngineHandle();
    flutterFragment = new FlutterHostFragment();
    fragments.host.fragmentManager.add("flutter_fragment", flutterFragment);
    configureFlutterEngine(flutterEngine);
  }

  /** Точка настройки движка для наследников. */
  public void configureFlutterEngine(FlutterEngineHandle engine) {}

  /** Контроллер фрагментов Activity. */
  public static final class FragmentController {
    public final FragmentHostCallbacks host = new FragmentHostCallbacks();
  }
}
