/*
 * Types the root element of a model file and looks up its entities by name. The entity and
 * fetchRequest children are not declared as getters. Instead they are registered at runtime in
 * registerExtensions, which CDModelExtender invokes, and getEntity then finds them among the DOM
 * children.
 */
package com.jetbrains.cidr.coredata.model;

import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xml.DomUtil;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.coredata.model.dom.CDDomElement;
import com.jetbrains.cidr.coredata.model.dom.CDEntity;
import com.jetbrains.cidr.coredata.model.dom.CDFetchRequest;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class CDModel extends CDDomElement {
  /**
   * Returns the first entity child whose name attribute equals entityName, or null when none
   * matches; an entity with no name value never matches because equals is called on entityName.
   */
  public CDEntity getEntity(@NotNull String entityName) {
    return ContainerUtil.find(getEntities(), entity -> entityName.equals(entity.getName().getValue()));
  }

  /**
   * Direct children of type CDEntity, which come from the entity collection added in
   * registerExtensions.
   */
  private List<CDEntity> getEntities() {
    return DomUtil.getChildrenOfType(this, CDEntity.class);
  }

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    // Keeps any superclass registrations before adding this element's own child collections.
    super.registerExtensions(registrar);
    registrar.registerCollectionChildrenExtension(new XmlName("entity"), CDEntity.class);
    registrar.registerCollectionChildrenExtension(new XmlName("fetchRequest"), CDFetchRequest.class);
  }
}
