/*
 * Types every object child of an object-records array as IBObjectRecord, so its records expose
 * their objectID, ref and name.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

public abstract class IBObjectRecordsArray extends IBObject {

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);
    registrar.registerCollectionChildrenExtension(new XmlName("object"), IBObjectRecord.class);
  }

}
