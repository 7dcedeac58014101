/*
 * Creates files from a template plist whose options choose a source subfolder inside the
 * template's own directory. iterateOptions reports the wizard fields, and the values map the
 * wizard collects then drives checkCreateFiles and populate. Both of those pick the source folder
 * with getSourceDirectory, build macros with updateMacros, and match the folder's contents against
 * the ___LOCATION___ directory. checkCreateFiles only tells whether any resulting file already
 * exists. populate copies the files, registers them with the group and targets named in the
 * values, and returns the path of the file to open.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.ui.mac.foundation.Foundation;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingFormat;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xcode4FileTemplate extends XcodeFileTemplate {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.xcode.templates.Xcode4FileTemplate");

  public Xcode4FileTemplate(final Plist pbxptemplate, final File file) {
    super(pbxptemplate, file);
  }

  @Override
  public @Nullable Set<ApplePlatform> getSupportedPlatforms() {
    // Passes an empty value map, so platform detection depends only on the template plist.
    return getSupportedPlatforms(getPlist(), Collections.emptyMap());
  }

  @Override
  public boolean checkCreateFiles(@NonNls final Map<String, Object> values, final @NotNull Project project) {
    final File xcodeSourceFolder = getSourceDirectory(values);

    final Map<String, String> macros = XcodeTemplateUtil.fillFileCommonMacros(project, values);
    updateMacros(values, macros);

    try {
      File dstDir = new File((String)values.get("___LOCATION___"));
      final List<File> result = XcodeTemplateUtil.findRecursively(project, xcodeSourceFolder, dstDir, macros, values, XcodeTemplateUtil.getTemplateFilesFilter());


      // A single resulting file that already exists makes the check fail; an IOException while
      // walking the template also yields false.
      for (File eachFile : result) {
        if (eachFile.exists()) {
          return false;
        }
      }

      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  @Override
  protected @NotNull File getBaseFile() {
    // The base is the template's directory, the folder that holds the plist file.
    return getFile().getParentFile();
  }

  // Returns the entry directly inside the destination directory that contains the file
  private static File getRootFile(final File destinationDirectory, final File file) {
    // A file outside the destination is returned unchanged. For destination /p, the file
    // /p/A.bundle/x/y climbs to /p/A.bundle, while /p/z is returned itself because its parent is
    // already the destination.
    if (!FileUtil.isAncestor(destinationDirectory, file, false)) return file;

    File result = file;

    while (true) {
      final File parent = result.getParentFile();

      if (FileUtil.filesEqual(parent, destinationDirectory)) break;

      result = parent;
    }

    return result;
  }

  @Override
  public @Nullable String populate(@NonNls @NotNull final Map<String, Object> values, @NotNull final Project project) {
    final File xcodeSourceFolder = getSourceDirectory(values);

    final Map<String, String> macros = XcodeTemplateUtil.fillFileCommonMacros(project, values);
    updateMacros(values, macros);

    try {
      File dstDir = new File((String)values.get("___LOCATION___"));
      final List<File> result = XcodeTemplateUtil.copyRecursively(
        project, xcodeSourceFolder, dstDir, macros, values, XcodeTemplateUtil.getTemplateFilesFilter());

      final List<File> filesToAdd = new ArrayList<>();

      // A file nested inside a subdirectory is added on its own unless that top-level entry is a
      // package, in which case the package is added once and its contents are not. Files sitting
      // directly in the destination are always added.
      for (File eachFile : result) {
        final File topFileOrDirectory = getRootFile(dstDir, eachFile);

        if (!FileUtil.filesEqual(topFileOrDirectory, eachFile)) {
          if (!filesToAdd.contains(topFileOrDirectory)) {
            if (Foundation.isPackageAtPath(topFileOrDirectory)) {
              filesToAdd.add(topFileOrDirectory);
            }
            else {
              filesToAdd.add(eachFile);
            }
          }
        }
        else {
          filesToAdd.add(eachFile);
        }
      }

      // The files are added to the ___GROUP___ group and the ___TARGETS___ targets taken from
      // values.
      appendFilesToXcodeProject(filesToAdd, values);

      final Plist plist = getPlist();
      @SuppressWarnings("unchecked")
      final List<Map<String, Object>> options = plist.getAttribute("Options", List.class);
      if (options != null) {
        // Before the options are read, this logs an assertion if any non-skipped Required option
        // is missing from values.
        validateRequiredOptions(values, options);
        for (@NonNls Map<String, Object> option : options) {
          final String typeString = (String)option.get("Type");
          final XcodeFileTemplate.OptionConsumer.Type type = XcodeFileTemplate.OptionConsumer.Type.findValue(typeString);
          if (type == XcodeFileTemplate.OptionConsumer.Type.BUILDSETTING) {
            @SuppressWarnings("unchecked")
            Map<String, Object> requiredOptions = (Map<String, Object>)option.get("RequiredOptions");
            if (requiredOptions != null) {
              boolean isOk = true;
              for (String requiredOptionName : requiredOptions.keySet()) {
                // Only string values are compared with the entry required for this build setting.
                // Any other value, including a missing one (null), is logged as an unknown type.
                Object optionValue = values.get(requiredOptionName);
                if (optionValue instanceof String) {
                  Object requiredOptionValue = requiredOptions.get(requiredOptionName);
                  if (!optionValue.equals(requiredOptionValue)) {
                    isOk = false;
                    break;
                  }
                }
                else
                  LOG.warn(String.format("Unknown required value type: %s", optionValue));
              }
            }
          }
        }
      }

      final String mainTemplateFile = plist.getString("MainTemplateFile");


      // The main file name may contain macros, so it is substituted before being resolved against
      // the destination. It is returned only if that file was actually produced. Otherwise the
      // first copied file is returned, or null with a logged error when nothing was copied.
      if (mainTemplateFile != null) {
        final String mainFileName = XcodeTemplateUtil.substituteMacros(project, mainTemplateFile, macros, null);
        final File mainFile = new File(dstDir, mainFileName);

        if (mainFile.exists()) {
          return mainFile.getPath();
        }
      }

      if (result.isEmpty()) {
        LOG.error("No generated files for template " + getFile() + "\n" + getPlist());
        return null;
      }
      else {
        return result.get(0).getPath();
      }
    }
    catch (IOException e) {
      // An I/O failure is logged, and control falls through to return null.
      LOG.error(e);
    }

    return null;
  }

  /**
   * Gathers the identifiers of options marked Required, except the skipped productName, and
   * removes every key already present in values. Whatever remains is named in the assertion
   * message.
   */
  private void validateRequiredOptions(final Map<String, Object> values, final List<Map<String, Object>> options) {
    final List<String> requiredOptions = new ArrayList<>();

    for (@NonNls final Map<String, Object> option : options) {
      if (XcodeTemplateUtil.isTrue(option.get("Required"))) {
        final String id = (String)option.get("Identifier");

        if (!isSkippedOption(id)) {
          requiredOptions.add(id);
        }
      }
    }

    requiredOptions.removeAll(values.keySet());

    LOG.assertTrue(requiredOptions.isEmpty(), "Required options not found: " + requiredOptions);
  }

  /**
   * Derives the base name and extension from ___FILENAME___ when only the full name was given. For
   * example, "Foo.m" gives base "Foo" and extension "m". If there is still no extension, it takes
   * the text after the last dot of MainTemplateFile, so "___FILEBASENAME___.h" gives "h".
   */
  private void updateMacros(@NonNls final Map<String, Object> values, @NonNls final Map<String, String> macros) {
    String fileName = (String)values.get("___FILENAME___");
    String fileBaseName = (String)values.get("___FILEBASENAME___");
    String fileExtension = (String)values.get("___FILEEXTENSION___");

    if (fileName != null) {
      if (fileBaseName == null) {
        fileBaseName = FileUtilRt.getNameWithoutExtension(fileName);
      }

      if (fileExtension == null) {
        fileExtension = FileUtilRt.getExtension(fileName);
      }
    }

    if (fileExtension == null) {
      @NonNls final String mainTemplateFile = getPlist().getString("MainTemplateFile");

      if (mainTemplateFile != null && mainTemplateFile.contains(".")) {
        fileExtension = mainTemplateFile.substring(mainTemplateFile.lastIndexOf('.') + 1);
      }
    }

    // FILENAME:identifier is built only when no full file name was supplied. It joins the base
    // name and the extension, as in "Foo" and "h" giving "Foo.h", before escaping.
    if (fileName == null && fileBaseName != null && fileExtension != null) {
      macros.put("FILENAME:identifier", BuildSettingFormat.escape(fileBaseName + "." + fileExtension, '_', true, false));
    }

    // By this point a base name must exist, either given directly or cut from ___FILENAME___.
    // Otherwise the assertion logs, and null macros are stored below.
    LOG.assertTrue(fileBaseName != null);

    if (fileName != null) {
      macros.put("FILENAME", fileName);
    }

    if (fileExtension != null) {
      macros.put("FILEEXTENSION", fileExtension);
    }

    macros.put("FILEBASENAME", fileBaseName);
    macros.put("FILEBASENAMEASIDENTIFIER", BuildSettingFormat.escape(fileBaseName, '_', true, false));
    macros.put("PROJECTNAME", (String)values.get("___PROJECTNAME___"));
  }

  /**
   * Builds a folder name by concatenating the options in plist order. A string value appends that
   * value; a true boolean appends the option's identifier; a false boolean appends "Default" only
   * while nothing has been appended yet. For example, the value "Cocoa" followed by a true
   * checkbox "withXIB" gives "CocoawithXIB". Without Options the template directory itself is
   * used.
   */
  private File getSourceDirectory(Map<String, Object> values) {
    final Plist plist = getPlist();
    @SuppressWarnings("unchecked") final List<Map<String, Object>> options = plist.getAttribute("Options", List.class);
    File myDir = getFile().getParentFile();
    File xcodeSourceFolder = myDir;

    if (options != null) {
      @NonNls StringBuilder optionFolder = new StringBuilder();
      StringBuilder firstOptionFolder = new StringBuilder(); // use this if optionFolder is not found

      for (@NonNls Map<String, Object> option : options) {
        final String identifier = (String)option.get("Identifier");
        final Object value = values.get(identifier);

        if (value instanceof String) {
          optionFolder.append((String)value);
          final XcodeFileTemplate.OptionConsumer.Type type = XcodeFileTemplate.OptionConsumer.Type.findValue((String)option.get("Type"));
          final boolean isPopupOrCombo = (type == XcodeFileTemplate.OptionConsumer.Type.POPUP) || (type == XcodeFileTemplate.OptionConsumer.Type.COMBO);
          // The fallback name takes the chosen value for popup and combo options but the plist
          // Default for every other string option.
          firstOptionFolder.append(isPopupOrCombo?value:option.get("Default"));
        }
        else {
          if (value instanceof Boolean) {
            if (Boolean.TRUE.equals(value)) {
              optionFolder.append(identifier);
            }
            else if (optionFolder.length() == 0) {
              optionFolder.append("Default");
            }
          }
        }
      }

      final String folder = optionFolder.toString();
      xcodeSourceFolder = new File(myDir, folder);
      // The lookup tries the exact option folder first, then the fallback folder, then the first
      // subdirectory returned by listFiles, whose order Java does not guarantee. It ends with the
      // template directory itself.
      if (!xcodeSourceFolder.exists()) {
        xcodeSourceFolder = new File(myDir, firstOptionFolder.toString());
        if (!xcodeSourceFolder.exists()) {  // use first subfolder if all above fails
          final File[] subDirectories = myDir.listFiles(FileUtilRt.ALL_DIRECTORIES);
          xcodeSourceFolder = subDirectories.length > 0 ? subDirectories[0] : myDir;
        }
      }
    }
    return xcodeSourceFolder;
  }

  @Override
  public void iterateOptions(@NotNull OptionConsumer optionConsumer) {
    final Plist plist = getPlist();
    final String grouping = getPlist().getString("Name");

    if ("Empty".equals(grouping)) {
      optionConsumer.consume(XcodeFileTemplate.OptionConsumer.Type.TEXT, "___FILENAME___", AppCodeBundle.message("xcode.template.wizard.file.name"),
                             AppCodeBundle.message("xcode.template.wizard.file.name.with.extension"), null,
                             plist.getString("DefaultCompletionName"), true);
    }
    else {
      optionConsumer.consume(XcodeFileTemplate.OptionConsumer.Type.TEXT, "___FILEBASENAME___", AppCodeBundle.message("xcode.template.wizard.file.name"),
                             AppCodeBundle.message("xcode.template.wizard.file.name.without.extension"), null,
                             plist.getString("DefaultCompletionName"),
                             true);
    }

    optionConsumer.consume(XcodeFileTemplate.OptionConsumer.Type.TEXT, "___LOCATION___",
                           AppCodeBundle.message("xcode.template.wizard.location"), AppCodeBundle.message("xcode.template.wizard.location.tooltip"), null,
                           null,
                           true);

    @SuppressWarnings("unchecked")
    final List<Map<String, Object>> options = plist.getAttribute("Options", List.class);
    // Skips productName and unrecognised types, and never shows BUILDSETTING options. POPUP is
    // presented as COMBO. Only CLASS, COMBO and POPUP pass their Values as items; other types get
    // null.
    if (options != null) {
      for (@NonNls final Map<String, Object> option : options) {
        final String id = (String)option.get("Identifier");
        if (isSkippedOption(id)) continue;

        final String typeString = (String)option.get("Type");
        XcodeFileTemplate.OptionConsumer.Type type = XcodeFileTemplate.OptionConsumer.Type.findValue(typeString);
        if (type == null) continue;
        Object itemsObject = null;

        switch (type) {
          case BUILDSETTING:
            continue;
          case CLASS:
          case COMBO:
            itemsObject = option.get("Values");
            break;
          case POPUP:
            type = XcodeFileTemplate.OptionConsumer.Type.COMBO;
            itemsObject = option.get("Values");
            break;
        }

        optionConsumer.consume(type, id, (String)option.get("Name"), (String)option.get("Description"), itemsObject, option.get("Default"),
                               XcodeTemplateUtil.isTrue(option.get("Required")));
      }

      // Runs as a second pass, so dependencies are registered only after every option has been
      // reported. Only RequiredOptions entries that are a Plist are passed on.
      for (@NonNls Map<String, Object> option : options) {
        final String id = (String)option.get("Identifier");
        if (isSkippedOption(id)) continue;

        final Object requiredOptions = option.get("RequiredOptions");
        if (requiredOptions instanceof Plist) {
          optionConsumer.addRequiredOptions(id, (Plist)requiredOptions);
        }
      }
    }
  }

  /**
   * productName is kept out of the wizard fields, the dependency pass and the required-option
   * check.
   */
  private boolean isSkippedOption(final String id) {
    return "productName".equals(id);
  }
}
