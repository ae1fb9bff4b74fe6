// Stand-in for the outside library.
package com.luciad.format.tiled3d.ogc3dtiles;

/**
 * The 3D Tiles version to write.
 */
public enum c {
  VERSION_1_0, VERSION_1_1;

  public static final c lhs = VERSION_1_0;
}
