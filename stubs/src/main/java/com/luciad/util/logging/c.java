// Stand-in for the outside library.
package com.luciad.util.logging;

import java.util.logging.Logger;

/**
 * Creates the logger of a class.
 */
public class c {
  public static a getLogger(Class<?> type) {
    return new a(Logger.getLogger(type.getName()));
  }
}
