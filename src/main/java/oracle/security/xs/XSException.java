package oracle.security.xs;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The library's checked exception. The forms that take a key and arguments look the key up in
 * the XSMsg bundle and format the arguments into its text; a key the bundle lacks is used as
 * the text itself.
 */
public class XSException extends Exception {

  private static final long serialVersionUID = 1L;

  public XSException(String message) {
    super(message);
  }

  public XSException(Throwable cause) {
    super(cause);
  }

  public XSException(String message, Throwable cause) {
    super(message, cause);
  }

  public XSException(String key, Object[] args) {
    super(format(key, args));
  }

  public XSException(String key, Object[] args, Throwable cause) {
    super(format(key, args), cause);
  }

  private static String format(String key, Object[] args) {
    String text = key;
    try {
      text = ResourceBundle.getBundle("oracle.security.xs.internal.XSMsg").getString(key);
    } catch (MissingResourceException e) {
      // the key stands as the text
    }
    if (args == null)
      return text;
    Object[] shown = args.clone();
    for (int i = 0; i < shown.length; i++)
      if (shown[i] instanceof long[])
        shown[i] = java.util.Arrays.toString((long[])shown[i]);
    return MessageFormat.format(text, shown);
  }
}
