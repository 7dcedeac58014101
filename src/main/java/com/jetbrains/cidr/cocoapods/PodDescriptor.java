/*
 * A pod's name together with its list of versions. Two descriptors are equal when both the name
 * and the version list match, and the hash is built from the same two fields.
 */
package com.jetbrains.cidr.cocoapods;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A pod as `pod list` names it: its name and the versions published.
 */
public class PodDescriptor {
  @NotNull private final String myName;
  @NotNull private final List<String> myVersions;

  public PodDescriptor(@NotNull String name, @NotNull List<String> versions) {
    myName = name;
    // The list is wrapped, not copied. Nothing can change it through getVersions, but later
    // changes to the caller's list still show through.
    myVersions = Collections.unmodifiableList(versions);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public List<String> getVersions() {
    return myVersions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because this compares classes rather than using instanceof, a PodFullDescriptor never equals
    // a plain PodDescriptor, even with the same name and versions.
    if (o == null || getClass() != o.getClass()) return false;
    PodDescriptor that = (PodDescriptor)o;
    return myName.equals(that.myName) && myVersions.equals(that.myVersions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myVersions);
  }

  @Override
  public String toString() {
    return myName + " " + myVersions;
  }
}
