/*
 * Extension point appcode.xcodeTemplatePathsProvider; each registered provider contributes a list
 * of template file paths.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.io.File;
import java.util.List;

public interface XcodeTemplatePathsProvider {

  ExtensionPointName<XcodeTemplatePathsProvider> EP_NAME = ExtensionPointName.create("appcode.xcodeTemplatePathsProvider");

  List<File> getTemplatePaths();
}
