// Stand-in for the outside library.
package com.luciad.util.logging;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger: {@code debug} logs at FINE, {@code info} and {@code f} at INFO, {@code h} at WARNING.
 */
public class a {
  private final Logger logger;

  a(Logger logger) {
    this.logger = logger;
  }

  public void info(String message) {
    logger.info(message);
  }

  public void debug(String message) {
    logger.fine(message);
  }

  public void f(Supplier<String> message) {
    logger.log(Level.INFO, message);
  }

  public void h(Supplier<String> message) {
    logger.log(Level.WARNING, message);
  }
}
