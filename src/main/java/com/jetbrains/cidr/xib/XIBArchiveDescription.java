/*
 * Binds the IBArchive DOM model to XML files whose root tag is archive, but only when the file has
 * the XIB type.
 */
package com.jetbrains.cidr.xib;

import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;
import com.jetbrains.cidr.xib.dom.IBArchive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XIBArchiveDescription extends DomFileDescription<IBArchive> {
  public XIBArchiveDescription() {
    super(IBArchive.class, "archive");
  }

  @Override
  public boolean isMyFile(@NotNull final XmlFile file, @Nullable final Module module) {
    final VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile != null && FileTypeRegistry.getInstance().isFileOfType(virtualFile, XibFileType.INSTANCE);
  }
}
