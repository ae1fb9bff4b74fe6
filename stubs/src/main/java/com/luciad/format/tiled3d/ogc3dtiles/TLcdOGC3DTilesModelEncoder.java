// Stand-in for the outside library.
package com.luciad.format.tiled3d.ogc3dtiles;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.luciad.model.m;
import com.luciad.util.aa;
import com.openize.drako.AttributeType;
import com.openize.drako.Draco;
import com.openize.drako.DracoMesh;
import com.openize.drako.PointAttribute;
import com.openize.drako.Vector3;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Writes a model as {@code tileset.json} and its content, {@code content.b3dm} (1.0) or {@code content.glb} (1.1).
 */
public class TLcdOGC3DTilesModelEncoder extends aa {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String DRACO_EXTENSION = "KHR_draco_mesh_compression";
  private c version = c.lhs;
  private a meshCompression = a.lhn;

  public void a(c version) {
    this.version = version;
  }

  public void b(a meshCompression) {
    this.meshCompression = meshCompression;
  }

  public void export(m model, String folder) throws IOException {
    String message = "3D Tiles in " + folder;
    fire(1, message, Double.NaN);
    // A project point (x, y, z), z up, is written to glTF, y up, as (x, z, -y).
    List<Vector3> points = new ArrayList<>();
    double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int e = 0; e < model.size(); e++) {
      float[] triangles = model.get(e).triangles();
      for (int i = 0; i < triangles.length; i += 3) {
        for (int k = 0; k < 3; k++) {
          min[k] = Math.min(min[k], triangles[i + k]);
          max[k] = Math.max(max[k], triangles[i + k]);
        }
        points.add(new Vector3(triangles[i], triangles[i + 2], -triangles[i + 1]));
      }
      fire(3, message, (e + 1.0) / model.size());
    }
    if (points.isEmpty()) {
      throw new IOException("The model has no triangles");
    }
    byte[] glb = glb(points, new double[]{min[0], min[2], -max[1]}, new double[]{max[0], max[2], -min[1]});
    boolean b3dm = version == c.VERSION_1_0;
    String uri = b3dm ? "content.b3dm" : "content.glb";
    if (b3dm) {
      // The feature table JSON is padded with spaces so that the GLB starts at byte 48, a multiple of 8.
      int length = 48 + glb.length;
      glb = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put("b3dm".getBytes()).putInt(1)
                      .putInt(length).putInt(20).putLong(0).putInt(0).put("{\"BATCH_LENGTH\":0}  ".getBytes()).put(glb)
                      .array();
    }
    Files.write(Path.of(folder, uri), glb);
    double[] box = new double[12];
    double diagonal = 0;
    for (int k = 0; k < 3; k++) {
      box[k] = (min[k] + max[k]) / 2;
      box[3 + 4 * k] = (max[k] - min[k]) / 2;
      diagonal += (max[k] - min[k]) * (max[k] - min[k]);
    }
    JSON.writeValue(new File(folder, "tileset.json"), Map.of(
        "asset", Map.of("version", b3dm ? "1.0" : "1.1"), "geometricError", Math.sqrt(diagonal),
        "root", Map.of("boundingVolume", Map.of("box", box), "geometricError", 0, "refine", "ADD",
                       "content", Map.of("uri", uri))));
    fire(2, message, 1);
  }

  private byte[] glb(List<Vector3> points, double[] min, double[] max) throws IOException {
    int count = points.size();
    ObjectNode gltf = JSON.createObjectNode();
    gltf.putObject("asset").put("version", "2.0");
    gltf.put("scene", 0).putArray("scenes").addObject().putArray("nodes").add(0);
    gltf.putArray("nodes").addObject().put("mesh", 0);
    ObjectNode primitive = gltf.putArray("meshes").addObject().putArray("primitives").addObject();
    primitive.putObject("attributes").put("POSITION", 0);
    ObjectNode accessor = gltf.putArray("accessors").addObject().put("componentType", 5126).put("count", count);
    accessor.put("type", "VEC3").set("min", JSON.valueToTree(min));
    accessor.set("max", JSON.valueToTree(max));
    byte[] data;
    if (meshCompression == a.DRACO) {
      DracoMesh mesh = new DracoMesh();
      for (int i = 0; i < count; i += 3) {
        mesh.addFace(new int[]{i, i + 1, i + 2});
      }
      mesh.addAttribute(PointAttribute.wrap(AttributeType.POSITION, points.toArray(new Vector3[0])));
      try {
        data = Draco.encode(mesh);
      } catch (Exception e) {
        throw new IOException("Draco compression failed", e);
      }
      primitive.put("indices", 1).putObject("extensions").putObject(DRACO_EXTENSION).put("bufferView", 0)
               .putObject("attributes").put("POSITION", 0);
      gltf.withArray("accessors").addObject().put("componentType", 5125).put("count", count).put("type", "SCALAR");
      gltf.putArray("extensionsUsed").add(DRACO_EXTENSION);
      gltf.putArray("extensionsRequired").add(DRACO_EXTENSION);
    } else {
      ByteBuffer buffer = ByteBuffer.allocate(count * 12).order(ByteOrder.LITTLE_ENDIAN);
      points.forEach(point -> buffer.putFloat(point.x).putFloat(point.y).putFloat(point.z));
      data = buffer.array();
      accessor.put("bufferView", 0);
    }
    gltf.putArray("bufferViews").addObject().put("buffer", 0).put("byteLength", data.length);
    byte[] bin = Arrays.copyOf(data, (data.length + 3) & ~3);
    gltf.putArray("buffers").addObject().put("byteLength", bin.length);
    String text = JSON.writeValueAsString(gltf);
    byte[] json = (text + "   ").substring(0, (text.length() + 3) & ~3).getBytes();
    return ByteBuffer.allocate(28 + json.length + bin.length).order(ByteOrder.LITTLE_ENDIAN)
                     .putInt(0x46546C67).putInt(2).putInt(28 + json.length + bin.length)
                     .putInt(json.length).putInt(0x4E4F534A).put(json)
                     .putInt(bin.length).putInt(0x004E4942).put(bin).array();
  }
}
