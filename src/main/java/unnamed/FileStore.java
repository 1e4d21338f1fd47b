package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Текстовые файлы приложения в {@code getFilesDir()}.
 */
public final class FileStore {
  public static final FileStore INSTANCE = new FileStore();

  private FileStore() {}

  /** Текст файла в UTF-8 или {@code null}, если его нет или он не читается. */
  public final String readFile(Context context, String name) {
    try {
      return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /** Заменяет содержимое файла текстом в UTF-8. */
  public final void writeFile(Context context, String name, String text) {
    try {
      Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
