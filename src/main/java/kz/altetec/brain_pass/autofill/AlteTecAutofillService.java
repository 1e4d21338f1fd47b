/*
 * Collects the login and password fields of the screen being filled, then answers the system in
 * one of three ways: no response, a locked suggestion that launches AutofillAuthActivity, or a
 * request to save what the user types. The locked suggestion is offered only while
 * "autofill_entries.bin" exists. Its intent carries the web domain, the package and both lists of
 * field ids, which the activity reads back under the same keys. Saving never touches that file:
 * each submitted password is appended as a JSON object to the separate "autofill_pending.bin"
 * array through FileStore.
 */
package kz.altetec.brain_pass.autofill;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AutofillFieldCollector;
import unnamed.EqualityUtils;
import unnamed.FileStore;
import unnamed.ListUtils;

/**
 * Сервис автозаполнения Brain Pass.
 *
 * <p>Поток работы:
 * <ol>
 *   <li>Система вызывает {@link #onFillRequest} — сервис собирает поля логина/пароля
 *       и проверяет, есть ли файл сохранённых паролей</li>
 *   <li>Если файл есть — показывает подсказку,
 *       которая открывает {@link AutofillAuthActivity}</li>
 *   <li>Пользователь подтверждается (PIN/биометрия) — пароли вбиваются в поля</li>
 *   <li>После отправки формы система вызывает {@link #onSaveRequest} —
 *       новый пароль сохраняется во временный файл</li>
 * </ol>
 */
public final class AlteTecAutofillService extends AutofillService {

  /**
   * Обрабатывает запрос на заполнение формы.
   *
   * @param request  запрос от системы — содержит контекст (структуру полей формы)
   * @param cancellationSignal сигнал отмены — если пользователь ушёл с формы
   * @param callback обратный вызов для возврата ответа
   */
  @Override
  public final void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
    List<FillContext> contexts = request.getFillContexts();
    // The last fill context holds the current screen.
    AssistStructure structure = ListUtils.lastOf(contexts).getStructure();

    // The collector is filled by collectFields below, and its id lists, package name and web
    // domain are read only after every window has been walked.
    AutofillFieldCollector collector = new AutofillFieldCollector(structure);
    ArrayList<AutofillId> usernameIds = collector.usernameIds;
    ArrayList<AutofillId> pwdIds = collector.passwordIds;

    // Each window's root node is walked into the same collector, so fields and identity from every
    // window end up in one set of results.
    for (int i = 0; i < structure.getWindowNodeCount(); i++) {
      AssistStructure.ViewNode rootNode = structure.getWindowNodeAt(i).getRootViewNode();
      collector.collectFields(rootNode);
    }

    String packageName = collector.packageName;

    // A null response means no suggestion. This covers Brain Pass's own screens and screens with
    // no login or password field.
    if (EqualityUtils.areEqual(packageName, getPackageName())
        || (pwdIds.isEmpty() && usernameIds.isEmpty())) {
      callback.onSuccess(null);
      return;
    }

    // Username ids come first, then password ids. The same array marks the fields that open the
    // locked entry and the fields watched for saving.
    ArrayList<AutofillId> allFields = new ArrayList<>(usernameIds.size() + pwdIds.size());
    allFields.addAll(usernameIds);
    allFields.addAll(pwdIds);
    AutofillId[] allFieldIds = allFields.toArray(new AutofillId[0]);

    FillResponse.Builder response = new FillResponse.Builder();

    // Only the file's existence is checked here. Its contents are read and matched later, in
    // AutofillAuthActivity, after the user has authenticated.
    File entriesFile = new File(getFilesDir(), "autofill_entries.bin");

