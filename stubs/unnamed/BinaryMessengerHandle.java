// Заглушка: стоит вместо BinaryMessenger Android-встраивания Flutter, которого не даёт ни один реестр.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Мессенджер: доставляет вызовы методов обработчикам каналов по имени канала.
 */
public final class BinaryMessengerHandle {
  /** Ответ канала, у которого нет такого метода или обработчика. */
  public static final Object NOT_IMPLEMENTED = new Object();

  private final Map<String, MethodChannelHandle.Handler> handlers = new HashMap<>();

  public void setHandler(String channel, MethodChannelHandle.Handler handler) {
    handlers.put(channel, handler);
  }

  /**
   * Шлёт вызов метода в канал, как сторона Dart, и возвращает ответ.
   */
  public Object send(String channel, String method, Object arguments) {
    MethodChannelHandle.Handler handler = handlers.get(channel);
    if (handler == null) {
      return NOT_IMPLEMENTED;
    }
    Object[] reply = {null};
    handler.onMethodCall(new MethodChannelHandle.Call(method, arguments), new MethodChannelHandle.Result() {
      @Override
      public void success(Object value) {
        reply[0] = value;
      }

      @Override
      public void notImplemented() {
        reply[0] = NOT_IMPLEMENTED;
      }
    });
    return reply[0];
  }
}
