/*
 * Base class for Xcode file templates, each built from a template plist and its file. The display
 * name comes from the name of the template's directory, while the description and default icon
 * come from plist keys. Subclasses supply option iteration, the existence check and creation.
 * appendFilesToXcodeProject is a shared helper that registers generated files with the project
 * group and targets found in the values map.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XcodeFileTemplate extends XcodeTemplate<XcodeFileTemplate.OptionConsumer> {
  private Plist myPlist;
  private File myFile;

  public XcodeFileTemplate(final Plist pbxptemplate, final File file) {
    myPlist = pbxptemplate;
    myFile = file;
  }

  @Override
  public @NotNull String getDisplayName() {
    // Uses the template directory's name minus its extension; for example, "Cocoa
    // Class.xctemplate" gives "Cocoa Class".
    return FileUtilRt.getNameWithoutExtension(myFile.getParentFile().getName());
  }

  protected @NotNull @NlsSafe Plist getPlist() {
    return myPlist;
  }

  public File getFile() {
    return myFile;
  }

  @Override
  protected @Nullable Icon getDefaultIcon() {
    final String main = myPlist.getString("MainTemplateFile");

    if (main != null) {
      // The icon follows the file type of the main template file, resolved inside the template
      // directory; without one, an empty path is used.
      return getIconForFileType(new File(myFile.getParentFile(), main), 96, 512);
    }

    return getIconForFileType(new File(""), 96, 512);
  }

  @Override
  public @NotNull String getDescription() {
    return getPlist().getString("Description", "");
  }

  /**
   * Reads the group from ___GROUP___ and the targets from ___TARGETS___, and adds every file to
   * all of those targets. The finally block fires pending notifications even when an add throws.
   */
  protected static void appendFilesToXcodeProject(final List<File> result, @NonNls final Map<String, Object> values) {
    final PBXGroup group = (PBXGroup)values.get("___GROUP___");
    final PBXProjectFile destFile = group.getFile();
    final PBXProjectFileManipulator manipulator = destFile.getManipulator(false);

    try {
      @SuppressWarnings("unchecked") final List<PBXTarget> targets = (List<PBXTarget>)values.get("___TARGETS___");
      for (File each : result) {
        manipulator.addFile(each.getPath(), targets.toArray(PBXTarget.EMPTY_ARRAY), group, false);
      }
    }
    finally {
      manipulator.firePendingNotifications();
    }
  }

  public abstract boolean checkCreateFiles(Map<String, Object> values, @NotNull Project project);

  public abstract static class OptionConsumer {
    public enum Type {
      COMBO, POPUP, CHECKBOX, TEXT, CLASS, BUILDSETTING, STATIC;

      /**
       * Matches names case-insensitively by upper-casing them. A null name returns null silently,
       * while an unknown name logs the exception and returns null, which callers treat as an
       * option to skip.
       */
      public static @Nullable Type findValue(@Nullable final String typeString) {
        if (typeString == null) return null;
        try {
          return valueOf(StringUtil.toUpperCase(typeString));
        }
        catch (IllegalArgumentException e) {
          OCLog.LOG.error(e);
          return null;
        }
      }
    }

    public abstract void consume(Type type,
                                 @NonNls String id,
                                 @Nullable @Nls String name,
                                 @Nls @Nullable @NlsContexts.Tooltip String description,
                                 Object itemsObject,
                                 Object defaultValue,
                                 boolean required);

    /**
     * Receives an option's RequiredOptions map after all options have been passed to consume.
     */
    public abstract void addRequiredOptions(String id, Map<String, Object> requiredOptions);
  }

  @Override
  public abstract void iterateOptions(@NotNull OptionConsumer consumer);
}
