/*
 * Requires the user to confirm their identity before any stored password reaches the requesting
 * app, then builds the FillResponse that replaces the service's locked suggestion. On Android Q
 * and later, a BiometricPrompt with device-credential fallback reports to a BiometricCallback
 * built with this activity. Older versions launch the system confirm-credential screen and
 * continue in onActivityResult, which calls deliverAutofillResults on success.
 * deliverAutofillResults reads the extras set by AlteTecAutofillService and parses
 * "autofill_entries.bin". It keeps the entries whose URL matches the current package or domain and
 * answers with at most ten datasets, each filling every username and password field.
 */
package kz.altetec.brain_pass.autofill;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Api29Compat;
import unnamed.Api30Compat;
import unnamed.BiometricCallback;
import unnamed.BiometricHelper;
import unnamed.CollectionUtils;
import unnamed.CoreUtils;
import unnamed.FileStore;
import unnamed.IndexRange;
import unnamed.IntRangeIterator;
import unnamed.IntentExtras;
import unnamed.ListUtils;
import unnamed.Lists;
import unnamed.SavedEntry;
import unnamed.StringUtils;

/**
 * Промежуточное Activity для аутентификации при автозаполнении.
 *
 * <p>Запускается из {@link AlteTecAutofillService} через {@code setAuthentication()}
 * и требует подтверждения личности пользователя перед предоставлением данных.
 *
 * <p>Порядок действий:
 * <ol>
 *   <li>Проверить, включена ли блокировка экрана (если нет — закрыть Activity)</li>
 *   <li>Система запрашивает PIN/пароль/биометрию</li>
 *   <li>При успехе — найти подходящие пароли и доставить их через {@link #deliverAutofillResults()}</li>
 * </ol>
 */
public final class AutofillAuthActivity extends Activity {
  public static final int RESERVED = 0;

  /** Фиксированный код запроса для {@code startActivityForResult}. */
  private static final int AUTOFILL_AUTH_REQUEST = 77;

  /**
   * Запускает аутентификацию при создании Activity.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    KeyguardManager km = getSystemService(KeyguardManager.class);
    final boolean secure = km != null && km.isDeviceSecure();

    if (!secure) {
      Toast.makeText(
          this,
          "Включите блокировку экрана, чтобы пользоваться автозаполнением",
          Toast.LENGTH_LONG).show();
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    int sdkInt = Build.VERSION.SDK_INT;

    // This branch returns right after authenticate. Its outcome goes to BiometricCallback, not to
    // onActivityResult.
    if (sdkInt >= Build.VERSION_CODES.Q) {
      BiometricHelper.prepare();
      BiometricPrompt.Builder builder =
          BiometricHelper.applyDescription(BiometricHelper.applyTitle(BiometricHelper.createBuilder(this)));

      // Android R and later allow the device-credential fallback through a different compat call
      // than Q does.
      if (sdkInt >= Build.VERSION_CODES.R) {
        Api30Compat.setDeviceCredentialAllowed(builder);
      } else {
        Api29Compat.setDeviceCredentialAllowedLegacy(builder);
      }

      BiometricPrompt p = builder.build();
      CancellationSignal cancellationSignal = new CancellationSignal();
      Executor executor = getMainExecutor();
      BiometricCallback callback = new BiometricCallback(this);
      p.authenticate(cancellationSignal, executor, callback);
      return;
    }

    String title = "Brain Pass";
    String description = "Подтвердите, чтобы заполнить пароль";
    Intent confirmIntent = km.createConfirmDeviceCredentialIntent(title, description);

    // A null intent gives the user no way to confirm, so the request is cancelled rather than
    // leaving the activity open.
    if (confirmIntent == null) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    startActivityForResult(confirmIntent, AUTOFILL_AUTH_REQUEST);
  }

  /**
   * Обрабатывает результат подтверждения учётных данных устройства.
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results for any other request code are ignored and leave the activity running.
    if (requestCode != AUTOFILL_AUTH_REQUEST) return;

    if (resultCode == RESULT_OK) {
      deliverAutofillResults(); // аутентификация пройдена — возвращаем данные
    } else {
      setResult(RESULT_CANCELED); // аутентификация отменена
      finish();
    }
  }

  /**
   * Аутентификация прошла успешно — находим подходящие пароли и возвращаем их системе.
   *
   * <p>Алгоритм:
   * <ol>
   *   <li>Получить домен/пакет приложения из Intent, которые передал сервис</li>
   *   <li>Прочитать сохранённые записи ({@link SavedEntry}) из файла</li>
   *   <li>Отфильтровать по домену/пакету:
   *     <ul>
   *       <li>Запись {@code android://} — сравнивается имя пакета</li>
   *       <li>Известен домен — совпадение домена или поддомена</li>
   *       <li>Домен неизвестен — пакет начинается с перевёрнутого хоста записи</li>
   *     </ul>
   *   </li>
   *   <li>Создать {@link FillResponse.Builder} не более чем с 10 наборами полей</li>
   *   <li>Вернуть результат через {@code setResult(RESULT_OK, ...)}</li>
   * </ol>
   */
  public final void deliverAutofillResults() {
    String webDomain = getIntent().getStringExtra("kz.altetec.DOMAIN");

    String packageName = getIntent().getStringExtra("kz.altetec.PACKAGE");
    // The package defaults to "" so that toLowerCase and the comparisons below never see null.
    if (packageName == null) {
      packageName = "";
    }

    Iterable<AutofillId> userIds;
    int sdkInt = Build.VERSION.SDK_INT;
    // Both branches fall back to an empty list, so a missing extra simply leaves those fields
    // unfilled in every dataset.
    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
      ArrayList<AutofillId> list = IntentExtras.getParcelableArrayListExtraCompat(getIntent(), "kz.altetec.USER_IDS");
      userIds = list != null ? list : Lists.EMPTY;
    } else {
      ArrayList<AutofillId> legacy = getIntent().getParcelableArrayListExtra("kz.altetec.USER_IDS");
      userIds = legacy != null ? legacy : Lists.EMPTY;
    }

