/*
 * Reuses the stock JSON parser but tags the files it produces with the Contents.json file type.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl.psi;

import com.intellij.json.JsonParserDefinition;
import com.intellij.openapi.fileTypes.FileType;

public class AssetCatalogContentsParserDefinition extends JsonParserDefinition {
  @Override
  protected FileType getFileType() {
    return AssetCatalogContentsFileType.TYPE;
  }
}
