package unnamed;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;

import kz.altetec.brain_pass.autofill.AutofillAuthActivity;

/**
 * Результат запроса биометрии для {@link AutofillAuthActivity}.
 */
public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
  private final AutofillAuthActivity activity;

  public BiometricCallback(AutofillAuthActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    activity.deliverAutofillResults();
  }

  // Ошибка, в том числе отмена, закрывает Activity. Неудачная попытка оставляет запрос на экране.
  @Override
  public final void onAuthenticationError(int errorCode, CharSequence errString) {
    activity.setResult(Activity.RESULT_CANCELED);
    activity.finish();
  }
}
