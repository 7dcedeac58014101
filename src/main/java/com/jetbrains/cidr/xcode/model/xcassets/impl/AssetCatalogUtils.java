/*
 * Reads and edits the Contents.json descriptors of image-set directories through JSON PSI and
 * document text. Reading goes from readImageSetContents to getContentsFile, readSpecs,
 * getImagesRoot and parseImageSpec, and the parsed specs are then grouped into template variants.
 * Writing (setProperty, addSpecs, deleteObject) edits the document text or PSI and commits after
 * each change, so the tree is current before the next step parses it. Read paths assert read
 * access, and write paths assert write access.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl;

import com.intellij.json.JsonElementTypes;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiChangeUtils;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.LinkedHashMap;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetEntry;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;
import com.jetbrains.cidr.xcode.model.xcassets.ImageVariant;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecMatch;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageVariantTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetCatalogUtils {
  public static final String CONTENTS_JSON_NAME = "Contents.json";

  /**
   * Every constant of ImageSetTypeEnum counts as supported.
   */
  public static ImageSetTypeEnum[] getSupportedTypes() {
    return ImageSetTypeEnum.values();
  }

  @NotNull
  public static List<ImageSetEntry> readImageSetContents(@NotNull PsiDirectory directory, @NotNull ImageSetType type) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Passing false means a directory without Contents.json yields an empty list and no file is
    // created.
    List<JsonImageSpec> contents = readSpecs(type, getContentsFile(directory, false));
    if (contents == null) return Collections.emptyList();

    // This working copy shrinks as templates claim specs, so each template only sees the specs
    // that earlier templates left, and template order decides who wins a contested spec.
    List<JsonImageSpec> specs = new ArrayList<>(contents);
    List<ImageSetEntry> result = new ArrayList<>();

    // specs matched by a template are grouped into a variant; the rest stay as standalone entries
    for (ImageVariantTemplate template : type.getInfo(directory.getProject()).getTemplates()) {
      List<ImageSpecMatch> matches = template.match(specs);
      ImageVariant variant = new ImageVariant(template, matches);
      // A variant is built for every template, but only one with matches is kept.
      if (!matches.isEmpty()) {
        specs.removeAll(variant.getImageSpecs());
        result.add(variant);
      }
    }

    // The result lists variants in template order, followed by the unclaimed specs in file order.
    result.addAll(specs);
    return result;
  }

  @Nullable
  public static List<JsonImageSpec> readSpecs(@NotNull ImageSetType type, @Nullable PsiFile contentsPsi) {
    JsonFile json = getJsonFile(contentsPsi);
    if (json == null) return null;

    return readSpecs(type, json);
  }

  @Nullable
  private static List<JsonImageSpec> readSpecs(@NotNull ImageSetType type, @NotNull JsonFile json) {
    JsonArray imagesRoot = getImagesRoot(json);
    if (imagesRoot == null) return null;

    // Only direct object children count, so strings or nested arrays inside "images" are skipped.
    List<JsonObject> imageElements = PsiTreeUtil.getChildrenOfTypeAsList(imagesRoot, JsonObject.class);
    List<JsonImageSpec> imageSpecs = new ArrayList<>();
    for (JsonObject imageElement : imageElements) {
      JsonImageSpec imageSpec = parseImageSpec(imageElement, type);
      if (imageSpec != null) {
        imageSpecs.add(imageSpec);
      }
    }
    return imageSpecs;
  }

  @Nullable
  private static JsonArray getImagesRoot(@Nullable JsonFile json) {
    JsonObject root = PsiTreeUtil.getChildOfType(json, JsonObject.class);
    List<JsonProperty> properties = PsiTreeUtil.getChildrenOfTypeAsList(root, JsonProperty.class);

    JsonArray imagesRoot = null;
    // Only the first property named "images" decides the result. If its value is not an array, the
    // loop still breaks and null is returned, even if a later duplicate holds an array.
    for (JsonProperty property : properties) {
      if (!"images".equals(property.getName())) continue;
      JsonValue value = property.getValue();
      if (value instanceof JsonArray) imagesRoot = (JsonArray)value;
      break;
    }
    return imagesRoot;
  }

  @Nullable
  private static JsonImageSpec parseImageSpec(@NotNull JsonObject imageElement, @NotNull ImageSetType type) {
    List<JsonProperty> specProps = PsiTreeUtil.getChildrenOfTypeAsList(imageElement, JsonProperty.class);
    // Keys are property names, so a duplicated key keeps the last property seen.
    @NonNls LinkedHashMap<String, JsonProperty> propMap = new LinkedHashMap<>();
    for (JsonProperty prop : specProps) {
      propMap.put(prop.getName(), prop);
    }

    // Entries without an "idiom" key are dropped, e.g. {"filename" : "a.png"} yields null.
    return propMap.containsKey("idiom") ? new JsonImageSpec(type, propMap, imageElement) : null;
  }

  @Nullable
  private static PsiFile getContentsFile(@NotNull PsiDirectory directory, boolean createIfMissing) {
    PsiFile file = directory.findFile(CONTENTS_JSON_NAME);

    // Creating the file needs write access. The template text contains an empty "images" array so
    // that getImagesRoot finds it afterwards, which addSpecs depends on.
    if (file == null && createIfMissing) {
      ApplicationManager.getApplication().assertWriteAccessAllowed();

      file = directory.createFile(CONTENTS_JSON_NAME);

      final @NonNls Document doc = getDocument(file);
      doc.setText("{\n" +
                  "  \"images\" : [\n" +
                  "  ],\n" +
                  "  \"info\" : {\n" +
                  "    \"version\" : 1,\n" +
                  "    \"author\" : \"xcode\"\n" +
                  "  }\n" +
                  "}");

      // Committing makes the PSI reflect the new text before callers parse it.
      commitDocument(doc, file.getProject());
    }

    return file;
  }

  private static JsonFile getJsonFile(@Nullable PsiFile contentsPsi) {
    if (contentsPsi == null) return null;
    // Takes the JSON-language PSI from the file's view provider, giving null when that language is
    // absent.
    PsiFile psiFile = contentsPsi.getViewProvider().getPsi(JsonLanguage.INSTANCE);
    return psiFile == null ? null : (JsonFile)psiFile;
  }

  @Nullable
  public static String expressionString(@Nullable JsonValue propertyValue) {
    // Only quoted string literals produce text, with surrounding quotes removed. Numbers,
    // booleans, null and objects give null.
    if(propertyValue instanceof JsonLiteral && ((JsonLiteral)propertyValue).isQuotedString()) {
      return StringUtil.unquoteString(propertyValue.getText());
    }
    return null;
  }

  public static boolean expressionBool(@Nullable JsonValue propertyValue) {
    // This is a raw text comparison, so the literal true gives true, while the quoted string
    // "true" gives false.
    return propertyValue != null && "true".equals(propertyValue.getText());
  }

  /**
   * A null value removes the property. A missing property is inserted. An existing value is
   * replaced in place. A property with no value is removed and then created again.
   */
  public static void setProperty(@NotNull JsonObject object, @NotNull String name, @Nullable Object value) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    JsonProperty property = object.findProperty(name);
    if (value != null) {
      if(property == null) {
        createProperty(object, name, value);
      }
      else {
        JsonValue valueExpr = property.getValue();
        if (valueExpr == null) {
          JsonPsiChangeUtils.removeCommaSeparatedFromList(property.getNode(), object.getNode());
          // Committing here lets createProperty find the braces in a tree that no longer holds the
          // removed property.
          commitDocument(getDocument(object), object.getProject());
          createProperty(object, name, value);
        } else {
          // The replacement uses the same rendering as new properties, e.g. Boolean.TRUE becomes
          // true and "2x" becomes "2x" in quotes.
          replaceText(valueExpr, propertyValueString(value));
        }
      }
    }
    else {
      if (property != null) {
        JsonPsiChangeUtils.removeCommaSeparatedFromList(property.getNode(), object.getNode());
        commitDocument(getDocument(object), object.getProject());
      }
    }
  }

  private static void replaceText(@NotNull PsiElement element, String newText) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    final TextRange range = element.getTextRange();
    final Document document = getDocument(element);
    document.replaceString(range.getStartOffset(), range.getEndOffset(), newText);
    commitDocument(document, element.getProject());
  }

  private static void createProperty(@NotNull JsonObject object, @NotNull String name, @NotNull Object value) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // The text is inserted right after "{", so the new property becomes the first one, and a comma
    // is added only when other properties follow. Adding scale = 2x to {"idiom" : "iphone"} gives
    // { then a new line, "scale" : "2x", and then "idiom" : "iphone".
    String text = "\n      " + propertyText(name, value);

    if (!object.getPropertyList().isEmpty()) {
      text += ",";
    }

    ASTNode lBrace = object.getNode().findChildByType(JsonElementTypes.L_CURLY);
    OCLog.LOG.assertTrue(lBrace != null);
    final Document document = getDocument(object);
    document.insertString(lBrace.getTextRange().getEndOffset(), text);
    commitDocument(document, object.getProject());
  }

  @NotNull
  private static String propertyText(@NotNull String name, @NotNull Object value) {
    String valueString = propertyValueString(value);
    return '"' + name + '"' + " : " + valueString;
  }

  private static String propertyValueString(@NotNull Object value) {
    final boolean isBool = value instanceof Boolean;
    // Booleans are written bare and any other value is quoted through toString(), e.g. 3 becomes
    // "3".
    return !isBool ? '\"' + value.toString() + '\"' : value.equals(Boolean.TRUE) ? "true" : "false";
  }

  public static void deleteObject(@NotNull JsonObject object) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // An object with a parent is removed together with its separating comma. An object with no
    // parent is deleted directly.
    PsiElement parent = object.getParent();
    if (parent == null) {
      object.delete();
    }
    else {
      JsonPsiChangeUtils.removeCommaSeparatedFromList(object.getNode(), parent.getNode());
    }
  }

  public static void detachSpecs(@NotNull Collection<ImageSpec> specs) {
    for (ImageSpec spec : specs) {
      // Specs that are not JSON-backed are skipped.
      if (spec instanceof JsonImageSpec) ((JsonImageSpec)spec).detach();
    }
  }

  public static void addSpecs(@NotNull PsiDirectory directory, @NotNull List<Map<String, String>> datas) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // Contents.json is created when it is missing, so a fresh directory gets the "images" array
    // from the template.
    PsiFile contentsPsi = getContentsFile(directory, true);
    JsonFile json = getJsonFile(contentsPsi);

    JsonArray root = getImagesRoot(json);
    OCLog.LOG.assertTrue(root != null);
    addSpecs(root, datas);
  }

  public static void addSpecs(@NotNull JsonArray container, @NotNull List<Map<String, String>> datas) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    ASTNode lBracketNode = container.getNode().findChildByType(JsonElementTypes.L_BRACKET);
    OCLog.LOG.assertTrue(lBracketNode != null);
    // This is a descendant search, used only to decide whether a comma must follow the new block.
    final boolean alreadyHasChildren = PsiTreeUtil.findChildOfType(container, JsonObject.class) != null;

    String specsText = StringUtil.join(ContainerUtil.map(datas, AssetCatalogUtils::specText), ",\n");

    // The new specs are inserted right after "[", ahead of any existing ones. Two maps into a
    // non-empty array give a newline, then the first spec, a comma and newline, the second spec,
    // and a trailing comma that separates it from the old first entry.
    StringBuilder sb = new StringBuilder("\n").append(specsText);
    if (alreadyHasChildren) sb.append(",");

    final Project project = container.getProject();
    final Document document = getDocument(container);
    document.insertString(lBracketNode.getTextRange().getEndOffset(), sb.toString());
    commitDocument(document, project);
  }

  @NotNull
  private static String specText(@NotNull Map<String, String> data) {
    return "    {\n" + propertiesText(data) + "\n    }";
  }

  @NotNull
  @NonNls
  private static String propertiesText(Map<String, String> data) {
    // Each entry becomes one line of the form "key" : "value" with six spaces of indentation, in
    // the map's iteration order. For example, idiom = mac gives "idiom" : "mac".
    List<@NonNls String> properties = ContainerUtil.map(data.entrySet(), prop -> String.format("      \"%s\" : \"%s\"", prop.getKey(), prop.getValue()));
    return StringUtil.join(properties, ",\n");
  }

  private static Document getDocument(@NotNull PsiElement element) {
    PsiDocumentManager mgr = PsiDocumentManager.getInstance(element.getProject());
    Document document = mgr.getDocument(element.getContainingFile());
    // The assertion logs an error when the file has no document.
    OCLog.LOG.assertTrue(document != null);
    return document;
  }

  private static void commitDocument(@NotNull Document document, @NotNull Project project) {
    PsiDocumentManager mgr = PsiDocumentManager.getInstance(project);
    // The commit reparses the text into PSI. The postponed operations then finish any pending
    // PSI-driven changes and unblock the document, so the next direct text edit is allowed.
    mgr.commitDocument(document);
    mgr.doPostponedOperationsAndUnblockDocument(document);
  }
}
