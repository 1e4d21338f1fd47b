package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

/**
 * Вызовы API 30.
 */
public final class Api30Compat {
  private Api30Compat() {}

  /** Разрешает слабую биометрию и PIN, графический ключ или пароль устройства. */
  public static void setDeviceCredentialAllowed(BiometricPrompt.Builder builder) {
    builder.setAllowedAuthenticators(
        BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
  }
}
