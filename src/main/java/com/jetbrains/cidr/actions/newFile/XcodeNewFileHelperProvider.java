/*
 * Returns a new Xcode new-file helper on each request, so the project file one helper stores is
 * never shared with another use.
 */
package com.jetbrains.cidr.actions.newFile;

import com.jetbrains.cidr.lang.actions.newFile.OCNewFileHelper;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileHelperProvider;

import org.jetbrains.annotations.NotNull;

public class XcodeNewFileHelperProvider implements OCNewFileHelperProvider {
  @NotNull
  @Override
  public OCNewFileHelper createHelper() {
    return new XcodeNewFileHelper();
  }
}
