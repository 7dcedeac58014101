package com.jetbrains.cidr.xcode.frameworks;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An architecture of a platform's specifications (Type Architecture): its id, the name shown for it
 * and the build setting that lists it (e.g. ARCHS_STANDARD).
 */
public class AppleArchitecture {
  @NonNls public static final String SPEC_TYPE = "Architecture";

  @NotNull private final String myId;
  @Nullable private final String myDisplayName;
  @Nullable private final String myArchitectureSetting;
  private final boolean myListInEnum;

  public AppleArchitecture(@NotNull Dictionary spec) {
    myId = spec.getNotNullString("Identifier");
    myDisplayName = spec.getString("Name");
    myArchitectureSetting = spec.getString("ArchitectureSetting");
    myListInEnum = spec.getBoolean("ListInEnum", false);
  }

  /**
   * The architectures among the specifications, in order.
   */
  @NotNull
  public static List<AppleArchitecture> collect(@NotNull Collection<Dictionary> specs) {
    List<AppleArchitecture> result = new ArrayList<>();
    for (Dictionary each : specs) {
      if (SPEC_TYPE.equals(each.getString("Type")) && each.getString("Identifier") != null) {
        result.add(new AppleArchitecture(each));
      }
    }
    return result;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  /**
   * The name of the specification, else the id.
   */
  @NotNull
  public String getDisplayableName() {
    return myDisplayName != null ? myDisplayName : myId;
  }

  @Nullable
  public String getArchitectureSetting() {
    return myArchitectureSetting;
  }

  /**
   * Whether the architecture is offered in the list of architectures to choose from.
   */
  public boolean isListInEnum() {
    return myListInEnum;
  }

  @Override
  public String toString() {
    return myId;
  }
}
