// Stand-in for the outside library.
package com.luciad.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that reports its status to listeners.
 */
public abstract class aa {
  private final List<Z> listeners = new ArrayList<>();

  public void addStatusListener(Z listener) {
    listeners.add(listener);
  }

  protected void fire(int id, String message, double progress) {
    listeners.forEach(listener -> listener.statusChanged(new bg(id, message, progress)));
  }
}
