/*
 * Defines an XML-language file type for "intentdefinition" files that is secondary to the XML
 * language. It passes no icon and uses the native icon instead. Opening in the associated
 * application goes through Xcode, and the files are read-only in the IDE.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.INativeFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.CocoaBundle;
import com.jetbrains.cidr.xcode.Xcode;

import org.jetbrains.annotations.NotNull;

public class XcodeIntentDefinitionFileType extends OCBaseLanguageFileType implements INativeFileType {
  /**
   * Declared as plain FileType, so callers see only that interface.
   */
  public static final FileType INSTANCE = new XcodeIntentDefinitionFileType();

  private XcodeIntentDefinitionFileType() {
    super(XMLLanguage.INSTANCE,
          "intentdefinition",
          CocoaBundle.message("xcode.sirikit.intent.definition"),
          "intentdefinition", null, true);
  }

  @Override
  public boolean openFileInAssociatedApplication(Project project, @NotNull VirtualFile file) {
    // Returns the Xcode call's result as whether the file was opened there.
    return Xcode.openFileInXcodeWithProjectOpened(project, file);
  }

  @Override
  public boolean useNativeIcon() {
    // Supplies the icon, since the constructor passes null.
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }
}
