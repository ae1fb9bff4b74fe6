// Stand-in for the outside library.
package com.luciad.format.tiled3d.ogc3dtiles;

/**
 * The mesh compression of the 3D Tiles content.
 */
public enum a {
  NONE, DRACO;

  public static final a lhn = DRACO;
}
