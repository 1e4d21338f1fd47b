/*
 * Builds the BiometricPrompt shown before autofill. prepare reports whether the running API level
 * has the class. The apply helpers set a fixed title and description and return the same builder,
 * so the calls can be chained.
 */
package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

/**
 * Построение запроса биометрии для автозаполнения.
 */
public final class BiometricHelper {
  private BiometricHelper() {}

  /** Есть ли на этой версии Android {@link BiometricPrompt}. */
  public static boolean prepare() {
    // BiometricPrompt exists from API 28 (P) onward. Below that, callers must not touch the
    // builder.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
  }

  public static BiometricPrompt.Builder createBuilder(Context context) {
    return new BiometricPrompt.Builder(context);
  }

  public static BiometricPrompt.Builder applyTitle(BiometricPrompt.Builder builder) {
    return builder.setTitle("Brain Pass");
  }

  public static BiometricPrompt.Builder applyDescription(BiometricPrompt.Builder builder) {
    return builder.setDescription("Подтвердите, чтобы заполнить пароль");
  }
}
