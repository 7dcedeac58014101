/*
 * Describes one request for scheduling: its type, a future of the request object, the files tied
 * to it, the URL and property pairs it reads and writes, and the rearrangeable and immediate
 * flags. The Builder accumulates these values. Its add methods append and its set methods replace,
 * and create turns the current values into an instance. The request is either wrapped in an
 * already completed future or supplied as a future that completes later. A null list means nothing
 * was declared. toString groups the declared properties by URL.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangRequestPromiseImpl implements ClangRequestPromise {
  private final @NotNull ClangRequestType myRequestType;
  /**
   * The request may not exist yet; Reparse promises receive a future that completes only after
   * deferred creation.
   */
  private final @NotNull CompletableFuture<? extends ClangRequest> myFutureRequest;
  /**
   * Null when no files were added or set.
   */
  private final @Nullable List<ClangFile> myAssociatedFiles;
  private final @Nullable List<Pair<String, ClangProperty>> myReadAccessedProperties;
  private final @Nullable List<Pair<String, ClangProperty>> myWriteAccessedProperties;
  private final boolean myIsRearrangeable;
  private final boolean myIsImmediate;

  public ClangRequestPromiseImpl(
    @NotNull ClangRequestType requestType,
    @NotNull CompletableFuture<? extends ClangRequest> futureRequest,
    @Nullable List<ClangFile> associatedFiles,
    @Nullable List<Pair<String, ClangProperty>> readAccessedProperties,
    @Nullable List<Pair<String, ClangProperty>> writeAccessedProperties,
    boolean isRearrangeable,
    boolean isImmediate
  ) {
    myRequestType = requestType;
    myFutureRequest = futureRequest;
    myAssociatedFiles = associatedFiles;
    myReadAccessedProperties = readAccessedProperties;
    myWriteAccessedProperties = writeAccessedProperties;
    myIsRearrangeable = isRearrangeable;
    myIsImmediate = isImmediate;
  }

  @NotNull
  @Override
  public ClangRequestType getRequestType() {
    return myRequestType;
  }

  @Override
  @NotNull
  public CompletableFuture<? extends ClangRequest> getRequest() {
    return myFutureRequest;
  }

  @Override
  @Nullable
  public List<ClangFile> getAssociatedFiles() {
    return myAssociatedFiles;
  }

  @Override
  public @Nullable List<Pair<String, ClangProperty>> getWrittenProperties() {
    return myWriteAccessedProperties;
  }

  @Override
  public @Nullable List<Pair<String, ClangProperty>> getReadProperties() {
    return myReadAccessedProperties;
  }

  @Override
  public boolean isRearrangeable() {
    return myIsRearrangeable;
  }

  @Override
  public boolean isImmediate() {
    return myIsImmediate;
  }

  @Override
  public String toString() {
    // Each section appears only when its list is non-null. For example, a Reparse promise with one
    // read and one write on URL u prints the type name, then a Reads line and a Writes line, each
    // holding u followed by its property list and a space.
    return myRequestType.name()
           + (myReadAccessedProperties != null ? ("\nReads: " + toStringProperties(myReadAccessedProperties)) : "")
           + (myWriteAccessedProperties != null ? ("\nWrites: " + toStringProperties(myWriteAccessedProperties)) : "");
  }

  @NotNull
  private static String toStringProperties(@NotNull List<Pair<String, ClangProperty>> properties) {
    StringBuilder sb = new StringBuilder();
    // Grouping by URL and then sorting the URLs makes the output independent of HashMap order;
    // properties within one URL keep their declaration order.
    Map<String, List<ClangProperty>> propertiesByFile = new HashMap<>();
    properties.forEach(urlAndProperty -> propertiesByFile.computeIfAbsent(urlAndProperty.first, k -> new ArrayList<>()).add(urlAndProperty.second));
    propertiesByFile.keySet().stream().sorted().forEach(url -> sb.append(url).append(propertiesByFile.get(url)).append(" "));
    return sb.toString();
  }

  /**
   * Pairs every given property with the file's URL, keeping argument order; with no properties the
   * list is empty.
   */
  @NotNull
  static List<Pair<String, ClangProperty>> forFile(@NotNull ClangFile file, @NotNull ClangProperty... properties) {
    return Arrays.stream(properties).map(property -> Pair.create(file.getUrl(), property)).collect(Collectors.toList());
  }

  public static final class Builder {
    private final @NotNull ClangRequestType myRequestType;
    private final @NotNull CompletableFuture<? extends ClangRequest> myFutureRequest;
    private @Nullable List<ClangFile> myAssociatedFiles;
    private @Nullable List<Pair<String, ClangProperty>> myReadAccessedProperties;
    private @Nullable List<Pair<String, ClangProperty>> myWriteAccessedProperties;
    /**
     * Both flags default to true, so a promise is rearrangeable and immediate unless a setter says
     * otherwise.
     */
    private boolean myIsRearrangeable = true;
    private boolean myIsImmediate = true;

    /**
     * Used when the request is produced later, as in the deferred Reparse case; the type must be
     * given explicitly because no request object exists yet.
     */
    public Builder(@NotNull ClangRequestType requestType, @NotNull CompletableFuture<? extends ClangRequest> futureRequest) {
      myRequestType = requestType;
      myFutureRequest = futureRequest;
    }

    /**
     * Takes the type from the request itself and wraps the request in an already completed future.
     */
    public Builder(@NotNull ClangRequest request) {
      myRequestType = request.getType();
      myFutureRequest = CompletableFuture.completedFuture(request);
    }

    @NotNull
    public Builder addAssociatedFiles(@NotNull ClangFile... files) {
      // At least one file is required. Even an empty array would turn the field from null into an
      // empty list.
      assert files.length > 0;
      if (myAssociatedFiles == null) {
        myAssociatedFiles = new ArrayList<>();
      }
      myAssociatedFiles.addAll(Arrays.asList(files));

      return this;
    }

    @NotNull
    public Builder setAssociatedFiles(@Nullable List<ClangFile> associatedFiles) {
      myAssociatedFiles = associatedFiles;
      return this;
    }

    @NotNull
    public Builder addReadAccessedProperties(@NotNull String url, @NotNull ClangProperty... properties) {
      if (myReadAccessedProperties == null) {
        myReadAccessedProperties = new ArrayList<>();
      }

      for (ClangProperty property : properties) {
        myReadAccessedProperties.add(Pair.create(url, property));
      }

      return this;
    }

    @NotNull
    public Builder setReadAccessedProperties(@Nullable List<Pair<String, ClangProperty>> readAccessedProperties) {
      myReadAccessedProperties = readAccessedProperties;
      return this;
    }

    @NotNull
    public Builder addWriteAccessedProperties(@NotNull String url, @NotNull ClangProperty... properties) {
      if (myWriteAccessedProperties == null) {
        myWriteAccessedProperties = new ArrayList<>();
      }

      for (ClangProperty property : properties) {
        myWriteAccessedProperties.add(Pair.create(url, property));
      }

      return this;
    }

    @NotNull
    public Builder setWriteAccessedProperties(@Nullable List<Pair<String, ClangProperty>> writeAccessedProperties) {
      // Null clears all declared writes.
      myWriteAccessedProperties = writeAccessedProperties;
      return this;
    }

    @NotNull
    public Builder setRearrangeable(boolean rearrangeable) {
      myIsRearrangeable = rearrangeable;
      return this;
    }

    @NotNull
    public Builder setImmediate(boolean isImmediate) {
      myIsImmediate = isImmediate;
      return this;
    }

    @NotNull
    public ClangRequestPromise create() {
      // The instance receives the builder's current list objects and flag values.
      return new ClangRequestPromiseImpl(
        myRequestType, myFutureRequest,
        myAssociatedFiles, myReadAccessedProperties, myWriteAccessedProperties,
        myIsRearrangeable, myIsImmediate
      );
    }
  }
}
