package kz.altetec.brain_pass;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity in Robolectric and asks it for the autofill status as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Object status = activity.flutterEngine.dartExecutor.binaryMessenger.send("kz.altetec/autofill", "getAutofillStatus", null);
    boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    System.out.println("kz.altetec/autofill getAutofillStatus: " + status);
    System.out.println("FLAG_SECURE set: " + secure);
  }
}
