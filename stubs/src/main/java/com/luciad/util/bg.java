// Stand-in for the outside library.
package com.luciad.util;

/**
 * A status event: id 1 started, 3 progress, 2 finished, 0 a plain message; its progress runs from 0 to 1, NaN when not
 * known ({@code dHg}).
 */
public record bg(int getID, String getMessage, double getProgress) {
  public boolean dHg() {
    return Double.isNaN(getProgress);
  }
}
