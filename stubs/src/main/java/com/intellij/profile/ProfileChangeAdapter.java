// Stand-in for the host platform's ProfileChangeAdapter: told when inspection profiles change.
package com.intellij.profile;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.Nullable;

public interface ProfileChangeAdapter {
  Topic<ProfileChangeAdapter> TOPIC = new Topic<>("ProfileChangeAdapter", ProfileChangeAdapter.class);

  /** The profile is left unannotated: the listeners take it as nullable or not. */
  default void profileChanged(InspectionProfile profile) {
  }

  default void profileActivated(@Nullable InspectionProfile oldProfile, @Nullable InspectionProfile profile) {
  }

  default void profilesInitialized() {
  }
}
