// Stand-in for the outside library.
package com.luciad.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * A decoded model: its elements, in reading order.
 */
public class m extends ArrayList<m.Element> {
  /**
   * An element: its properties and its triangles (x y z of three corners per triangle).
   */
  public record Element(Map<String, Object> properties, float[] triangles) {
  }
}
