/*
 * Types a section's object, array and dictionary children from its key. Root-object sections get
 * IBRootObject children and other object sections get IBRecordsGroup children. Any other key adds
 * nothing beyond the string children registered by IBObject.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public abstract class IBRootSection extends IBObject {

  @Nullable
  public Role getRole() {
    @NonNls String key = getKey().getValue();
    if (key == null) return null;

    // RootObjects is tested first because it also contains Objects; in the other order, such a key
    // would be taken as OBJECTS.
    if (key.contains("RootObjects")) {
      return Role.ROOT_OBJECTS;
    }
    if (key.contains("Objects")) {
      return Role.OBJECTS;
    }

    return null;
  }

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);
    Class<?> clazz;

    Role role = getRole();
    if (role == Role.ROOT_OBJECTS) {
      clazz = IBRootObject.class;
    }
    else if (role == Role.OBJECTS) {
      clazz = IBRecordsGroup.class;
    }
    else {
      return;
    }

    registrar.registerCollectionChildrenExtension(new XmlName("object"), clazz);
    registrar.registerCollectionChildrenExtension(new XmlName("array"), clazz);
    registrar.registerCollectionChildrenExtension(new XmlName("dictionary"), clazz);
  }


  public enum Role {ROOT_OBJECTS, OBJECTS}

}
