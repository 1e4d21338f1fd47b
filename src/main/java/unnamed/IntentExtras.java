/*
 * Reads a typed list of AutofillId extras. The two-argument getParcelableArrayListExtra exists
 * only from API 33, so callers must check the level first.
 */
package unnamed;

import android.content.Intent;
import android.view.autofill.AutofillId;

import java.util.ArrayList;

/**
 * Типизированное чтение extras из {@link Intent} (API 33).
 */
public final class IntentExtras {
  private IntentExtras() {}

  public static ArrayList<AutofillId> getParcelableArrayListExtraCompat(Intent intent, String name) {
    return intent.getParcelableArrayListExtra(name, AutofillId.class);
  }
}
