package com.jetbrains.cidr.packagemanager.vcpkg.problemfinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Finds the vcpkg packages that would solve a build problem (a header or a CMake package that was
 * not found), from a list of hints: which package provides which headers and CMake packages.
 * <p>
 * The hints are read from JSON: an array of {"package": "zlib", "headers": ["zlib.h"],
 * "cmake": ["ZLIB"]}.
 */
public class PackageProblemFinder {
  private final List<PackageManagerTriggerHint> hints;

  public PackageProblemFinder(@NotNull List<PackageManagerTriggerHint> hints) {
    this.hints = hints;
  }

  public static @NotNull List<PackageManagerTriggerHint> createTriggerHintList(@NotNull InputStream stream) throws IOException {
    JsonNode root = new ObjectMapper().readTree(stream);
    List<PackageManagerTriggerHint> result = new ArrayList<>();
    if (root == null || !root.isArray()) return result;
    for (JsonNode node : root) {
      JsonNode name = node.get("package");
      if (name == null || !name.isTextual()) continue;
      result.add(new PackageManagerTriggerHint(name.asText(), texts(node.get("headers")), texts(node.get("cmake"))));
    }
    return result;
  }

  private static List<String> texts(@Nullable JsonNode array) {
    List<String> result = new ArrayList<>();
    if (array != null && array.isArray()) {
      for (JsonNode item : array) {
        if (item.isTextual()) result.add(item.asText());
      }
    }
    return result;
  }

  /**
   * The names of the packages that provide what the problem misses, in hint order; null when no
   * hint matches. CMake package names match without regard to case, header names by their path
   * end ("zlib.h" matches a hint "zlib.h", "openssl/ssl.h" a hint "openssl/ssl.h").
   */
  public @Nullable List<String> resolve(@NotNull TypeOfPackageProblem problem) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (PackageManagerTriggerHint hint : hints) {
      if (problem instanceof TypeOfPackageProblem.CPPFileNotFind) {
        String header = problem.getName().replace('\\', '/');
        for (String candidate : hint.getHeaders()) {
          if (header.equals(candidate) || header.endsWith("/" + candidate) || candidate.endsWith("/" + header)) result.add(hint.getPackageName());
        }
      }
      else {
        for (String candidate : hint.getCmakePackages()) {
          if (candidate.toLowerCase(Locale.ROOT).equals(problem.getName().toLowerCase(Locale.ROOT))) result.add(hint.getPackageName());
        }
      }
    }
    return result.isEmpty() ? null : new ArrayList<>(result);
  }

  /** One package and the headers and CMake packages it provides. */
  public static final class PackageManagerTriggerHint {
    private final String packageName;
    private final List<String> headers;
    private final List<String> cmakePackages;

    public PackageManagerTriggerHint(@NotNull String packageName, @NotNull List<String> headers, @NotNull List<String> cmakePackages) {
      this.packageName = packageName;
      this.headers = headers;
      this.cmakePackages = cmakePackages;
    }

    public @NotNull String getPackageName() {
      return packageName;
    }

    public @NotNull List<String> getHeaders() {
      return headers;
    }

    public @NotNull List<String> getCmakePackages() {
      return cmakePackages;
    }
  }

  /** A fix offered for a problem: its text, its longer description and what it does. */
  public static final class InlineSolveOfProblem {
    private final String text;
    private final String tooltip;
    private final Function0<Unit> action;

    public InlineSolveOfProblem(@NotNull String text, @NotNull String tooltip, @NotNull Function0<Unit> action) {
      this.text = text;
      this.tooltip = tooltip;
      this.action = action;
    }

    public @NotNull String getText() {
      return text;
    }

    public @NotNull String getTooltip() {
      return tooltip;
    }

    public @NotNull Function0<Unit> getAction() {
      return action;
    }
  }

  /**
   * A build problem a package could solve: a header that was not found, or a CMake package that
   * find_package did not find; with the CMake profile it happened in and the usage event to log when
   * it gets solved.
   */
  public abstract static class TypeOfPackageProblem {
    private final String name;
    private @Nullable CMakeProfileInfo profile;
    private @Nullable EventId onOfferResolve;
    private @Nullable EventId onResolveEvent;

    protected TypeOfPackageProblem(@NotNull String name) {
      this.name = name;
    }

    public @NotNull String getName() {
      return name;
    }

    public @Nullable CMakeProfileInfo getProfile() {
      return profile;
    }

    public void setProfile(@Nullable CMakeProfileInfo profile) {
      this.profile = profile;
    }

    public @Nullable EventId getOnOfferResolve() {
      return onOfferResolve;
    }

    public void setOnOfferResolve(@Nullable EventId onOfferResolve) {
      this.onOfferResolve = onOfferResolve;
    }

    public @Nullable EventId getOnResolveEvent() {
      return onResolveEvent;
    }

    public void setOnResolveEvent(@Nullable EventId onResolveEvent) {
      this.onResolveEvent = onResolveEvent;
    }

    /** A header named in an #include that the compiler did not find. */
    public static final class CPPFileNotFind extends TypeOfPackageProblem {
      public CPPFileNotFind(@NotNull String name) {
        super(name);
      }
    }

    /** A package that CMake's find_package did not find. */
    public static final class CMakePackageFindFailed extends TypeOfPackageProblem {
      public CMakePackageFindFailed(@NotNull String name) {
        super(name);
      }
    }
  }
}
