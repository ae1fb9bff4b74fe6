// Stand-in for the outside library.
package com.luciad.format.bim;

/**
 * A BIM project file and what it is decoded for.
 */
public record TLcdBIMDataSource(String source, a purpose) {
}
