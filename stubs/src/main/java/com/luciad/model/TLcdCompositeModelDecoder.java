// Stand-in for the outside library.
package com.luciad.model;

import com.luciad.format.bim.TLcdBIMDataSource;

import java.util.List;
import java.util.stream.StreamSupport;

/**
 * Lists the decoders, of those given, that can decode a source, in their order.
 */
public class TLcdCompositeModelDecoder {
  private final Iterable<ILcdModelDecoder> decoders;

  public TLcdCompositeModelDecoder(Iterable<ILcdModelDecoder> decoders) {
    this.decoders = decoders;
  }

  public List<ILcdModelDecoder> n(TLcdBIMDataSource source) {
    return StreamSupport.stream(decoders.spliterator(), false).filter(d -> d.canDecodeSource(source)).toList();
  }
}
