/*
 * Tests the autofill service through AutofillForms, a helper that builds a login form and runs
 * fill or save against the service. Fill tests write an entries file first; even "[]" is enough
 * for the response to come back locked. They then check the authentication ids, the extras on the
 * intent that opens AutofillAuthActivity, and the SaveInfo. Save tests read the pending file back
 * as a JSON array.
 */
package kz.altetec.brain_pass.autofill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveInfo;
import android.text.InputType;
import android.view.autofill.AutofillId;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.FileStore;

@RunWith(RobolectricTestRunner.class)
public class AlteTecAutofillServiceTest {
  /**
   * JUnit creates a new test instance for each method, so each test gets its own service.
   */
  private final AlteTecAutofillService service = Robolectric.setupService(AlteTecAutofillService.class);

  /** The pending intent behind a response's authentication, as the service made it. */
  static Intent authIntent(AlteTecAutofillService service) {
    // FLAG_NO_CREATE turns this into a lookup of the pending intent the service already made with
    // request code 4201. If none exists, it returns null and assertNotNull fails.
    PendingIntent pending = PendingIntent.getActivity(service, 4201, new Intent(service, AutofillAuthActivity.class),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    assertNotNull(pending);
    return shadowOf(pending).getSavedIntent();
  }

  @Test
  public void fillWithEntriesOffersLockedSuggestionAndSaveInfo() {
    // Only the file's presence matters here. An empty array still makes the response ask for
    // authentication.
    FileStore.INSTANCE.writeFile(service, "autofill_entries.bin", "[]");
    AutofillForms form = new AutofillForms("com.other.app", "login.site.kz", "alice", "");
    FillResponse response = form.fill(service);

    AutofillId user = form.username.getAutofillId();
    AutofillId pass = form.password.getAutofillId();
    // Authentication covers the username id, then the password id, matching the order of the
    // fields in the tree.
    assertArrayEquals(new AutofillId[] {user, pass}, response.getAuthenticationIds());
    assertNotNull(response.getAuthentication());
    Intent intent = authIntent(service);
    assertEquals(AutofillAuthActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("login.site.kz", intent.getStringExtra("kz.altetec.DOMAIN"));
    assertEquals("com.other.app", intent.getStringExtra("kz.altetec.PACKAGE"));
    assertEquals(List.of(user), intent.getParcelableArrayListExtra("kz.altetec.USER_IDS", AutofillId.class));
    assertEquals(List.of(pass), intent.getParcelableArrayListExtra("kz.altetec.PASS_IDS", AutofillId.class));
    SaveInfo saveInfo = response.getSaveInfo();
    // Both flags are set because both field kinds were found. The required ids keep the same
    // username-then-password order.
    assertEquals(SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD, saveInfo.getType());
    assertArrayEquals(new AutofillId[] {user, pass}, saveInfo.getRequiredIds());
  }

  @Test
  public void fillWithoutEntriesOrFieldsOrOnOwnApp() {
    // No entries file is written here, so the response is unlocked. It still carries a SaveInfo so
    // that new credentials can be captured.
    FillResponse saveOnly = new AutofillForms("com.other.app", null, "alice", "").fill(service);
    assertNull(saveOnly.getAuthentication());
    assertNotNull(saveOnly.getSaveInfo());

    FileStore.INSTANCE.writeFile(service, "autofill_entries.bin", "[]");
    // A form with no fields gives null, and so does the service's own package, even when it has
    // fields.
    assertNull(new AutofillForms("com.other.app", null, null, null).fill(service));
    assertNull(new AutofillForms(service.getPackageName(), null, "alice", "").fill(service));
  }

  @Test
  public void fieldsAreFoundByHintOrInputType() {
    FileStore.INSTANCE.writeFile(service, "autofill_entries.bin", "[]");
    AutofillForms form = new AutofillForms("com.other.app", null, "alice", "");
    // Clearing the hints forces detection by input type: the email variation for the username and
    // the number-password variation for the password.
    form.username.setAutofillHints((String[]) null);
    form.username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    form.password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    // "newPassword" is found by the lowercase substring match. The plain EditText has no hint and
    // no matching type, so it is left out.
    EditText hinted = new EditText(form.activity);
    hinted.setAutofillHints("newPassword");
    form.root.addView(hinted);
    form.root.addView(new EditText(form.activity));

    // Expected order is pre-order: username, password, then the hinted field appended last to the
    // root.
    AutofillId[] expected = {form.username.getAutofillId(), form.password.getAutofillId(), hinted.getAutofillId()};
    assertArrayEquals(expected, form.fill(service).getAuthenticationIds());
  }

  @Test
  public void saveAppendsEntriesToPendingFile() throws Exception {
    new AutofillForms("com.other.app", null, "alice", "secret1").save(service);
    new AutofillForms("com.other.app", "www.site.kz", null, "secret2").save(service);
    new AutofillForms("com.other.app", null, "bob", "").save(service);

    JSONArray pending = new JSONArray(FileStore.INSTANCE.readFile(service, "autofill_pending.bin"));
    assertEquals(2, pending.length());
    // org.json escapes "/" as "\/" in toString, which is why the expected strings contain escaped
    // slashes.
    assertEquals("{\"u\":\"android:\\/\\/@com.other.app\\/\",\"n\":\"alice\",\"p\":\"secret1\"}", pending.get(0).toString());
    assertEquals("{\"u\":\"https:\\/\\/www.site.kz\",\"n\":\"\",\"p\":\"secret2\"}", pending.get(1).toString());
  }

  @Test
  public void laterRequestsOfASessionReadTheCurrentScreen() throws Exception {
    FileStore.INSTANCE.writeFile(service, "autofill_entries.bin", "[]");
    // The earlier structure has only a username field, and the current form has only a password
    // field.
    AssistStructure first = new AutofillForms("com.other.app", null, "alice", null).structure();
    AutofillForms form = new AutofillForms("com.other.app", null, null, "secret");
    // A SaveInfo type of PASSWORD alone shows the fields were taken from the form's screen, not
    // from the first structure.
    assertEquals(SaveInfo.SAVE_DATA_TYPE_PASSWORD, form.fill(service, first).getSaveInfo().getType());

    form.save(service, first);
    // The password from the current screen is what reaches the pending file.
    assertEquals("secret", new JSONArray(FileStore.INSTANCE.readFile(service, "autofill_pending.bin")).getJSONObject(0).getString("p"));
  }
}
