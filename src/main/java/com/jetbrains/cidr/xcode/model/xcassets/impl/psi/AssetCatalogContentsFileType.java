/*
 * Registers a JSON-based file type that is matched only by the exact file name Contents.json, so
 * such files are parsed as JSON but carry their own name and description; TYPE is the single
 * instance handed to the consumer.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl.psi;

import com.intellij.json.JsonLanguage;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.jetbrains.cidr.AppCodeBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AssetCatalogContentsFileType extends LanguageFileType {
  public static final FileType TYPE = new AssetCatalogContentsFileType();

  private AssetCatalogContentsFileType() {
    // The true flag makes this a secondary file type for JSON, so plain JSON files keep the
    // standard JSON type.
    super(JsonLanguage.INSTANCE, true);
  }

  static void createFileType(FileTypeConsumer consumer) {
    consumer.consume(TYPE, new ExactFileNameMatcher("Contents.json"));
  }

  @Override
  @NotNull
  public String getName() {
    return "Asset Catalog Contents";
  }

  @Override
  @NotNull
  public String getDescription() {
    return AppCodeBundle.message("xcassets.catalog.contents");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "json";
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return null;
  }
}
