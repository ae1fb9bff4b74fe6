// Stand-in for the outside library.
package com.luciad.format.geojson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.luciad.model.m;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a model's elements as a GeoJSON FeatureCollection of features without geometry.
 */
public class TLcdGeoJsonModelEncoder {
  public void export(m model, String file) throws IOException {
    List<Map<String, Object>> features = new ArrayList<>();
    for (m.Element element : model) {
      Map<String, Object> feature = new LinkedHashMap<>();
      feature.put("type", "Feature");
      // Geometry is always null in this stub; the library encoder writes each object's shape.
      feature.put("geometry", null);
      feature.put("properties", element.properties());
      features.add(feature);
    }
    new ObjectMapper().writeValue(new File(file), Map.of("type", "FeatureCollection", "features", features));
  }
}
