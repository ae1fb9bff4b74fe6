// Stand-in for the outside library.
package com.luciad.util;

/**
 * Listens to the status events of a task.
 */
public interface Z {
  void statusChanged(bg status);
}
