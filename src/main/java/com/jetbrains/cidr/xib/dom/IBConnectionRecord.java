/*
 * Types a connection record's object children as IBConnection and reads its connection ID from the
 * child keyed connectionID, or INT_NOT_FOUND when that child is absent.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

public abstract class IBConnectionRecord extends IBObject {

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);
    registrar.registerCollectionChildrenExtension(new XmlName("object"), IBConnection.class);
  }

  public int getConnectionId() {
    return getChildIntValueForKey("connectionID");
  }

}
