/*
 * Adds spec details to a pod's name and versions. It keeps the base class's equals and hashCode,
 * so two full descriptors with the same name and versions are equal even when their authors,
 * homepage, summary, description or platforms differ.
 */
package com.jetbrains.cidr.cocoapods;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A pod with the details of its spec: authors, homepage, summary, description and platforms.
 */
public class PodFullDescriptor extends PodDescriptor {
  @NotNull private final List<String> myAuthors;
  /**
   * The homepage and the description may be null, but the summary, the authors and the platforms
   * may not.
   */
  @Nullable private final String myHomepage;
  @NotNull private final String mySummary;
  @Nullable private final String myDescription;
  @NotNull private final List<String> myPlatforms;

  public PodFullDescriptor(@NotNull String name,
                           @NotNull List<String> authors,
                           @Nullable String homepage,
                           @NotNull String summary,
                           @Nullable String description,
                           @NotNull List<String> platforms,
                           @NotNull List<String> versions) {
    // The versions come last in this constructor's arguments but are handed to the base class,
    // which wraps them as an unmodifiable view.
    super(name, versions);
    // Authors and platforms are wrapped as views rather than copied, just like the versions.
    myAuthors = Collections.unmodifiableList(authors);
    myHomepage = homepage;
    mySummary = summary;
    myDescription = description;
    myPlatforms = Collections.unmodifiableList(platforms);
  }

  @NotNull
  public List<String> getAuthors() {
    return myAuthors;
  }

  @Nullable
  public String getHomepage() {
    return myHomepage;
  }

  @NotNull
  public String getSummary() {
    return mySummary;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @NotNull
  public List<String> getPlatforms() {
    return myPlatforms;
  }
}
