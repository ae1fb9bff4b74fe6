// Stand-in for the outside library.
package com.luciad.format.bim;

/**
 * What a BIM project is decoded for: {@code fqW} the geometry, {@code fqX} the feature information.
 */
public enum a {
  fqW, fqX
}