    if (entriesFile.exists()) {
      String webDomain = collector.webDomain;
      Intent intent = new Intent(this, AutofillAuthActivity.class);
      intent.putExtra("kz.altetec.DOMAIN", webDomain);
      intent.putExtra("kz.altetec.PACKAGE", packageName);
      intent.putParcelableArrayListExtra("kz.altetec.USER_IDS", new ArrayList<>(usernameIds));
      intent.putParcelableArrayListExtra("kz.altetec.PASS_IDS", new ArrayList<>(pwdIds));

      // FLAG_MUTABLE is needed from Android S on, because the system adds its own extras to this
      // intent when it fires it. FLAG_CANCEL_CURRENT replaces any earlier intent with request code
      // 4201, so the activity sees this request's extras and not stale ones.
      int flags =
          PendingIntent.FLAG_CANCEL_CURRENT
              | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                  ? PendingIntent.FLAG_MUTABLE
                  : 0);
      PendingIntent pendingIntent =
          PendingIntent.getActivity(this, 4201, intent, flags);

      // For native apps, which have no web domain, the label reads "пароль для приложения".
      String domainForDisplay =
          webDomain != null ? webDomain : "приложения";
      RemoteViews presentation = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
      presentation.setTextViewText(
          android.R.id.text1, "Brain Pass — пароль для ".concat(domainForDisplay));

      // Tapping this suggestion on any listed field launches AutofillAuthActivity. The
      // FillResponse that activity returns replaces this locked one.
      response.setAuthentication(allFieldIds, pendingIntent.getIntentSender(), presentation);
    }

    // Saving is requested only when a password field exists. Example: one password field and no
    // username field gives SAVE_DATA_TYPE_PASSWORD alone.
    if (!pwdIds.isEmpty()) {
      int saveType =
          usernameIds.isEmpty()
              ? SaveInfo.SAVE_DATA_TYPE_PASSWORD
              : (SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_PASSWORD);
      SaveInfo saveInfo = new SaveInfo.Builder(saveType, allFieldIds).build();
      response.setSaveInfo(saveInfo);
      callback.onSuccess(response.build());
      return;
    }

    if (entriesFile.exists()) {
      callback.onSuccess(response.build());
      return;
    }

    callback.onSuccess(null);
  }

  /**
   * Запрос на сохранение — новый пароль был отправлен через форму.
   *
   * <p>Данные дописываются во временный файл {@code autofill_pending.bin}.
   */
  @Override
  public final void onSaveRequest(SaveRequest request, SaveCallback callback) {
    // JSONObject.put declares JSONException, which is rethrown below without being wrapped.
    try {
      List<FillContext> contexts = request.getFillContexts();

      AssistStructure structure = ListUtils.lastOf(contexts).getStructure();

      AutofillFieldCollector collector = new AutofillFieldCollector(structure);

      for (int i = 0; i < structure.getWindowNodeCount(); i++) {
        AssistStructure.ViewNode rootNode = structure.getWindowNodeAt(i).getRootViewNode();
        collector.collectFields(rootNode);
      }

      // This is the value the user submitted, taken from the same structure walk that fill
      // requests use.
      String password = collector.passwordValue;

      // Without a password nothing is written, but the save is still reported as successful.
      if (password == null || password.length() == 0) {
        callback.onSuccess();
        return;
      }

      String webDomain = collector.webDomain;
      String url =
          webDomain != null
              ? "https://".concat(webDomain)
              : ("android://@" + collector.packageName + "/");
      String username = collector.usernameValue;
      if (username == null) {
        username = "";
      }

      String PENDING_FILE = "autofill_pending.bin";
      JSONArray arr;
      try {
        String pending = FileStore.INSTANCE.readFile(this, PENDING_FILE);
        arr = new JSONArray(pending != null ? pending : "[]");
      } catch (Exception e) {
        arr = new JSONArray();
      }

      // The keys "u", "n" and "p" match those AutofillAuthActivity reads into SavedEntry.
      JSONObject entry = new JSONObject().put("u", url).put("n", username).put("p", password);
      arr.put(entry);

      FileStore.INSTANCE.writeFile(this, PENDING_FILE, arr.toString());

      callback.onSuccess();
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  // Пробрасывает проверяемое исключение без обёртки.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The generic cast is erased at run time, so the checked exception propagates unchanged. The
    // method never returns, and its return type lets callers write "throw".
    throw (T) thrown;
  }
}
