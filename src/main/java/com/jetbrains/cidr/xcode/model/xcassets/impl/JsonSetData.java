/*
 * Handles image sets whose contents live in the set directory's JSON. Reading, detaching and
 * adding specs are each passed to AssetCatalogUtils, keyed by the directory, or in reading also
 * the type, from the base class.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl;

import com.intellij.psi.PsiDirectory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetData;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetEntry;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecTemplate;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class JsonSetData extends ImageSetData {
  JsonSetData(@NotNull ImageSetType type, @NotNull PsiDirectory directory) {
    super(type, directory);
  }

  @Override
  public void detach(@NotNull Collection<ImageSpec> specs) {
    AssetCatalogUtils.detachSpecs(specs);
  }

  @Override
  public void addSpecs(@NotNull Collection<ImageSpecTemplate> templates) {
    // Each template fills a fresh insertion-ordered map with its default values, so the properties
    // of every new entry keep the template's order.
    List<Map<String, String>> datas = ContainerUtil.map(templates, template -> {
      final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
      template.fillWithDefaultValues(result);
      return result;
    });
    AssetCatalogUtils.addSpecs(getDirectory(), datas);
  }

  @Override
  @NotNull
  protected List<? extends ImageSetEntry> readContents() {
    return AssetCatalogUtils.readImageSetContents(getDirectory(), getType());
  }
}
