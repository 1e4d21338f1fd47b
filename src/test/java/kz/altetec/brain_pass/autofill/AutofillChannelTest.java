/*
 * Tests the autofill channel end to end. setEntries stores the vault's entries, the service
 * returns a locked response, and after biometric success the auth activity returns a dataset with
 * the vault's username and password. The second test checks that saved credentials are handed over
 * once through takePendingEntries. It also checks that an unknown method answers NOT_IMPLEMENTED.
 */
package kz.altetec.brain_pass.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;

import java.util.List;

import kz.altetec.brain_pass.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import unnamed.BinaryMessengerHandle;

/** The channel kz.altetec/autofill, called as the Flutter vault calls it. */
@RunWith(RobolectricTestRunner.class)
public class AutofillChannelTest {
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final AlteTecAutofillService service = Robolectric.setupService(AlteTecAutofillService.class);

  private Object call(String method, Object arguments) {
    return activity.flutterEngine.dartExecutor.binaryMessenger.send("kz.altetec/autofill", method, arguments);
  }

  @Test
  public void vaultEntriesReachAutofill() {
    assertNull(call("setEntries", "[{\"u\":\"https://site.kz\",\"n\":\"alice\",\"p\":\"secret\"}]"));
    // Empty strings keep both fields detectable while giving them no text.
    AutofillForms form = new AutofillForms("com.browser", "login.site.kz", "", "");
    FillResponse locked = form.fill(service);
    // Two ids, the username and the password field, mean the response is locked behind
    // authentication.
    assertEquals(2, locked.getAuthenticationIds().length);

    // The device must be secure before the auth activity starts, or it cancels instead of
    // prompting.
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    AutofillAuthActivity auth =
        Robolectric.buildActivity(AutofillAuthActivity.class, AlteTecAutofillServiceTest.authIntent(service)).setup().get();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();

    FillResponse unlocked = shadowOf(auth).getResultIntent().getParcelableExtra(
        "android.view.autofill.extra.AUTHENTICATION_RESULT", FillResponse.class);
    Dataset dataset = unlocked.getDatasets().get(0);
    assertEquals(List.of(form.username.getAutofillId(), form.password.getAutofillId()), dataset.getFieldIds());
    assertEquals("alice", dataset.getFieldValues().get(0).getTextValue().toString());
    assertEquals("secret", dataset.getFieldValues().get(1).getTextValue().toString());
  }

  @Test
  public void savedPasswordsAreHandedOverOnce() throws Exception {
    new AutofillForms("com.other.app", null, "bob", "hunter2").save(service);
    JSONArray pending = new JSONArray((String) call("takePendingEntries", null));
    assertEquals("{\"u\":\"android:\\/\\/@com.other.app\\/\",\"n\":\"bob\",\"p\":\"hunter2\"}", pending.get(0).toString());
    // The second call gets null because the pending file was deleted after the first read.
    assertNull(call("takePendingEntries", null));
    // An unknown method name falls through to notImplemented.
    assertEquals(BinaryMessengerHandle.NOT_IMPLEMENTED, call("deleteVault", null));
  }
}
