/*
 * Interprets one object group by its key. The key picks a role, and the role decides which child
 * types are registered. In the flattened-properties role it maps object IDs to the PSI elements
 * holding custom class names, taken from a pair of parallel string arrays and from keyed string
 * children. A tag whose text equals any of those names becomes a class reference. Other roles, and
 * tags that do not match, defer to the parent chain.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomElementVisitor;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.xib.references.XIBClassReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class IBRecordsGroup extends IBObject {

  private static final String CUSTOM_CLASS_NAME = "CustomClassName";

  public Role getRole() {
    Role role = null;
    // A null or unknown key leaves the role null, so no extra children are registered and no class
    // references are made.
    String key = getKey().getValue();
    if ("connectionRecords".equals(key)) {
      role = Role.CONNECTION_RECORDS;
    }
    else if ("objectRecords".equals(key)) {
      role = Role.OBJECT_RECORDS;
    }
    else if ("flattenedProperties".equals(key)) {
      role = Role.FLATTEN_PROPERTIES;
    }
    return role;
  }

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);

    final XmlName object = new XmlName("object");
    Role role = getRole();
    if (role != null) {
      switch (role) {
        case CONNECTION_RECORDS:
          registrar.registerCollectionChildrenExtension(object, IBConnectionRecord.class);
          break;
        case OBJECT_RECORDS:
          registrar.registerCollectionChildrenExtension(object, IBObjectRecordsArray.class);
          registrar.registerCollectionChildrenExtension(new XmlName("array"), IBObjectRecordsArray.class);
          break;
        case FLATTEN_PROPERTIES:
          registrar.registerCollectionChildrenExtension(object, IBFlattenPropertiesNSArray.class);
          registrar.registerCollectionChildrenExtension(new XmlName("string"), IBStringWithKey.class);
          break;
      }
    }
  }

  @Override
  public PsiReference getPsiReference(PsiElement element) {
    if (getRole() == Role.FLATTEN_PROPERTIES) {
      final Map<Integer, PsiElement> customClassNamesByObjectIDs = getCustomClassNamesByObjectIDs();
      if (customClassNamesByObjectIDs != null) {
        final Collection<PsiElement> customClassNamePsiElements = customClassNamesByObjectIDs.values();
        // Values are scanned in map order and the first matching text wins; only the text is
        // compared, not the object ID.
        for (PsiElement customClassNamePsiElement : customClassNamePsiElements) {
          if (check(element, customClassNamePsiElement)) {
            return new XIBClassReference(element);
          }
        }
      }
    }
    return super.getPsiReference(element);
  }

  @Nullable
  public Map<Integer, PsiElement> getCustomClassNamesByObjectIDs() {
    final List<List<PsiElement>> arrays = new ArrayList<List<PsiElement>>();
    acceptChildren(new DomElementVisitor() {
      public void visitDomElement(DomElement element) {
        if (element instanceof IBFlattenPropertiesNSArray) {
          arrays.add(((IBFlattenPropertiesNSArray)element).getStrings());
        }
      }
    });

    Map<Integer, PsiElement> result = new HashMap<Integer, PsiElement>();

    // Exactly two arrays of equal length are needed: the first holds keys such as
    // 12.CustomClassName and the second holds the value at the same index. With any other count,
    // only the keyed strings below are used. Null key slots are skipped.
    if (arrays.size() == 2 && arrays.get(0).size() == arrays.get(1).size()) {
      for (int i = 0; i < arrays.get(0).size(); i++) {
        final PsiElement psiElement = arrays.get(0).get(i);
        if (psiElement != null) {
          Pair<Integer, String> objectIdAndKey = parseObjectIdAndKey(psiElement.getText());

          if (objectIdAndKey != null && CUSTOM_CLASS_NAME.equals(objectIdAndKey.second)) {
            PsiElement value = arrays.get(1).get(i);
            // A null value slot is still stored, so an ID can map to null.
            result.put(objectIdAndKey.first, value);
          }
        }
      }
    }

    List<IBStringWithKey> stringWithKeys = gatherChildrenOfType(IBStringWithKey.class);

    for (IBStringWithKey stringWithKey : stringWithKeys) {
      PsiElement valueElement = stringWithKey.getValueElement();
      if (valueElement != null) {
        Pair<Integer, String> objectIdAndKey = parseObjectIdAndKey(stringWithKey.getKey().getValue());
        if (objectIdAndKey != null && objectIdAndKey.second.equals(CUSTOM_CLASS_NAME)) {
          // Keyed strings are read after the arrays, so for the same object ID they replace the
          // value taken from an array.
          result.put(objectIdAndKey.first, valueElement);
        }
      }
    }

    return result;
  }

  @Nullable
  private static Pair<Integer, String> parseObjectIdAndKey(String s) {

    // Example: " 12.CustomClassName " trims and splits into 12 and CustomClassName. Any segments
    // after the second are dropped, text without a dot gives null, and a non-numeric first segment
    // makes Integer.parseInt throw NumberFormatException.
    String property = s.trim();
    final String[] split = property.split("\\.");

    if (split.length >= 2) {
      final int objectID = Integer.parseInt(split[0]);
      final String key = split[1];

      return new Pair<Integer, String>(objectID, key);

    }
    return null;
  }

  public enum Role {CONNECTION_RECORDS, OBJECT_RECORDS, FLATTEN_PROPERTIES}

}
