/*
 * Maps a fetched property, which carries an embedded fetchRequest child alongside its name and
 * optional flag.
 */
package com.jetbrains.cidr.coredata.model.dom;

import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.coredata.model.CDOptionalElement;

public abstract class CDFetchedProperty extends CDNamedElement implements CDOptionalElement {
  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);
    // Registered as a fixed-number child rather than a collection, unlike the fetchRequest
    // children of the model.
    registrar.registerFixedNumberChildExtension(new XmlName("fetchRequest"), CDFetchRequest.class);
  }
}
