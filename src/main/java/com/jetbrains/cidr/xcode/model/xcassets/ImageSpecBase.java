/*
 * Shared base for image specs: keeps a display name, auxiliary text and an unassigned flag, all
 * fixed at construction, and answers the ImageSpec getters from them. When specs are walked, a
 * single spec acts as a leaf and hands only itself to the processor. Equality and hashing use all
 * three fields plus the exact runtime class, so subclasses that add state must extend both, as
 * UnassignedImageSpec does.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.util.Processor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class ImageSpecBase implements ImageSpec {
  @NotNull @Nls protected final String myName;
  @NotNull @Nls protected final String myAuxInfo;
  protected final boolean myUnassigned;

  public ImageSpecBase(@NotNull @Nls String name, @NotNull @Nls String auxInfo, boolean unassigned) {
    myName = name;
    myAuxInfo = auxInfo;
    myUnassigned = unassigned;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return myName;
  }

  @NotNull
  @Override
  public String getAuxInfo() {
    return myAuxInfo;
  }

  @Override
  public boolean isUnassigned() {
    return myUnassigned;
  }

  @Override
  public boolean processImageSpecs(@NotNull Processor<ImageSpec> p) {
    // Returns whatever the processor answers for this spec, so a false result lets a caller stop
    // its wider walk.
    return p.process(this);
  }

  @Override
  public void deleteIfNotUsed() {

  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing runtime classes rather than using instanceof means a subclass instance never
    // equals a plain base instance with the same fields.
    if (o == null || getClass() != o.getClass()) return false;

    ImageSpecBase spec = (ImageSpecBase)o;

    if (myUnassigned != spec.myUnassigned) return false;
    if (!myAuxInfo.equals(spec.myAuxInfo)) return false;
    if (!myName.equals(spec.myName)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields that equals compares, so equal specs always hash alike; the
    // flag adds 1 when true and 0 when false.
    int result = myName.hashCode();
    result = 31 * result + myAuxInfo.hashCode();
    result = 31 * result + (myUnassigned ? 1 : 0);
    return result;
  }

  @NonNls
  @Override
  public String toString() {
    return "ImageSpec(" + getDisplayName() + ", " + getAuxInfo() + ")";
  }
}
