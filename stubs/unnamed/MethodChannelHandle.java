// Заглушка: стоит вместо MethodChannel Android-встраивания Flutter, которого не даёт ни один реестр.
package unnamed;

/**
 * Именованный канал методов поверх мессенджера.
 */
public final class MethodChannelHandle {
  private final BinaryMessengerHandle messenger;
  private final String name;

  public MethodChannelHandle(BinaryMessengerHandle messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setHandler(Handler handler) {
    messenger.setHandler(name, handler);
  }

  /** Обработчик вызовов канала. */
  public interface Handler {
    void onMethodCall(Call call, Result result);
  }

  /** Ответ на вызов. */
  public interface Result {
    void success(Object value);

    void notImplemented();
  }

  /** Вызов метода с аргументом. */
  public static final class Call {
    public final String method;
    public final Object arguments;

    public Call(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
    }
  }
}
