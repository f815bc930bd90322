/*
 * Stand-in for the database driver's type of this name: only the members this project calls,
 * written from those callers.
 */
package oracle.jdbc.internal;

import java.util.EventListener;

public interface XSEventListener extends EventListener {
  void onXSEvent(XSEvent event);
}
