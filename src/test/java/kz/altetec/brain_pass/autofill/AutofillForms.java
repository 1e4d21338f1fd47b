/*
 * Test helper that plays the system's side of autofill against a real view tree. The constructor
 * builds a login form inside a Robolectric activity. structure() snapshots that form, contexts()
 * puts it after any earlier screens, and fill() and save() wrap those contexts in requests to the
 * service, then assert that it answered with success. Because each snapshot is taken at call time,
 * text changed in username or password before a call shows up in that request.
 */
package kz.altetec.brain_pass.autofill;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.os.Bundle;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Plays the system's side of autofill: forms from real views, fill and save requests. */
final class AutofillForms {
  /**
   * Robolectric builds and sets up a plain Activity, so the views get a real context; root holds
   * every field of the form.
   */
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final LinearLayout root = new LinearLayout(activity);
  final String packageName;
  EditText username;
  EditText password;

  /** A login form of {@code packageName}; {@code webDomain} null for a native screen. */
  AutofillForms(String packageName, String webDomain, String user, String pass) {
    this.packageName = packageName;
    if (webDomain != null) {
      // The anonymous view writes the web domain into its own structure node, which lets the
      // service see the form as a web page.
      View page = new View(activity) {
        @Override
        public void onProvideAutofillStructure(ViewStructure structure, int flags) {
          super.onProvideAutofillStructure(structure, flags);
          structure.setWebDomain(webDomain);
        }
      };
      // Marked important so a structure taken for autofill keeps this node and its domain.
      page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
      root.addView(page);
    }
    if (user != null) {
      username = new EditText(activity);
      // Only the username carries a hint; the password field is marked just by its password input
      // type.
      username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
      username.setText(user);
      root.addView(username);
    }
    if (pass != null) {
      password = new EditText(activity);
      password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      password.setText(pass);
      root.addView(password);
    }
    activity.setContentView(root);
  }

  /** The form's structure, as the system takes it from the views at request time. */
  AssistStructure structure() {
    // The true argument takes the structure for autofill. It is rebuilt on each call, so it
    // reflects the views' current text.
    AssistStructure structure = new AssistStructure(activity, true, 0);
    // For example, "com.example" gives the component "com.example/com.example.Login".
    structure.setActivityComponent(new ComponentName(packageName, packageName + ".Login"));
    return structure;
  }

  /** The fill contexts of a session: the screens before this one, then this form. */
  ArrayList<FillContext> contexts(AssistStructure... earlier) {
    ArrayList<FillContext> contexts = new ArrayList<>();
    for (AssistStructure structure : earlier) {
      // Context ids count from 1 in order: with two earlier screens those get 1 and 2 and this
      // form gets 3, each focused on AutofillId(1).
      contexts.add(new FillContext(contexts.size() + 1, structure, new AutofillId(1)));
    }
    contexts.add(new FillContext(contexts.size() + 1, structure(), new AutofillId(1)));
    return contexts;
  }

  /** Sends a fill request to the service and returns its answer. */
  FillResponse fill(AlteTecAutofillService service, AssistStructure... earlier) {
    // Slot 0 holds the response and slot 1 whether onSuccess arrived; the proxy ignores every
    // other callback method.
    Object[] answer = {null, false};
    IFillCallback callback = (IFillCallback) Proxy.newProxyInstance(
        IFillCallback.class.getClassLoader(), new Class<?>[] {IFillCallback.class},
        (proxy, method, args) -> {
          if (method.getName().equals("onSuccess")) {
            answer[0] = args[0];
            answer[1] = true;
          }
          return null;
        });
    FillRequest request = new FillRequest(1, contexts(earlier), List.of(), null, 0, null, null);
    // The answer must arrive before onFillRequest returns; a later answer or an onFailure makes
    // the assertion below fail.
    service.onFillRequest(request, null, new FillCallback(callback, 1));
    assertTrue((Boolean) answer[1]);
    return (FillResponse) answer[0];
  }

  /** Sends a save request to the service; it must report success. */
  void save(AlteTecAutofillService service, AssistStructure... earlier) {
    boolean[] succeeded = {false};
    ISaveCallback callback = (ISaveCallback) Proxy.newProxyInstance(
        ISaveCallback.class.getClassLoader(), new Class<?>[] {ISaveCallback.class},
        (proxy, method, args) -> {
          // The |= keeps a success once seen, even if other calls follow.
          succeeded[0] |= method.getName().equals("onSuccess");
          return null;
        });
    service.onSaveRequest(new SaveRequest(contexts(earlier), new Bundle(), null),
        ReflectionHelpers.callConstructor(SaveCallback.class, ClassParameter.from(ISaveCallback.class, callback)));
    assertTrue(succeeded[0]);
  }
}