    Iterable<AutofillId> passIds;
    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
      ArrayList<AutofillId> list = IntentExtras.getParcelableArrayListExtraCompat(getIntent(), "kz.altetec.PASS_IDS");
      passIds = list != null ? list : Lists.EMPTY;
    } else {
      ArrayList<AutofillId> legacy = getIntent().getParcelableArrayListExtra("kz.altetec.PASS_IDS");
      passIds = legacy != null ? legacy : Lists.EMPTY;
    }

    Iterable<SavedEntry> savedPasswords;
    String data = FileStore.INSTANCE.readFile(this, "autofill_entries.bin");

    if (data != null) {
      try {
        JSONArray arr = new JSONArray(data);
        int length = arr.length();
        IndexRange r;
        if (length <= Integer.MIN_VALUE) {
          r = IndexRange.EMPTY;
        } else {
          r = new IndexRange(0, length - 1, 1);
        }
        ArrayList<SavedEntry> entries = new ArrayList<>(CollectionUtils.sizeHint(r));
        savedPasswords = entries;
        IntRangeIterator it = r.iterator();
        // The iterator is stepped by hand over the inclusive range 0..length-1, and hasNext is
        // cleared after finalElement. Example: three stored entries yield i = 0, 1 and 2.
        while (it.hasNext) {
          int i = it.next;
          if (i == it.finalElement) {
            if (!it.hasNext) {
              throw new NoSuchElementException();
            }
            it.hasNext = false;
          } else {
            it.next = it.step + i;
          }
          // getJSONObject throws if an element is not an object. Any exception swaps in an empty
          // list, dropping the entries already parsed.
          JSONObject o = arr.getJSONObject(i);
          // optString returns "" for a missing key, so every SavedEntry field is non-null.
          entries.add(new SavedEntry(o.optString("u"), o.optString("n"), o.optString("p")));
        }
      } catch (Exception e) {
        savedPasswords = Lists.EMPTY;
      }
    } else {
      savedPasswords = Lists.EMPTY;
    }

    ArrayList<SavedEntry> matched = new ArrayList<>();
    for (SavedEntry entry : savedPasswords) {

      // Обрезка пробелов, включая юникодные пробельные символы.
      String url = entry.url;
      int end = url.length() - 1;
      int start = 0;
      boolean startFound = false;
      while (start <= end) {
        char c = url.charAt(!startFound ? start : end);
        boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
        if (!startFound) {
          if (!blank) {
            startFound = true;
            continue;
          }
          start++;
          continue;
        }
        if (!blank) {
          break;
        }
        end--;
      }
      end++;
      String savedDomain = url.subSequence(start, end).toString().toLowerCase(Locale.ROOT);

      boolean domainMatch;
      if (savedDomain.length() != 0) {
        boolean isNativeApp = savedDomain.startsWith("android://");

        if (isNativeApp) {
          String targetPkg = StringUtils.beforeChar(StringUtils.afterChar(savedDomain, '@'), '/');
          domainMatch = targetPkg.equals(packageName.toLowerCase(Locale.ROOT));
        } else {
          String savedHost = StringUtils.normalizeHost(
              StringUtils.beforeChar(StringUtils.beforeChar(StringUtils.afterString(savedDomain, "://"), '/'), ':'));

          if (savedHost.length() != 0) {
            // A screen with no web domain can still match a web entry through its package name.
            // The saved host is split on dots and reversed: "example.com" gives "com.example",
            // which matches the package "com.example" or "com.example.app" but not "com.examples".
            if (webDomain == null || webDomain.length() == 0) {
              // Домен неизвестен: хост записи разбивается по точкам и переворачивается.
              String separator = String.valueOf('.');
              int endIndex = StringUtils.indexOf(savedHost, separator, 0, false);
              List<String> parts;
              if (endIndex != -1) {
                ArrayList<String> pieces = new ArrayList<>(10);
                parts = pieces;
                int startIndex = 0;
                do {
                  pieces.add(savedHost.subSequence(startIndex, endIndex).toString());
                  startIndex = separator.length() + endIndex;
                  endIndex = savedHost.indexOf(separator, startIndex);
                } while (endIndex != -1);
                pieces.add(savedHost.subSequence(startIndex, savedHost.length()).toString());
              } else {
                parts = CoreUtils.listOfSingle(savedHost);
              }

              List<String> reversedParts;
              // A host with no dot stays as one part, and reversing it changes nothing.
              if (parts.size() <= 1) {
                reversedParts = ListUtils.copyOf(parts);
              } else {
                ArrayList<String> mutable = new ArrayList<>(parts);
                Collections.reverse(mutable);
                reversedParts = mutable;
              }

              String domainPrefix = ListUtils.joinToString(reversedParts, ".", null, null, null, 62);
              String lowerPackageName = packageName.toLowerCase(Locale.ROOT);

              domainMatch = lowerPackageName.equals(domainPrefix)
                  || lowerPackageName.startsWith(domainPrefix.concat("."));
            } else {
              // The visited host matches when it equals the saved host or is a subdomain of it.
              // "login.example.com" matches "example.com", but "badexample.com" does not, because
              // of the leading dot.
              String visitedDomain = webDomain.toLowerCase(Locale.ROOT);
              String visitedHost = StringUtils.normalizeHost(visitedDomain);

              domainMatch = visitedHost.equals(savedHost)
                  || visitedHost.endsWith(".".concat(savedHost));
            }
          } else {
            domainMatch = false;
          }
        }
      } else {
        domainMatch = false;
      }

      if (domainMatch) {
        matched.add(entry);
      }
    }

    if (matched.isEmpty()) {
      String hint = "Нет сохранённых паролей для ";
      // The toast names the web domain when there is one, and the package otherwise.
      String target = webDomain == null ? packageName : webDomain;

      Toast.makeText(this, hint.concat(target), Toast.LENGTH_SHORT).show();
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    FillResponse.Builder responseBuilder = new FillResponse.Builder();

    // Не более 10 наборов данных.
    List<SavedEntry> take = Lists.EMPTY;
    // Only the first ten matches in file order are kept. Example: twelve matches yield entries 0
    // to 9.
    if (10 < matched.size()) {
      ArrayList<SavedEntry> firstTen = new ArrayList<>(10);
      int size = matched.size();
      int cnt = 0;
      int i = 0;
      while (i < size) {
        SavedEntry item = matched.get(i);
        i++;
        firstTen.add(item);
        if (++cnt == 10) {
          break;
        }
      }
      int itemCount = firstTen.size();
      // The single-item and multi-item cases hold the same contents; only the list type differs.
      if (itemCount != 0) {
        if (itemCount != 1) {
          take = firstTen;
        } else {
          take = CoreUtils.listOfSingle(firstTen.get(0));
        }
      }
    } else {
      take = ListUtils.copyOf(matched);
    }

    for (SavedEntry credential : take) {
      RemoteViews presentation = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
      String username = credential.username;
      // Entries with an empty username are labelled "Пароль без логина". Their username fields are
      // still filled, with "".
      String label = username.length() > 0 ? username : "Пароль без логина";
      presentation.setTextViewText(android.R.id.text1, label);

      Dataset.Builder dataset = new Dataset.Builder(presentation);

      // Every username field gets the same username, and every password field below gets the same
      // password, so all fields collected by the service are filled together.
      for (AutofillId u : userIds) {
        dataset.setValue(u, AutofillValue.forText(username));
      }

      for (AutofillId p : passIds) {
        dataset.setValue(p, AutofillValue.forText(credential.password));
      }

      responseBuilder.addDataset(dataset.build());
    }

    // The system replaces the locked authentication entry with this response.
    Intent result = new Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, responseBuilder.build());
    // The system reads the FillResponse from EXTRA_AUTHENTICATION_RESULT once this activity
    // finishes.
    setResult(RESULT_OK, result);
    finish();
  }
}
