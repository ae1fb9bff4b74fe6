// Stand-in for the outside library.
package com.luciad.util.f;

import java.util.ServiceLoader;

/**
 * Finds the implementations of a service type through {@link ServiceLoader}.
 */
public class c {
  public static <T> Iterable<T> aP(Class<T> type) {
    return ServiceLoader.load(type);
  }
}
