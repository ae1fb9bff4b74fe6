package samples.bim.converter;

import com.luciad.format.bim.TLcdBIMDataSource;
import com.luciad.format.geojson.TLcdGeoJsonModelEncoder;
import com.luciad.format.tiled3d.ogc3dtiles.TLcdOGC3DTilesModelEncoder;
import com.luciad.format.tiled3d.ogc3dtiles.a;
import com.luciad.model.ILcdModelDecoder;
import com.luciad.model.TLcdCompositeModelDecoder;
import com.luciad.model.m;
import com.luciad.util.aa;
import com.luciad.util.logging.c;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import picocli.CommandLine;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;

/**
 * Sample command line program to generate 3DTiles for a BIM project.
 * <p>
 * The program tries to find a suitable model decoder for the input project file, decodes the model, and writes the
 * geometry to a 3D Tiles dataset in the requested output location. If requested, the program can also write the feature
 * model to a GeoJSON file in the same location.
 * </p>
 * <p>
 * Note: the model decoders do not read georeference information that is embedded in the input dataset. To convert the
 * data with a reference, you will need to specify the reference as a separate file next to the input dataset:
 * <ul>
 * <li><code>&lt;project&gt;.epsg</code> file, containing an EPSG code,</li>
 * <li><code>&lt;project&gt;.prj</code> file, containing full WKT crs.</li>
 * </ul>
 * More information on georeferencing can be found in the dedicated documentation section:
 * https://dev.luciad.com/portal/productDocumentation/LuciadFusion/docs/documentation.html?subcategory=lls_modelreferences
 * If you convert the data without a reference, the resulting 3DTiles dataset will be presented in its original, non-georeferenced coordinate system.
 * In this case, the data can not be visualized on a geographical map. It must be geo-located with an external tools, after conversion has been done.
 * </p>
 */
@CommandLine.Command(
    mixinStandardHelpOptions = true,
    header = "Sample command line program to generate 3DTiles for a BIM project.",
    footer = {
        "The program tries to find a suitable model decoder for the input project file, decodes the model, and writes",
        "the geometry to a 3D Tiles dataset in the requested output location. If requested, the program can also write",
        "the feature model to a GeoJSON file in the same location.",
        "",
        "Note: the model decoders do not read georeference information that is embedded in the input dataset.",
        "To convert the data with a reference, you will need to specify the reference as a separate file next to the",
        "input dataset:",
        "  - <project>.epsg file, containing an EPSG code,",
        "  - <project>.prj file, containing full WKT crs.",
        "More information on georeferencing can be found in the dedicated documentation section:",
        "https://dev.luciad.com/portal/productDocumentation/LuciadFusion/" +
        "docs/documentation.html?subcategory=lls_modelreferences",
        "If you convert the data without a reference, the resulting 3DTiles dataset will be presented in its original,",
        "non-georeferenced coordinate system. In this case, the data can not be visualized on a geographical map. It",
        "must be geo-located with an external tool, after conversion has been done.",
        ""
    }, usageHelpWidth = 120
)
public class BIMConverter implements Callable<Integer> {
  static final com.luciad.util.logging.a LOGGER = c.getLogger(BIMConverter.class);

  @Option(names = {"-i", "--input"}, required = true,
          description = "The BIM project file: \"path/to/<project>\"")
  private String inputFile;

  @Option(names = {"-o", "--output"}, required = true,
          description = "The output folder for the generated 3DTiles: \"path/to/output/\"")
  private String outputPath;

  @Option(names = {"-g", "--geojson"}, defaultValue = "false",
          description = "Create a GeoJson file with feature information. \n Default value: ${DEFAULT-VALUE}")
  private boolean generateGeoJsonFeatures = false;

  @Option(names = {"-T", "--tilesetVersion"}, defaultValue = "VERSION_1_0",
          description = "The version of you 3DTiles output. \n Valid values: ${COMPLETION-CANDIDATES}. \n Default " +
                        "value: ${DEFAULT-VALUE}")
  private com.luciad.format.tiled3d.ogc3dtiles.c OGC3DTilesVersion = com.luciad.format.tiled3d.ogc3dtiles.c.lhs;

  @Option(names = {"-m", "--meshCompression"}, defaultValue = "DRACO",
          description = "The mesh compression algorithm to use in the 3DTiles encoding. \n Valid values: " +
                        "${COMPLETION-CANDIDATES}. \n " +
                        "Default value: ${DEFAULT-VALUE}")
  private a meshCompression = a.lhn;

  @Option(names = {"--tileset"}, defaultValue = "true", negatable = true, fallbackValue = "true",
          description = "Create the 3DTiles geometry. \n Default value: ${DEFAULT-VALUE}")
  private boolean generateTileset = true;

  @CommandLine.Spec
  CommandSpec spec;

  public static void main(String[] args) {
    // Case-insensitive enum matching lets values such as "draco" select the enum constants, and
    // the process exit status is whatever execute returns for this run.
    System.exit(new CommandLine(BIMConverter.class).setCaseInsensitiveEnumValuesAllowed(true).execute(args));
  }

