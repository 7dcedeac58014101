/*
 * Registers Core Data model files as an XML-language file type that is recognised by its path
 * rather than by extension. The file must be named "contents" and its parent directory must have
 * the "xcdatamodel" extension.
 */
package com.jetbrains.cidr.coredata;

import com.intellij.icons.AllIcons;
import com.intellij.ide.highlighter.DomSupportEnabled;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.ex.FileTypeIdentifiableByVirtualFile;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.CocoaBundle;
import com.jetbrains.cidr.fileTypes.OCBaseLanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class CoreDataModelFileType extends OCBaseLanguageFileType implements FileTypeIdentifiableByVirtualFile, DomSupportEnabled {
  public static final Icon ICON = AllIcons.Nodes.DataTables;
  public static final CoreDataModelFileType INSTANCE = new CoreDataModelFileType();

  private CoreDataModelFileType() {
    super(XMLLanguage.INSTANCE, "Core Data model", CocoaBundle.message("xcode.core.data.model"), "", ICON, true);
  }

  /**
   * For example, Model.xcdatamodel/contents matches, but a "contents" file with no parent or
   * inside any other directory does not.
   */
  public static boolean isCoreDataModelFile(@NotNull VirtualFile file) {
    final VirtualFile parent = file.getParent();
    return FileUtilRt.fileNameEquals(file.getName(), "contents") && parent != null &&
           FileUtilRt.extensionEquals(parent.getName(), "xcdatamodel");
  }

  @Override
  public boolean isMyFileType(@NotNull VirtualFile file) {
    // Whether a file belongs to this type depends only on this path check.
    return isCoreDataModelFile(file);
  }
}
