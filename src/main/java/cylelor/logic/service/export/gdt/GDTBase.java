/*
 * Base for the GDT file helpers: it reads the outgoing share path from the current CubeOS SMB
 * configuration, creates GDTFile objects through RezourceLoader and converts between the four
 * permitted charset names and their one-digit codes. The static charset lookups throw for unknown
 * names or codes instead of returning null.
 */
package cylelor.logic.service.export.gdt;

import com.google.common.collect.ImmutableMap;

import cylelor.context.RezourceLoader;
import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.logic.service.cubeos.CubeOSConfigService;
import cylelor.logic.tools.cubeos.configs.SMBConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Im einem GDT File wird folgender String verwendet
 * 1 = US-ASCII
 * 2 = IBM437
 * 3 = ISO-8859-1
 * 4 = CP1252
 */
public abstract class GDTBase {

  /**
   * Queried anew on every getOutputPath call, so configuration changes are picked up without
   * rebuilding this object.
   */
  private CubeOSConfigService cubeOSConfigService;
  /**
   * Creates GDTFile and GDTOutput instances, passing constructor arguments as an Object array.
   */
  protected RezourceLoader rezLoader;

  /**
   * Acts as the gate in getValueFromCharsetName; only these names can be converted.
   */
  private static final List<String> ALLOWED_CHARSETS = Collections.unmodifiableList(
      Arrays.asList("US-ASCII", "IBM437", "ISO-8859-1", "CP1252")
  );

  private static final Map<String, String> MAPPING_CHARSET_TO_VALUE = new ImmutableMap.Builder<String, String>()
      .put("US-ASCII", "1")
      .put("IBM437", "2")
      .put("ISO-8859-1", "3")
      .put("CP1252", "4")
      .build();

  private static final Map<String, String> MAPPING_VALUE_TO_CHARSET = new ImmutableMap.Builder<String, String>()
      .put("1", "US-ASCII")
      .put("2", "IBM437")
      .put("3", "ISO-8859-1")
      .put("4", "CP1252")
      .build();

  /**
   * Default charset, whose code is "2".
   */
  private static final String DEFAULT_CHARSET = "IBM437";

  /**
   * Returns null when there is no SMB config, no GDT output share, or the share is inactive.
   */
  public String getOutputPath() {
    String sPath = null;

    SMBConfig smbConfig = cubeOSConfigService.getCurrentConfig().getSmbConfig();
    if (smbConfig != null) {
      SMBConfig.SMBShareType gdtOut = smbConfig.getgDTout();
      if (gdtOut != null && gdtOut.isActive()) {
        sPath = gdtOut.getPath();
      }
    }
    return sPath;
  }

  public GDTFile createNewGDTFile() throws Exception {
    // The argument array holds a single element, a GDTBase array containing this instance.
    return rezLoader.getInstance(GDTFile.class, new Object[]{new GDTBase[]{this}});
  }

  public GDTFile createNewGDTFile(List<GDTDatensatz> listDatensaetze) throws Exception {
    // A null or empty list falls back to the argument-less variant; otherwise a fresh GDTOutput
    // from the loader and the list become the file's arguments.
    if (listDatensaetze != null && listDatensaetze.size() > 0) {
      GDTOutput gdtOut = rezLoader.getInstance(GDTOutput.class);
      Object[] args = new Object[]{gdtOut, listDatensaetze};
      return rezLoader.getInstance(GDTFile.class, args);
    } else {
      return createNewGDTFile();
    }
  }

  public GDTFile createNewGDTFile(GDTDatensatz... listDatensaetze) throws Exception {
    // Varargs are wrapped as a list, and a call with no records ends in the argument-less variant.
    if (listDatensaetze != null && listDatensaetze.length > 0) {
      return createNewGDTFile(Arrays.asList(listDatensaetze));
    } else {
      return createNewGDTFile();
    }
  }

  /**
   * The name match is exact and case-sensitive: "CP1252" gives "4", while "UTF-8" throws.
   */
  public static String getValueFromCharsetName(String name) throws Exception {
    if (!getAllowedCharsets().contains(name)) {
      throw new Exception("Charset '" + name + "' not supported");
    }
    return MAPPING_CHARSET_TO_VALUE.get(name);
  }

  /**
   * Inverse lookup: "2" gives "IBM437", and any code outside "1" to "4" throws.
   */
  public static String getCharsetNameFromValue(String value) throws Exception {
    if (!MAPPING_VALUE_TO_CHARSET.keySet().contains(value)) {
      throw new Exception("Value '" + value + "' unknown");
    }

    return MAPPING_VALUE_TO_CHARSET.get(value);
  }

  public static List<String> getAllowedCharsets() {
    return ALLOWED_CHARSETS;
  }

  public static String getDefaultCharset() {
    return DEFAULT_CHARSET;
  }

  public GDTBase(final CubeOSConfigService cubeOSConfigService, final RezourceLoader rezLoader) {
    this.cubeOSConfigService = cubeOSConfigService;
    this.rezLoader = rezLoader;
  }
}
