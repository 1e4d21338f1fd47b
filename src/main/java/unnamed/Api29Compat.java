package unnamed;

import android.hardware.biometrics.BiometricPrompt;

/**
 * Вызовы API 29.
 */
public final class Api29Compat {
  private Api29Compat() {}

  /** Разрешает PIN, графический ключ или пароль устройства. */
  public static void setDeviceCredentialAllowedLegacy(BiometricPrompt.Builder builder) {
    builder.setDeviceCredentialAllowed(true);
  }
}