  @Override
  public Integer call() throws IOException {
    validateArguments();

    // Only the first candidate returned for this data source is used, so when several decoders
    // match, their order decides which one runs.
    Optional<ILcdModelDecoder> optionalDecoder = new TLcdCompositeModelDecoder(com.luciad.util.f.c.aP(ILcdModelDecoder.class))
        .n(new TLcdBIMDataSource(inputFile, com.luciad.format.bim.a.fqW)).stream()
        .findFirst();

    // Stop if no decoder can be found.
    if (optionalDecoder.isEmpty()) {
      LOGGER.h(() -> "No BIM model decoder found for " + inputFile);
      // A non-zero result becomes the process exit status; on POSIX systems -1 shows up as 255.
      return -1;
    }

    // Proceed with decoding and conversion.
    ILcdModelDecoder decoder = optionalDecoder.get();
    // The tileset is written before the GeoJSON, so a failure in the GeoJSON step leaves a
    // finished tileset behind.
    if (generateTileset) {
      generateOGC3DTiles(decoder, inputFile, outputPath, meshCompression, OGC3DTilesVersion);
    }
    if (generateGeoJsonFeatures) {
      // This decodes the input a second time, with a different data-source constant, instead of
      // reusing the tileset model.
      generateGeoJsonFeatures(decoder, inputFile, outputPath);
    }

    return 0;
  }

  // Runs before any decoding, but it can already create the output folder before the later checks
  // pass.
  private void validateArguments() throws IOException {
    // Validate at least one output is requested.
    if (!generateTileset && !generateGeoJsonFeatures) {
      // The null option and the "-4" value are what picocli reports as the offending argument.
      throw new CommandLine.ParameterException(spec.commandLine(), "No output requested. At least one of the output " +
                                                                   "options --geojson or --tileset must be specified.",
                                               null, "-4");
    }

    // Validate outputPath.
    Path path = Paths.get(outputPath);
    // Only a regular file is rejected here. A missing path is created next, and any other
    // non-directory makes Files.list throw NotDirectoryException.
    if (Files.isRegularFile(path)) {
      throw new CommandLine.ParameterException(spec.commandLine(), "Output path is not a directory: \"" + path + "\"");
    }
    if (!Files.exists(path)) {
      // This also creates missing parent folders.
      Files.createDirectories(path);
    }

    // Validate target folder does not already contain the requested output files.
    try (Stream<Path> stream = Files.list(path)) {
      List<String> outputFiles = new ArrayList<>();
      if (generateTileset) {
        outputFiles.add("tileset.json");
      }
      if (generateGeoJsonFeatures) {
        outputFiles.add("features.geojson");
      }
      // Path.endsWith compares whole name elements, so "tileset.json" matches but
      // "old_tileset.json" does not. Only the top level of the folder is listed, so subfolders are
      // not checked.
      if (stream.anyMatch(file -> outputFiles.stream().anyMatch(file::endsWith))) {
        throw new CommandLine.ParameterException(spec.commandLine(),
                                                 "Output folder \"" + path + "\" already has converted dataset.");
      }
    }
  }

  private static void generateOGC3DTiles(ILcdModelDecoder decoder,
                                         String inputFile,
                                         String outputPath,
                                         a meshCompression,
                                         com.luciad.format.tiled3d.ogc3dtiles.c version) throws IOException {
    LOGGER.info("Decoding BIM data");
    long start = System.currentTimeMillis();
    // Only a decoder that is an aa gets a progress listener; any other decoder runs without
    // progress logging.
    if (decoder instanceof aa) {
      ((aa) decoder).addStatusListener(
          new BIMStatusListener("decoding")
      );
    }
    m model = decoder.b(
        new TLcdBIMDataSource(inputFile, com.luciad.format.bim.a.fqW));
    // Integer division truncates, so 1999 ms is logged as "1s".
    LOGGER.debug("Decoding BIM done in " + (System.currentTimeMillis() - start) / 1000L + "s");

    encodeOGC3DTiles(model, outputPath, meshCompression, version);
  }

  private static void encodeOGC3DTiles(m model, String outputPath, a meshCompression,
                                       com.luciad.format.tiled3d.ogc3dtiles.c version) throws IOException {
    LOGGER.info("Encoding OGC 3DTiles");
    TLcdOGC3DTilesModelEncoder encoder = new TLcdOGC3DTilesModelEncoder();
    // Version and mesh compression come from the options, which default to VERSION_1_0 and DRACO.
    encoder.a(version);
    encoder.b(meshCompression);
    encoder.addStatusListener(new BIMStatusListener("converting"));

    encoder.export(model, outputPath);
  }

  private static void generateGeoJsonFeatures(ILcdModelDecoder decoder, String inputFile,
                                              String outputPath) throws IOException {
    LOGGER.info("Encoding feature information as GeoJson");
    long start = System.currentTimeMillis();
    m model = decoder.b(
        new TLcdBIMDataSource(inputFile, com.luciad.format.bim.a.fqX));
    // This file name must stay equal to the "features.geojson" name checked in validateArguments,
    // or the overwrite check misses it.
    new TLcdGeoJsonModelEncoder().export(model, outputPath + File.separator + "features.geojson");
    LOGGER.debug("Encoding feature information as GeoJson done in " + (System.currentTimeMillis() - start) / 1000L + "s");
  }
}
