/*
 * Finds the owning class for XIB connection references by walking the DOM. From the referencing
 * tag's IBObject it finds the enclosing connection and takes an object ref from the subclass. It
 * then looks that ref up first among the root objects and, failing that, through the object
 * records and flattened properties of the enclosing data element. Integer.MAX_VALUE is treated
 * throughout as "no ref or ID".
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.cidr.xib.dom.IBConnection;
import com.jetbrains.cidr.xib.dom.IBData;
import com.jetbrains.cidr.xib.dom.IBObject;
import com.jetbrains.cidr.xib.dom.IBObjectRecord;
import com.jetbrains.cidr.xib.dom.IBObjectRecordsArray;
import com.jetbrains.cidr.xib.dom.IBRecordsGroup;
import com.jetbrains.cidr.xib.dom.IBRootObject;
import com.jetbrains.cidr.xib.dom.IBRootSection;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class XIBConnectionReference extends IBConnectionReference {
  public XIBConnectionReference(PsiElement element) {
    super(element);
  }

  @Nullable
  protected String whereToSearchMember() {
    final PsiElement element = getElement();
    // Only tags that map to an IBObject inside an IBConnection can name a class; anything else
    // returns null.
    if (element instanceof XmlTag) {
      final XmlTag tag = (XmlTag)element;
      final DomElement domElement = DomManager.getDomManager(element.getProject()).getDomElement(tag);
      if (domElement instanceof IBObject) {
        final IBObject object = (IBObject)domElement;
        final IBConnection ancestor = object.findAncestor(IBConnection.class);
        if (ancestor != null) {
          final int sourceRef = getRef(ancestor);
          if (sourceRef != Integer.MAX_VALUE) {
            return figureOutClass(object, sourceRef);
          }
        }
      }
    }
    return null;
  }

  protected abstract int getRef(IBConnection ancestor);


  @Nullable
  protected static String figureOutClass(IBObject object, int ref) {
    String className = null;
    final IBData ancestor = object.findAncestor(IBData.class);
    if (ancestor != null) {
      // Root objects are checked first; the properties route runs only when no root object with
      // this id has a class name.
      className = searchClassNameInRootObjects(ref, ancestor);
      if (className == null) {
        className = searchClassNameInProperties(ref, ancestor);
      }
    }
    return className;
  }

  @Nullable
  private static String searchClassNameInProperties(int ref, IBData ancestor) {
    final List<IBRootSection> rootSections = ancestor.gatherChildrenOfType(IBRootSection.class);
    for (IBRootSection rootSection : rootSections) {
      // Only the OBJECTS section is searched. The ref is first mapped to an object ID, and that ID
      // is then looked up in the flattened-properties map of custom class names. For example, ref
      // 5 maps to object ID 12, and the entry for 12 gives the class name text.
      if (rootSection.getRole() == IBRootSection.Role.OBJECTS) {
        final List<IBRecordsGroup> recordsGroups = rootSection.gatherChildrenOfType(IBRecordsGroup.class);
        final int objectID = getObjectID(ref, recordsGroups);
        if (objectID != Integer.MAX_VALUE) {
          for (IBRecordsGroup recordsGroup : recordsGroups) {
            // The first flattened-properties group that has an entry for the ID decides the
            // result, and any later groups are not checked.
            if (recordsGroup.getRole() == IBRecordsGroup.Role.FLATTEN_PROPERTIES) {
              final Map<Integer, PsiElement> customClassNamesByObjectIDs = recordsGroup.getCustomClassNamesByObjectIDs();
              final PsiElement psiElement = customClassNamesByObjectIDs.get(objectID);
              if (psiElement != null) return psiElement.getText();
            }
          }
        }
      }
    }
    return null;
  }

  private static int getObjectID(int ref, List<IBRecordsGroup> recordsGroups) {
    // Integer.MAX_VALUE is returned when no record carries the ref.
    int objectID = Integer.MAX_VALUE;
    for (IBRecordsGroup recordsGroup : recordsGroups) {
      if (recordsGroup.getRole() == IBRecordsGroup.Role.OBJECT_RECORDS) {
        final List<IBObjectRecordsArray> recordsArrays = recordsGroup.gatherChildrenOfType(IBObjectRecordsArray.class);
        if (!recordsArrays.isEmpty()) {
          // Only the first records array of each object-records group is scanned.
          final IBObjectRecordsArray objectRecordsArray = recordsArrays.get(0);
          final List<IBObjectRecord> objectRecords = objectRecordsArray.gatherChildrenOfType(IBObjectRecord.class);
          for (IBObjectRecord objectRecord : objectRecords) {
            // There is no break, so if several records share the ref, the last match across all
            // groups wins.
            if (objectRecord.getRef() == ref) {
              objectID = objectRecord.getObjectID();
            }
          }
        }
      }
    }
    return objectID;
  }

  @Nullable
  private static String searchClassNameInRootObjects(int ref, IBData ancestor) {
    final List<IBRootSection> rootSections = ancestor.gatherChildrenOfType(IBRootSection.class);
    for (IBRootSection rootSection : rootSections) {
      if (rootSection.getRole() == IBRootSection.Role.ROOT_OBJECTS) {
        final List<IBRootObject> rootObjects = rootSection.gatherChildrenOfType(IBRootObject.class);
        for (IBRootObject rootObject : rootObjects) {
          final GenericAttributeValue<Integer> value = rootObject.getId();
          if (value != null) {
            final Integer id = value.getValue();
            // Root objects whose id is missing are skipped. The first one whose id equals the ref
            // and whose class-name element exists supplies the name.
            if (id != null && id.intValue() == ref) {
              final PsiElement classNamePsiElement = rootObject.getClassNamePsiElement();
              if (classNamePsiElement != null) return classNamePsiElement.getText();
            }
          }
        }
      }
    }
    return null;
  }
}
