/*
 * Holds one stored credential. All three strings are final and assigned only in the constructor.
 */
package unnamed;

/**
 * Сохранённая запись: адрес, логин и пароль.
 */
public final class SavedEntry {
  public final String url;
  public final String username;
  public final String password;

  public SavedEntry(String url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;
  }
}
