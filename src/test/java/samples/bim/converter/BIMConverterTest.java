/*
 * Runs the converter through picocli's CommandLine.execute, with its out and err written into one
 * StringWriter and its java.util.logging records into a static byte buffer, then checks exit
 * codes, messages and the files left in a JUnit temporary directory. Each run resets the log
 * buffer but not the text output, so the text of several runs in one test builds up in order.
 */
package samples.bim.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

/**
 * Runs {@link BIMConverter} as {@code main} does, mostly on {@code house.ifc}: a wall, a roof on top.
 */
class BIMConverterTest {
  private static final String HOUSE = "src/test/resources/house.ifc";
  // Held here so that the converter's logger is this one, with the handler.
  private static final Logger LOGGER = Logger.getLogger(BIMConverter.class.getName());
  private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  /**
   * A StreamHandler buffers its records, which is why run flushes it; its default level is INFO,
   * so FINE messages are not captured.
   */
  private static final StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
  private final StringWriter output = new StringWriter();
  @TempDir
  Path dir;

  static {
    LOGGER.addHandler(handler);
  }

  private int run(String... args) {
    log.reset();
    // Case-insensitive enum values let the tests pass lowercase names such as version_1_1 and none
    // for VERSION_1_1 and NONE.
    CommandLine commandLine = new CommandLine(new BIMConverter()).setCaseInsensitiveEnumValuesAllowed(true);
    commandLine.setOut(new PrintWriter(output, true)).setErr(new PrintWriter(output, true));
    int exitCode = commandLine.execute(args);
    // Without this flush the last records can still sit in the handler's buffer when a test reads
    // log.
    handler.flush();
    return exitCode;
  }

  private JsonNode json(String file) throws IOException {
    return new ObjectMapper().readTree(dir.resolve(file).toFile());
  }

  @Test
  void refusesBadRequests() throws IOException {
    assertEquals(2, run("-i", HOUSE, "-o", dir.toString(), "--no-tileset"));
    assertEquals(2, run("-i", HOUSE, "-o", Files.createFile(dir.resolve("file")).toString()));
    Files.createFile(dir.resolve("tileset.json"));
    assertEquals(2, run("-i", HOUSE, "-o", dir.toString()));
    // (?s) lets .* cross line breaks; the three messages must appear in this order, which works
    // because output collects all three runs.
    assertTrue(output.toString().matches("(?s)No output requested.*not a directory.*already has converted.*"),
               output::toString);
  }

  @Test
  void warnsWhenNoDecoderTakesTheInput() {
    // notes.txt does not exist, but the stub decoder accepts only names ending in .ifc, so it
    // rejects this one without reading any file.
    assertEquals(-1, run("-i", "notes.txt", "-o", dir.toString()));
    assertTrue(log.toString().contains("WARNING: No BIM model decoder found for notes.txt"), log::toString);
  }

  @Test
  void helpListsTheValidValues() {
    assertEquals(0, run("--help"));
    assertTrue(output.toString().matches("(?s).*NONE, DRACO.*VERSION_1_0, VERSION_1_1.*"), output::toString);
  }

  @Test
  void writesDracoB3dmByDefaultAndLogsProgress() throws IOException {
    assertEquals(0, run("-i", HOUSE, "-o", dir.toString()));
    JsonNode tileset = json("tileset.json");
    assertEquals("1.0", tileset.at("/asset/version").asText());
    JsonNode box = tileset.at("/root/boundingVolume/box");
    // box[2] is the center's z and box[11] the z half-extent, so their sum is the box's top:
    // (min+max)/2 + (max-min)/2 = max z, 3 for the roof.
    assertEquals(3, box.get(2).asDouble() + box.get(11).asDouble(), 1e-6);
    String content = new String(Files.readAllBytes(dir.resolve("content.b3dm")));
    assertTrue(content.startsWith("b3dm") && content.contains("KHR_draco_mesh_compression"));
    assertTrue(log.toString().matches("(?s).*INFO: decoding .*done.*INFO: converting .*done.*"), log::toString);
  }

  @Test
  void writesUncompressedGlbAndGeoJson() throws IOException {
    assertEquals(0, run("-i", HOUSE, "-o", dir.toString(), "-T", "version_1_1", "-m", "none", "-g"));
    ByteBuffer glb = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("content.glb"))).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0x46546C67, glb.getInt(0));
    // The roof's six corners, after the wall's twelve triangles, lie 3 up (glTF y) by its relative placement.
    for (int corner = 36; corner < 42; corner++) {
      // Binary data starts after the 12-byte GLB header, the 8-byte JSON chunk header, the JSON
      // chunk (length at byte 12) and the 8-byte BIN chunk header; each corner takes 12 bytes and
      // +4 picks y, so corner 36 sits at 28 + length + 436.
      assertEquals(3f, glb.getFloat(28 + glb.getInt(12) + 12 * corner + 4));
    }
    assertEquals("[Wall, Roof]", json("features.geojson").findValuesAsText("Name").toString());
  }

  @Test
  void writesGeoJsonAlone() throws IOException {
    assertEquals(0, run("-i", HOUSE, "-o", dir.toString(), "--no-tileset", "-g"));
    assertEquals(2, json("features.geojson").get("features").size());
    assertFalse(Files.exists(dir.resolve("tileset.json")));
  }

  @Test
  void failsOnAProjectWithoutTriangles() throws IOException {
    // An IFC file with an empty DATA section decodes to a model without elements, so the stub
    // encoder finds no triangles and throws, giving exit code 1.
    Path empty = Files.writeString(dir.resolve("empty.ifc"), "ISO-10303-21;\nDATA;\nENDSEC;\nEND-ISO-10303-21;\n");
    assertEquals(1, run("-i", empty.toString(), "-o", dir.resolve("out").toString()));
    assertFalse(Files.exists(dir.resolve("out/tileset.json")));
  }
}
