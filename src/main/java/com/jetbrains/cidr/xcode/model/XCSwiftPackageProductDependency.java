/*
 * A project-file object for a Swift package product dependency, giving access to its product name
 * and the remote package it refers to.
 */
package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;

import org.jetbrains.annotations.Nullable;

public class XCSwiftPackageProductDependency extends PBXReference {
  public XCSwiftPackageProductDependency(PBXProjectFile file) {
    super(file);
  }

  @Nullable
  public String getProductName() {
    return getString("productName");
  }

  @Nullable
  public XCRemoteSwiftPackageReference getRemotePackage() {
    ObjectReference objectReference = getAttribute("package", ObjectReference.class);
    // A missing "package" attribute, or one that resolves to another object type, yields null.
    PBXObject resolved = objectReference != null ? objectReference.resolveObject() : null;
    return resolved instanceof XCRemoteSwiftPackageReference ? (XCRemoteSwiftPackageReference)resolved : null;
  }
}
