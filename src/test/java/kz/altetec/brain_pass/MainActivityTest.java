/*
 * Starts MainActivity under Robolectric and checks that its window carries FLAG_SECURE. It then
 * sends getAutofillStatus over the autofill channel, as the Dart side would, and expects a map
 * saying autofill is supported but not enabled.
 */
package kz.altetec.brain_pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.view.autofill.AutofillManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsSecureAndAnswersAutofillStatus() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

    // Support is forced on through the shadow. Enabled keeps the shadow's default, which the next
    // assertion expects to be false.
    shadowOf(activity.getSystemService(AutofillManager.class)).setAutofillSupported(true);
    Object status = activity.flutterEngine.dartExecutor.binaryMessenger.send("kz.altetec/autofill", "getAutofillStatus", null);
    assertEquals(Map.of("supported", true, "enabled", false), status);
    // Runs the activity through pause, stop and destroy so the test leaves no live activity
    // behind.
    controller.pause().stop().destroy();
  }
}
