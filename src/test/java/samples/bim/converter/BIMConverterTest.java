package samples.bim.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
  private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private static final StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
  private final StringWriter output = new StringWriter();
  @TempDir
  Path dir;

  static {
    BIMConverter.LOGGER.info("Tests start");
    Logger.getLogger(BIMConverter.class.getName()).addHandler(handler);
  }

  private int run(String... args) {
    log.reset();
    CommandLine commandLine = new CommandLine(new BIMConverter()).setCaseInsensitiveEnumValuesAllowed(true);
    commandLine.setOut(new PrintWriter(output, true)).setErr(new PrintWriter(output, true));
    int exitCode = commandLine.execute(args);
    handler.flush();
    return exitCode;
  }

  @Test
  void refusesBadRequests() throws IOException {
    assertEquals(2, run("-i", HOUSE, "-o", dir.toString(), "--no-tileset"));
    assertEquals(2, run("-i", HOUSE, "-o", Files.createFile(dir.resolve("file")).toString()));
    Files.createFile(dir.resolve("tileset.json"));
    assertEquals(2, run("-i", HOUSE, "-o", dir.toString()));
    assertTrue(output.toString().matches("(?s)No output requested.*not a directory.*already has converted.*"),
               output::toString);
  }

  @Test
  void warnsWhenNoDecoderTakesTheInput() {
    assertEquals(-1, run("-i", "notes.txt", "-o", dir.toString()));
    assertTrue(log.toString().contains("WARNING: No BIM model decoder found for notes.txt"), log::toString);
  }

  @Test
  void helpListsTheValidValues() {
    assertEquals(0, run("--help"));
    assertTrue(output.toString().matches("(?s).*NONE, DRACO.*VERSION_1_0, VERSION_1_1.*"), output::toString);
  }
}
