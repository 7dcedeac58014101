package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the helpers of the project models that new-file actions ask; one helper per use, since a
 * helper keeps the state of one action.
 */
public interface OCNewFileHelperProvider {
  ExtensionPointName<OCNewFileHelperProvider> EP_NAME = ExtensionPointName.create("cidr.lang.newFileHelperProvider");

  @NotNull
  OCNewFileHelper createHelper();
}
