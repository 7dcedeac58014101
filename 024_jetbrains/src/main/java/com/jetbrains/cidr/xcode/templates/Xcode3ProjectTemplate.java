/*
 * Describes and instantiates a project template directory. The option list comes from the
 * template's properties. The description and icon come from the single .xcodeproj entry inside the
 * directory chosen by TemplateSelection. populate builds a TemplateSelection key from the product
 * type plus the keys of checked boxes, copies that template directory into the product path with
 * project macros filled in, and returns the first .xcodeproj found there.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.Icns;
import com.jetbrains.cidr.XcodeTemplateUtil;
import com.jetbrains.cidr.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class Xcode3ProjectTemplate extends XcodeProjectTemplate {
  public Xcode3ProjectTemplate(@NotNull String path, @Nullable Map<String, Object> props, @Nullable ApplePlatform platform) {
    super(new File(path).getName(), path, props, platform);
  }

  /**
   * Resolves a TemplateSelection key to a subdirectory of the template path. When there is no map,
   * or no string for the key, the template path itself is used.
   */
  private String getTemplatePath(@NotNull String templateSelection) {
    Map<String, Object> props = getProps();
    Object templateSelectionMap = props.get("TemplateSelection");
    if (templateSelectionMap instanceof Map) {
      Object o = ((Map)templateSelectionMap).get(templateSelection);
      if (o instanceof String) {
        return new File(getPath(), (String)o).getPath();
      }
    }
    return getPath();
  }

  @Override
  @Nullable
  public String buildDescription() {
    // Description and icon both use the entry under the empty key and require exactly one entry
    // with the xcodeproj extension, whose TemplateInfo.plist or TemplateIcon.icns is then read.
    String templatePath = getTemplatePath("");
    if (templatePath != null) {
      File file = new File(templatePath);
      if (file.exists()) {
        String[] list = file.list(new FilenameFilter() {
          public boolean accept(File dir, String name) { return "xcodeproj".equals(FileUtil.getExtension(name)); }
        });

        if (list.length == 1) {
          File plist = new File(new File(templatePath, list[0]), "TemplateInfo.plist");
          if (plist.exists()) {
            Plist read = PlistDriver.readAnyFormatSafe(plist);
            return read == null ? null : read.getString("Description");
          }
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public Icns discoverIcon() throws FileNotFoundException {
    String templatePath = getTemplatePath("");
    if (templatePath != null) {
      String[] list = new File(templatePath).list(new FilenameFilter() {
        public boolean accept(File dir, String name) { return "xcodeproj".equals(FileUtil.getExtension(name)); }
      });

      if (list != null && list.length == 1) {
        return Icns.read(new File(new File(templatePath, list[0]), "TemplateIcon.icns").getPath());
      }
    }
    return null;
  }

  @Override
  public void iterateOptions(@NotNull OptionConsumer consumer) {
    Map<String, Object> props = getProps();

    // Product name and company identifier are text fields. The bundle identifier is a static field
    // whose value is an expression over those two variables.
    consumer.consume(OptionConsumer.Type.TEXT, "productName", "Product Name", null, null, null, "ProductName", true, true, null);
    consumer.consume(OptionConsumer.Type.TEXT, "bundleIdentifierPrefix", "Company Identifier", null, null, null, "com.yourcompany", true, false, null);
    consumer.consume(OptionConsumer.Type.STATIC, "bundleIdentifier", "Bundle Identifier", null, "___VARIABLE_bundleIdentifierPrefix:bundleIdentifier___.___VARIABLE_productName:RFC1034Identifier___", null, null, false, true, null);

    //noinspection unchecked
    List<Map> popup = (List<Map>)props.get("PopupMenu");
    if (popup != null) {
      // The device family popup lists the Key of each PopupMenu entry, and populate reads the
      // chosen key back as productType.
      consumer.consume(OptionConsumer.Type.POPUP, "productType", "Device Family", ContainerUtil.map(popup, new Function<Map, String>() {
        public String fun(Map map) { return (String)map.get("Key"); }
      }), null, null, null, false, false, null);
    }

    //noinspection unchecked
    List<Map> checkboxes = (List<Map>)props.get("Checkboxes");
    if (checkboxes != null) {
      for (Map checkbox : checkboxes) {
        String title = (String)checkbox.get("Title");
        // Entries titled "Not used" are skipped both here and in populate, so the checkboxes shown
        // and the keys joined into the selection come from the same entries.
        if ("Not used".equals(title)) {
          continue;
        }
        consumer.consume(OptionConsumer.Type.CHECKBOX, (String)checkbox.get("Key"), title, Boolean.FALSE, Boolean.FALSE, null, null, false, false, null);
      }
    }
  }

  @Override
  @SuppressWarnings({"ResultOfMethodCallIgnored"})
  @Nullable
  public String populate(@NotNull Map<String, Object> values, @Nullable Project project) {
    String path = (String)values.get("productPath");
    File directory = new File(path);
    if (!directory.exists() && !directory.mkdirs()) {
      throw new XcodeTemplateUtil.TemplateIOException("Unable to create directory: " + path);
    }
    // Example: productType "A" with the checkbox keyed "B" checked gives "AB". With neither set,
    // the empty key is used.
    String templateSelection = "";
    String productType = (String)values.get("productType");
    if (productType != null) {
      templateSelection = productType;
    }
    //noinspection unchecked
    List<Map> checkboxes = (List<Map>)getProps().get("Checkboxes");
    if (checkboxes != null) {
      for (Map checkbox : checkboxes) {
        String title = (String)checkbox.get("Title");
        if ("Not used".equals(title)) {
          continue;
        }
        String key = (String)checkbox.get("Key");
        Boolean value = (Boolean)values.get(key);
        if (value) {
          templateSelection += key;
        }
      }
    }

    String templatePath = getTemplatePath(templateSelection);
    File templatePathFile = new File(templatePath);
    // An unmatched selection falls back to the template root in getTemplatePath, so this assertion
    // checks that the resolved directory exists on disk.
    LOG.assertTrue(templatePathFile.exists(), String.format("Xcode project template path does not exists: '%s'", templatePath));
    try {
      if (!directory.exists() && !directory.mkdirs()) return null;

      Map<String,String> macros = XcodeTemplateUtil.fillProjectMacros((String)values.get("productName"), (String)values.get("bundleIdentifierPrefix"), (String)values.get("productName"));
      // The template directory name with spaces removed becomes a macro for the product name: a
      // directory named "My App" maps "MyApp" to the entered name.
      macros.put(templatePathFile.getName().replace(" ",""), (String)values.get("productName"));
      addPlatformVersionInfo(getPlatform(), macros);

      // Each populate call generates a fresh UUID macro.
      XcodeTemplateUtil.putMacro("UUID", XcodeTemplateUtil.generateUuid(), macros);

      XcodeTemplateUtil.copyRecursively(project, templatePathFile, directory, macros, null, XcodeTemplateUtil.getFilterFunction());

      File[] projectFiles = directory.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.endsWith(".xcodeproj");
        }
      });

      // Returns the first entry ending in .xcodeproj in the output directory, or null if none was
      // copied.
      return projectFiles != null && projectFiles.length > 0 ? projectFiles[0].getPath() : null;
    }
    catch (IOException e) {
      LOG.error(e);
      return null;
    }
  }
}
