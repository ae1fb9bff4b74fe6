// Stand-in for the outside library.
package com.luciad.model;

import com.luciad.format.bim.TLcdBIMDataSource;

import java.io.IOException;

/**
 * Decodes a model from a data source.
 */
public interface ILcdModelDecoder {
  boolean canDecodeSource(TLcdBIMDataSource source);

  m b(TLcdBIMDataSource source) throws IOException;
}
