/*
 * Walks an autofill view tree depth-first and sorts nodes into password ids and username ids. It
 * also keeps the first web domain found and the first non-empty text of each field kind. A caller
 * builds it from an AssistStructure, which fixes the package name, and then calls collectFields on
 * each root node. The lists and strings fill in as the recursion goes, so they are complete only
 * after every root has been walked. The password test runs before the username test, so a node
 * that matches both goes into passwordIds only.
 */
package unnamed;

import android.app.assist.AssistStructure;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Собирает поля логина и пароля из структуры формы.
 */
public final class AutofillFieldCollector {
  /**
   * Ids are added in pre-order, parents before children. A form with no matching fields leaves
   * both lists empty.
   */
  public final ArrayList<AutofillId> usernameIds = new ArrayList<>();
  public final ArrayList<AutofillId> passwordIds = new ArrayList<>();
  /** Пакет Activity формы. */
  public final String packageName;
  /** Веб-домен первого узла, у которого он есть. */
  public String webDomain;
  /** Текст первого поля логина, в котором он есть. */
  public String usernameValue;
  /** Текст первого поля пароля, в котором он есть. */
  public String passwordValue;

  public AutofillFieldCollector(AssistStructure structure) {
    packageName = structure.getActivityComponent().getPackageName();
  }

  /**
   * Обходит узел и всех его потомков.
   */
  public final void collectFields(AssistStructure.ViewNode node) {
    // The first non-null domain wins. A later node with a different domain does not replace it.
    if (webDomain == null) {
      webDomain = node.getWebDomain();
    }
    // A node whose hint contains "password" but whose input type is email counts only as a
    // password field, because this branch is tested first.
    if (isPasswordField(node)) {
      passwordIds.add(node.getAutofillId());
      if (passwordValue == null) {
        passwordValue = textOf(node);
      }
    } else if (isUsernameField(node)) {
      usernameIds.add(node.getAutofillId());
      if (usernameValue == null) {
        usernameValue = textOf(node);
      }
    }
    // Children are visited after their parent, which keeps the id lists in pre-order. Recursion
    // depth equals tree depth.
    for (int i = 0; i < node.getChildCount(); i++) {
      collectFields(node.getChildAt(i));
    }
  }

  private static boolean isPasswordField(AssistStructure.ViewNode node) {
    String[] hints = node.getAutofillHints();
    if (hints != null) {
      for (String hint : hints) {
        // Hints are lowercased and matched by substring. For example, "newPassword" becomes
        // "newpassword", which contains "password", so it matches.
        if (hint.toLowerCase(Locale.ROOT).contains(View.AUTOFILL_HINT_PASSWORD)) {
          return true;
        }
      }
    }
    int type = node.getInputType();
    // The input type packs a class and a variation. For TYPE_CLASS_TEXT |
    // TYPE_TEXT_VARIATION_PASSWORD (0x81), the class mask gives 0x1 and the variation mask gives
    // 0x80.
    int variation = type & InputType.TYPE_MASK_VARIATION;
    switch (type & InputType.TYPE_MASK_CLASS) {
      case InputType.TYPE_CLASS_TEXT:
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
            || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
      case InputType.TYPE_CLASS_NUMBER:
        return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
      default:
        return false;
    }
  }

  private static boolean isUsernameField(AssistStructure.ViewNode node) {
    String[] hints = node.getAutofillHints();
    if (hints != null) {
      for (String hint : hints) {
        // Unlike the password check, this is an exact, case-sensitive comparison. "Username" or
        // "newUsername" would not match.
        if (hint.equals(View.AUTOFILL_HINT_USERNAME) || hint.equals(View.AUTOFILL_HINT_EMAIL_ADDRESS)) {
          return true;
        }
      }
    }
    int type = node.getInputType();
    int variation = type & InputType.TYPE_MASK_VARIATION;
    return (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
        && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
  }

  // Текст поля или null, если он пуст.
  private static String textOf(AssistStructure.ViewNode node) {
    AutofillValue value = node.getAutofillValue();
    // Non-text values and empty text both give null. This is why the "first value" fields can stay
    // null until a later field has text.
    if (value == null || !value.isText() || value.getTextValue().length() == 0) {
      return null;
    }
    return value.getTextValue().toString();
  }
}
