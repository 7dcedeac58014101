/*
 * Treats a ".xcdatamodeld" directory as a single file type. When it is opened in its associated
 * application, the first ".xcdatamodel" child found inside it is handed on in its place, and any
 * other file is passed on unchanged.
 */
package com.jetbrains.cidr.coredata;

import com.intellij.openapi.fileTypes.DirectoryFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.fileTypes.XcodeNativeFileType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class XCDataModelFileType extends XcodeNativeFileType implements DirectoryFileType {
  public static final FileType INSTANCE = new XCDataModelFileType();

  @NlsSafe
  private static final String NAME = "Core Data";

  @NonNls private static final String DEFAULT_EXTENSION = "xcdatamodeld";
  @NonNls private static final String INNER_EXTENSION = "xcdatamodel";

  private XCDataModelFileType() {
    super(INNER_EXTENSION, NAME, DEFAULT_EXTENSION, CoreDataModelFileType.ICON);
  }

  @Override
  public boolean openFileInAssociatedApplication(@NotNull final Project project, @NotNull VirtualFile file) {
    // The extension check ignores case, and a file with any other extension goes straight to the
    // superclass.
    if (DEFAULT_EXTENSION.equalsIgnoreCase(file.getExtension())) {
      // The first child with a matching extension in getChildren order wins; if none matches, the
      // ".xcdatamodeld" directory itself is opened.
      for (VirtualFile each : file.getChildren()) {
        if (INNER_EXTENSION.equalsIgnoreCase(each.getExtension())) {
          file = each;
          break;
        }
      }
    }
    return super.openFileInAssociatedApplication(project, file);
  }
}
