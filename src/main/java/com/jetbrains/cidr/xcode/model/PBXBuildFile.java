/*
 * Models a build-file entry of a project file, linking a file reference to the build phase and
 * target that include it. The reference comes from the "fileRef" attribute. The target and phase
 * are looked up through the owning project file on every call, so getComment, getTarget, getPhase
 * and getPhaseType each repeat that lookup. Per-file settings come from an optional "settings"
 * dictionary.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents PBXBuildFile object, which refers to a file reference and belongs to a build phase of a target.
 */
public class PBXBuildFile extends PBXObject {
  public PBXBuildFile(PBXProjectFile file) {
    super(file);
  }

  @Override
  public String getComment() {
    PBXReference ref = getFileRef();
    PBXBuildPhase phase = getPhase();
    // Falls back to the base comment when the reference or phase cannot be found. Otherwise it
    // gives, for example, "main.m in Sources", or null when the reference has no comment.
    if (ref == null || phase == null) return super.getComment();
    String refName = ref.getComment();
    return refName == null ? null : (refName + " in " + phase.getComment());
  }

  @Nullable
  public PBXReference getFileRef() {
    return resolveAttribute("fileRef", PBXReference.class);
  }

  @Nullable
  public PbxId getFileRefId() {
    // Reads the raw attribute without resolving it. The result is null when the attribute is
    // missing or is not an object reference.
    Object ref = getAttribute("fileRef", null);
    return ref instanceof ObjectReference ? ((ObjectReference)ref).getId() : null;
  }

  @Nullable
  public VirtualFile findFile() {
    PBXReference ref = getFileRef();
    return ref == null ? null : ref.findFile();
  }

  @Nullable
  public PBXTarget getTarget() {
    // Pair.getFirst returns null for a null pair, so a build file outside any phase gives null.
    return Pair.getFirst(getTargetAndPhase());
  }

  @Nullable
  public PBXBuildPhase getPhase() {
    return Pair.getSecond(getTargetAndPhase());
  }

  @Nullable
  public PBXBuildPhase.PhaseType getPhaseType() {
    PBXBuildPhase phase = getPhase();
    return phase == null ? null : phase.getType();
  }

  @Nullable
  public Pair<PBXTarget, PBXBuildPhase> getTargetAndPhase() {
    return getFile().getTargetAndPhase(this);
  }

  @Nullable
  public Object getSetting(@NotNull @NonNls final String settingName) {
    // A missing "settings" dictionary is treated as empty, so the lookup yields null.
    return this.getDictionary("settings", Dictionary.EMPTY_DICTIONARY).get(settingName);
  }

  @Nullable
  public String getStringSetting(@NotNull @NonNls final String settingName) {
    Object setting = getSetting(settingName);

    // Non-string setting values are turned into text with toString.
    return setting == null ? null : setting.toString();
  }

  @Override
  public boolean accept(@NotNull final PbxObjectVisitor visitor) {
    return visitor.visitBuildFile(this);
  }
}
