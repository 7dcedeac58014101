/*
 * Builds and caches, per image set type, the variants and targets that type offers, read from a
 * Contents.json template stored as a class resource beside this class. forType loads the resource
 * text, then under a read action readTypeInfo parses it into a throwaway JSON PSI file. Each image
 * spec then becomes a list of property templates, grouped once by variant name and once by target
 * name. Targets may also exclude one another, and that relation is stored in both directions.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl.templates;

import com.google.common.collect.ImmutableList;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.StreamUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.PsiFileFactoryImpl;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetTypeInfo;
import com.jetbrains.cidr.xcode.model.xcassets.ImageTarget;
import com.jetbrains.cidr.xcode.model.xcassets.impl.AssetCatalogUtils;
import com.jetbrains.cidr.xcode.model.xcassets.impl.JsonImageSpec;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ExactPropertyTemplate;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImagePropertyTemplate;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecTemplate;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageVariantTemplate;
import com.jetbrains.cidr.xcode.model.xcassets.templates.NoPropertyTemplate;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class Templates {
  @NotNull
  private static final Map<ImageSetType, ImageSetTypeInfo> ourInfoCache = new HashMap<>();

  @NotNull
  public static ImageSetTypeInfo forType(@NotNull ImageSetType type, @NotNull Project project) {
    synchronized (ourInfoCache) {
      ImageSetTypeInfo info = ourInfoCache.get(type);

      if (info != null) {
        return info;
      }
    }

    // The path is resolved relative to this class's package, so the type's extension names the
    // subdirectory that holds its template.
    URL url = Templates.class.getResource(type.getExtension() + "/Contents.json");
    OCLog.LOG.assertTrue(url != null);

    String text;
    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
      text = StreamUtil.readText(reader);
    }
    catch (IOException e) {
      OCLog.LOG.error(e);
      // A read failure returns an empty info that is not cached, so the next call tries the
      // resource again.
      return new ImageSetTypeInfo(Collections.emptyList(), MultiMap.createLinked());
    }

    // PSI creation needs read access. The lock is not held here, so concurrent first calls for one
    // type may both parse the template, and the later put replaces the earlier result.
    ImageSetTypeInfo result = ReadAction.compute(() -> readTypeInfo(project, type, text));

    synchronized (ourInfoCache) {
      ourInfoCache.put(type, result);
    }

    return result;
  }

  @NotNull
  private static ImageSetTypeInfo readTypeInfo(@NotNull Project project, @NotNull ImageSetType type, @NotNull String text) {
    PsiFile psiFile = createJsonFile(project, text);
    List<JsonImageSpec> specs = AssetCatalogUtils.readSpecs(type, psiFile);
    OCLog.LOG.assertTrue(specs != null);

    // Linked multimaps keep keys in the order in which specs and targets first appear in the
    // template.
    MultiMap<String, ImageSpecTemplate>
      variantToSpecTemplates = MultiMap.createLinked(),
      targetNameToSpecTemplates = MultiMap.createLinked();

    MultiMap<String, String> targetNameToForbiddenTargetNames = MultiMap.createLinked();

    for (JsonImageSpec spec : specs) {
      ArrayList<ImagePropertyTemplate> templates = new ArrayList<>();
      List<String> targetNames = new ArrayList<>();

      for (String property : spec.getAllProperties()) {
        String value = spec.getString(property);
        OCLog.LOG.assertTrue(value != null);

        // The marker value is checked before the property name, so it yields a NoPropertyTemplate
        // even for the target property.
        if ("AppCode.NO_VALUE".equals(value)) {
          templates.add(new NoPropertyTemplate(property));
        }
        else if ("AppCode.target".equals(property)) {
          // Targets are separated by | and each may list excluded names after ^: "A|B^C" gives
          // targets A and B and records C as excluded by B.
          String[] targetStrings = value.split("\\|");
          for (String targetString : targetStrings) {
            String[] targetInfos = targetString.split("\\^");
            String targetName = targetInfos[0].trim();
            targetNames.add(targetName);
            for (int i = 1; i < targetInfos.length; i++) {
              targetNameToForbiddenTargetNames.putValue(targetName, targetInfos[i].trim());
            }
          }
        }
        else {
          // Any other property is kept with its literal value.
          templates.add(new ExactPropertyTemplate(property, value));
        }
      }

      // The same template object goes into the variant map and under every target it names.
      String variantName = type.getDisplayName(spec);
      ImageSpecTemplate template = new ImageSpecTemplate(templates);
      variantToSpecTemplates.putValue(variantName, template);

      // A spec with no target property becomes a target named after its variant.
      if (targetNames.isEmpty()) {
        targetNames.add(variantName);
      }

      for (String name : targetNames) {
        String targetName = name.trim();
        targetNameToSpecTemplates.putValue(targetName, template);
      }
    }

    Map<String, ImageTarget> targetNameToTarget = new LinkedHashMap<>();
    MultiMap<ImageTarget, ImageTarget> targetToForbiddenTargets = MultiMap.createLinked();

    for (Map.Entry<String, Collection<ImageSpecTemplate>> targetInfo : targetNameToSpecTemplates.entrySet()) {
      String name = targetInfo.getKey();
      ImageTarget target = new ImageTarget(type, name, targetInfo.getValue());

      targetNameToTarget.put(name, target);
      // Seeding an empty list makes every target a key, including ones with no exclusions, because
      // the next loop iterates over these keys.
      targetToForbiddenTargets.put(target, new ArrayList<>());
    }

    for (ImageTarget target : targetToForbiddenTargets.keySet()) {
      Collection<String> forbiddenTargetNames = targetNameToForbiddenTargetNames.get(target.getName());
      for (String forbiddenTargetName : forbiddenTargetNames) {
        ImageTarget forbiddenTarget = targetNameToTarget.get(forbiddenTargetName);
        // Each excluded name must also be declared as a target somewhere in the template.
        OCLog.LOG.assertTrue(forbiddenTarget != null);

        // Recorded both ways, so B^C also makes C exclude B.
        targetToForbiddenTargets.putValue(target, forbiddenTarget);
        targetToForbiddenTargets.putValue(forbiddenTarget, target);
      }
    }

    List<ImageVariantTemplate> templates = new ArrayList<>();
    for (Map.Entry<String, Collection<ImageSpecTemplate>> entry : variantToSpecTemplates.entrySet()) {
      String variantName = entry.getKey();
      // Copying into an immutable list fixes the variant's spec list at this point.
      ImageVariantTemplate template = new ImageVariantTemplate.Spec(variantName, ImmutableList.copyOf(entry.getValue()));
      templates.add(template);
    }

    return new ImageSetTypeInfo(templates, targetToForbiddenTargets);
  }

  private static PsiFile createJsonFile(@NotNull Project project, @NotNull String text) {
    // The in-memory file is given the JSON extension and language so that the JSON parser handles
    // the template text.
    LightVirtualFile file = new LightVirtualFile("dummy." + JsonFileType.INSTANCE.getDefaultExtension(), JsonFileType.INSTANCE, text);
    file.setLanguage(JsonLanguage.INSTANCE);
    // Builds a non-physical PSI file for the text, with no file on disk behind it.
    return ((PsiFileFactoryImpl)PsiFileFactory.getInstance(project)).trySetupPsiForFile(file, JsonLanguage.INSTANCE, false, true);
  }
}
