package unnamed;

import java.io.File;

import kz.altetec.brain_pass.MainActivity;

/**
 * Обработчик канала {@code kz.altetec/autofill}: связывает хранилище Flutter с автозаполнением.
 */
public final class AutofillChannelHandler implements MethodChannelHandle.Handler {
  private final MainActivity activity;

  public AutofillChannelHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onMethodCall(MethodChannelHandle.Call call, MethodChannelHandle.Result result) {
    switch (call.method) {
      case "getAutofillStatus":
        result.success(activity.getAutofillStatus());
        break;
      case "setEntries":
        // JSON-массив записей {u, n, p} — тот же формат, что читает AutofillAuthActivity.
        FileStore.INSTANCE.writeFile(activity, "autofill_entries.bin", (String) call.arguments);
        result.success(null);
        break;
      case "takePendingEntries":
        // Каждое сохранение отдаётся один раз: файл удаляется после чтения.
        String pending = FileStore.INSTANCE.readFile(activity, "autofill_pending.bin");
        new File(activity.getFilesDir(), "autofill_pending.bin").delete();
        result.success(pending);
        break;
      default:
        result.notImplemented();
    }
  }
}
