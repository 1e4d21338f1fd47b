/*
 * Starts AutofillAuthActivity with an intent shaped like the service's, after writing an entries
 * file. It checks the ways the activity ends: cancelling with a toast when the device has no
 * screen lock, success or error from the biometric prompt, and the result of device-credential
 * confirmation through onActivityResult. The matching tests call deliverAutofillResults directly.
 * They read the usernames from the returned FillResponse datasets to see which URLs matched a
 * domain or package.
 */
package kz.altetec.brain_pass.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import unnamed.FileStore;

@RunWith(RobolectricTestRunner.class)
public class AutofillAuthActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final AutofillId userId = new AutofillId(1);
  private final AutofillId passId = new AutofillId(2);

  /**
   * Every test starts on a secure device, so the activity goes on to the prompt.
   * withoutScreenLockCancels switches this off before starting.
   */
  @Before
  public void deviceIsSecure() {
    shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
  }

  /** Writes entries whose username is their url, and starts the activity as the service's intent does. */
  private AutofillAuthActivity start(String domain, String packageName, String... urls) throws Exception {
    JSONArray entries = new JSONArray();
    for (String url : urls) {
      // The username is set to the URL so the returned datasets show which entry matched. The
      // password is "pw-" plus the URL.
      entries.put(new JSONObject().put("u", url).put("n", url).put("p", "pw-" + url));
    }
    FileStore.INSTANCE.writeFile(context, "autofill_entries.bin", entries.toString());
    Intent intent = new Intent(context, AutofillAuthActivity.class)
        .putExtra("kz.altetec.DOMAIN", domain)
        .putExtra("kz.altetec.PACKAGE", packageName)
        .putParcelableArrayListExtra("kz.altetec.USER_IDS", new ArrayList<>(List.of(userId)))
        .putParcelableArrayListExtra("kz.altetec.PASS_IDS", new ArrayList<>(List.of(passId)));
    // setup runs create, start and resume. By then the activity has either shown the prompt or
    // finished.
    return Robolectric.buildActivity(AutofillAuthActivity.class, intent).setup().get();
  }

  /** The usernames of the datasets the activity returned; empty when it cancelled. */
  private static List<String> usernames(AutofillAuthActivity activity) {
    List<String> names = new ArrayList<>();
    // A cancelled activity has no FillResponse to read, so the list stays empty.
    if (shadowOf(activity).getResultCode() == Activity.RESULT_OK) {
      FillResponse response = shadowOf(activity).getResultIntent().getParcelableExtra(
          "android.view.autofill.extra.AUTHENTICATION_RESULT", FillResponse.class);
      for (Dataset dataset : response.getDatasets()) {
        // Value 0 is the username because each dataset lists the user id first, then the password
        // id, as the assertion in promptSuccessFillsMatchingEntry checks.
        names.add(dataset.getFieldValues().get(0).getTextValue().toString());
      }
    }
    return names;
  }

  private List<String> matches(String domain, String packageName, String... urls) throws Exception {
    AutofillAuthActivity activity = start(domain, packageName, urls);
    // Skips the prompt and goes straight to building results from the entries file.
    activity.deliverAutofillResults();
    return usernames(activity);
  }

  @Test
  public void withoutScreenLockCancels() throws Exception {
    shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
    AutofillAuthActivity activity = start("site.kz", "com.browser", "https://site.kz");
    assertEquals("Включите блокировку экрана, чтобы пользоваться автозаполнением", ShadowToast.getTextOfLatestToast());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void promptSuccessFillsMatchingEntry() throws Exception {
    AutofillAuthActivity activity = start("site.kz", "com.browser", "https://site.kz", "https://other.kz");
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    // Success is delivered through the main looper, so the looper is idled before the result is
    // read.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    FillResponse response = shadowOf(activity).getResultIntent().getParcelableExtra(
        "android.view.autofill.extra.AUTHENTICATION_RESULT", FillResponse.class);
    Dataset dataset = response.getDatasets().get(0);
    // Only the site.kz entry matches; other.kz is dropped.
    assertEquals(1, response.getDatasets().size());
    assertEquals(List.of(userId, passId), dataset.getFieldIds());
    assertEquals("https://site.kz", dataset.getFieldValues().get(0).getTextValue().toString());
    assertEquals("pw-https://site.kz", dataset.getFieldValues().get(1).getTextValue().toString());
  }

  @Test
  public void promptErrorCancels() throws Exception {
    AutofillAuthActivity activity = start("site.kz", "com.browser", "https://site.kz");
    // A user cancel arrives as an error, which sets RESULT_CANCELED and finishes the activity.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void entriesMatchDomainOrPackage() throws Exception {
    assertEquals(List.of("https://site.kz"), matches("login.site.kz", "com.browser", "https://site.kz", "https://badsite.kz"));
    assertEquals(List.of(" https://WWW.Site.kz/login "), matches("site.kz", "com.browser", " https://WWW.Site.kz/login "));
    assertEquals(List.of("https://bank.kz"), matches(null, "kz.bank", "https://bank.kz"));
    assertEquals(List.of("https://bank.kz:443"), matches("", "kz.bank.mobile", "https://bank.kz:443"));
    assertEquals(List.of("android://@com.app/"), matches(null, "com.app", "android://@com.app/", "android://@com.app2/"));
    assertEquals(List.of(), matches(null, "kz.banking", "https://bank.kz"));

    assertEquals(List.of(), matches("badsite.kz", "com.browser", "https://site.kz"));
    // When nothing matches, the toast names the requested domain.
    assertEquals("Нет сохранённых паролей для badsite.kz", ShadowToast.getTextOfLatestToast());

    // Twelve matching entries come back as the first ten, in file order.
    String[] twelve = new String[12];
    for (int i = 0; i < twelve.length; i++) {
      twelve[i] = "https://site.kz/" + i;
    }
    assertEquals(List.of(twelve).subList(0, 10), matches("site.kz", "com.browser", twelve));
  }

  @Test
  public void credentialConfirmationResult() throws Exception {
    AutofillAuthActivity confirmed = start("site.kz", "com.browser", "https://site.kz");
    // Request code 5 is ignored and the activity stays open. Code 77 with RESULT_OK delivers the
    // datasets, and code 77 with RESULT_CANCELED cancels and finishes.
    confirmed.onActivityResult(5, Activity.RESULT_OK, null);
    assertFalse(confirmed.isFinishing());
    confirmed.onActivityResult(77, Activity.RESULT_OK, null);
    assertEquals(List.of("https://site.kz"), usernames(confirmed));

    AutofillAuthActivity refused = start("site.kz", "com.browser", "https://site.kz");
    refused.onActivityResult(77, Activity.RESULT_CANCELED, null);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    assertTrue(refused.isFinishing());
  }
}
