/*
 * Tells the DOM framework which XML files hold a model: the root tag must be model and the file
 * must pass the model file type check.
 */
package com.jetbrains.cidr.coredata.model;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileDescription;
import com.jetbrains.cidr.coredata.CoreDataModelFileType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CDModelDescription extends DomFileDescription<CDModel> {

  public CDModelDescription() {
    super(CDModel.class, "model");
  }

  @Override
  public boolean isMyFile(@NotNull XmlFile xmlFile, @Nullable Module module) {
    // The root-tag check in super runs first; a file with no VirtualFile, such as one held only in
    // memory, is rejected before the file type check that needs one.
    VirtualFile virtualFile = xmlFile.getVirtualFile();
    return super.isMyFile(xmlFile, module) && virtualFile != null && CoreDataModelFileType.isCoreDataModelFile(virtualFile);
  }
}
