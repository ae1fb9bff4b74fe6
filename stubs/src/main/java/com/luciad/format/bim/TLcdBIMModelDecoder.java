// Stand-in for the outside library.
package com.luciad.format.bim;

import com.luciad.model.ILcdModelDecoder;
import com.luciad.model.m;
import com.luciad.util.aa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes an IFC (ISO 10303-21) project: the instances that have a product definition shape become the elements,
 * with the triangles of their {@code IFCTRIANGULATEDFACESET}s moved by their {@code IFCLOCALPLACEMENT} offsets.
 */
public class TLcdBIMModelDecoder extends aa implements ILcdModelDecoder {
  private static final Pattern TOKEN =
      Pattern.compile("'(?:[^']|'')*'|#\\d+|\\.\\w+\\.|[A-Za-z]\\w*|[-+\\d][\\dEe.+-]*|\\S");

  /**
   * An instance {@code #N=TYPE(...)}: its entity name and attribute values.
   */
  private record Instance(String type, List<Object> attributes) {
    Object at(int index) {
      return attributes.get(index);
    }
  }

  @Override
  public boolean canDecodeSource(TLcdBIMDataSource source) {
    return source.source().toLowerCase().endsWith(".ifc");
  }

  @Override
  public m b(TLcdBIMDataSource source) throws IOException {
    fire(1, source.source(), Double.NaN);
    Matcher tokens = TOKEN.matcher(new String(Files.readAllBytes(Path.of(source.source())),
                                              StandardCharsets.ISO_8859_1));
    Map<Integer, Instance> instances = new LinkedHashMap<>();
    String previous = "";
    while (tokens.find()) {
      if (tokens.group().equals("=") && previous.startsWith("#")) {
        tokens.find();
        String type = tokens.group();
        tokens.find();
        instances.put(Integer.valueOf(previous.substring(1)), new Instance(type, list(tokens)));
      }
      previous = tokens.group();
    }
    List<Instance> products = instances.values().stream().filter(
        p -> p.attributes().size() > 6 && p.at(6) instanceof Integer shape
             && instances.get(shape).type().equals("IFCPRODUCTDEFINITIONSHAPE")).toList();
    m model = new m();
    for (int i = 0; i < products.size(); i++) {
      Instance product = products.get(i);
      Map<String, Object> properties = new LinkedHashMap<>();
      properties.put("GlobalId", product.at(0));
      properties.put("Name", product.at(2));
      properties.put("Type", product.type());
      float[] triangles = source.purpose() == a.fqW ? triangles(instances, product) : new float[0];
      if (source.purpose() == a.fqX || triangles.length > 0) {
        model.add(new m.Element(properties, triangles));
      }
      fire(3, source.source(), (i + 1.0) / products.size());
    }
    fire(2, "Decoding " + source.source(), 1);
    return model;
  }

  // Parses the values up to the closing parenthesis of the list whose opening one was just read.
  private static List<Object> list(Matcher tokens) {
    List<Object> values = new ArrayList<>();
    while (tokens.find() && !tokens.group().equals(")")) {
      String token = tokens.group();
      char first = token.charAt(0);
      if (token.equals("(")) {
        values.add(list(tokens));
      } else if (first == '\'') {
        values.add(token.substring(1, token.length() - 1).replace("''", "'"));
      } else if (first == '#') {
        values.add(Integer.valueOf(token.substring(1)));
      } else if (first == '-' || first == '+' || Character.isDigit(first)) {
        values.add(Double.valueOf(token));
      } else if (!token.equals(",")) {
        values.add(token.equals("$") ? null : token);
      }
    }
    return values;
  }

  private static float[] triangles(Map<Integer, Instance> instances, Instance product) {
    double[] offset = new double[3];
    Instance placement = instances.get(product.at(5));
    // Only the location of each IFCLOCALPLACEMENT in the chain is added to the offset; the axis
    // and reference direction that IFC placements can also carry are ignored in this stub, so a
    // rotated element is not turned the way an IFC reader that follows the standard turns it.
    while (placement != null && placement.type().equals("IFCLOCALPLACEMENT")) {
      List<?> location = (List<?>) instances.get(instances.get(placement.at(1)).at(0)).at(0);
      for (int k = 0; k < location.size(); k++) {
        offset[k] += (Double) location.get(k);
      }
      placement = instances.get(placement.at(0));
    }
    float[] triangles = new float[0];
    for (Object representation : (List<?>) instances.get(product.at(6)).at(2)) {
      Instance shape = instances.get(representation);
      for (Object item : shape.type().equals("IFCSHAPEREPRESENTATION") ? (List<?>) shape.at(3) : List.of()) {
        Instance faceSet = instances.get(item);
        // Only IFCTRIANGULATEDFACESET items give triangles in this stub; other IFC geometry items,
        // such as extruded solids or boundary representations, are skipped, so a product built
        // only from them gets no triangles and, when decoding for geometry, no element.
        if (faceSet.type().equals("IFCTRIANGULATEDFACESET")) {
          List<?> points = (List<?>) instances.get(faceSet.at(0)).at(0);
          int n = triangles.length;
          triangles = Arrays.copyOf(triangles, n + 9 * ((List<?>) faceSet.at(3)).size());
          for (Object triangle : (List<?>) faceSet.at(3)) {
            for (Object index : (List<?>) triangle) {
              List<?> point = (List<?>) points.get(((Double) index).intValue() - 1);
              for (int k = 0; k < 3; k++) {
                triangles[n++] = (float) ((Double) point.get(k) + offset[k]);
              }
            }
          }
        }
      }
    }
    return triangles;
  }
}
