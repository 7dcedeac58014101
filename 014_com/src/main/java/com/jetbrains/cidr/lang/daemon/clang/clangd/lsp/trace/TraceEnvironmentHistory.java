/*
 * Keeps an ordered log of notifications, each paired with a snapshot of per-file state read from a
 * ClangIdeFacade, and can print that log or rebuild it from JSON. Each onNotification call appends
 * one notification and one snapshot, so the two lists line up by index, and print depends on that.
 * When nothing changed between calls, makeNext reuses the previous snapshot object. Loading goes
 * through Gson with a custom deserializer that picks the concrete notification class from the
 * "myKind" field. Snapshots implement ClangIdeFacade themselves, so a recorded history can answer
 * facade queries about text, open requests, modification flag, compilation command and clang-tidy
 * config.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TraceEnvironmentHistory {
  public static @NotNull final String TITLE = "=== ENVIRONMENT HISTORY ===";
  /**
   * Notifications in arrival order; entry i belongs with entry i of myFacadeSnapshots.
   */
  private final @NotNull List<TraceNotification> myNotifications = new ArrayList<>();
  /**
   * Declared with the concrete snapshot type, which is the type Gson rebuilds when loading;
   * callers see it only as List<? extends ClangIdeFacade>.
   */
  private final @NotNull List<TraceClangIdeFacadeSnapshot> myFacadeSnapshots = new ArrayList<>();

  /**
   * The registered deserializer is needed because myNotifications is typed by the base
   * TraceNotification, which Gson cannot instantiate by kind on its own; failures opening the file
   * propagate as IOException, and the reader is closed by try-with-resources.
   */
  public static @NotNull TraceEnvironmentHistory loadFromFile(@NotNull File file) throws IOException {
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(TraceNotification.class, new TraceNotificationDeserializer())
      .create();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      return gson.fromJson(reader, TraceEnvironmentHistory.class);
    }
  }

  /**
   * Same decoding as loadFromFile, but reads from an in-memory string, so no IOException is
   * declared.
   */
  public static @NotNull TraceEnvironmentHistory loadFromContent(@NotNull String content) {
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(TraceNotification.class, new TraceNotificationDeserializer())
      .create();
    try (StringReader reader = new StringReader(content)) {
      return gson.fromJson(reader, TraceEnvironmentHistory.class);
    }
  }

  /**
   * Returns the field itself, so changes made by callers change this history.
   */
  public @NotNull List<TraceNotification> getNotifications() {
    return myNotifications;
  }

  public @NotNull List<? extends ClangIdeFacade> getFacadeSnapshots() {
    return myFacadeSnapshots;
  }

  /**
   * The snapshot is taken at call time from interestingFiles only; the first call always creates a
   * new one, and later calls go through makeNext so an unchanged state shares the previous object.
   */
  public void onNotification(@NotNull TraceNotification notification, @NotNull ClangIdeFacade facade,
                             @NotNull Project project, @NotNull List<VirtualFile> interestingFiles) {
    myNotifications.add(notification);
    if (myFacadeSnapshots.isEmpty()) {
      myFacadeSnapshots.add(TraceClangIdeFacadeSnapshot.create(facade, project, interestingFiles));
    }
    else {
      TraceClangIdeFacadeSnapshot last = myFacadeSnapshots.get(myFacadeSnapshots.size() - 1);
      myFacadeSnapshots.add(TraceClangIdeFacadeSnapshot.makeNext(facade, project, interestingFiles, last));
    }
  }

  /**
   * Each notification line is followed by its snapshot six columns deeper; the loop indexes
   * myFacadeSnapshots by the notification index, so that list must be at least as long as
   * myNotifications or get throws.
   */
  public void print(@NotNull PrintWriter writer, int idt) {
    TraceUtils.indent(writer, idt).println("ENVIRONMENT HISTORY, tracked " + myNotifications.size() + " notifications");
    if (!myNotifications.isEmpty()) {
      TraceUtils.indent(writer, idt).println("  NOTIFICATIONS");
      for (int i = 0; i < myNotifications.size(); ++i) {
        TraceNotification notification = myNotifications.get(i);
        TraceUtils.indent(writer, idt).println("    " + notification);
        TraceClangIdeFacadeSnapshot facadeSnapshot = myFacadeSnapshots.get(i);
        facadeSnapshot.print(writer, idt + 6);
      }
    }
  }

  @Override
  public String toString() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    print(pw, 0);
    pw.flush();
    return sw.toString();
  }

  /**
   * Per-notification view of file states keyed by URL; the sorted map gives a stable print order,
   * and map equality drives snapshot reuse.
   */
  private static class TraceClangIdeFacadeSnapshot implements ClangIdeFacade {
    private final @NotNull SortedMap<String, TraceVirtualFileSnapshot> myFilesMap;

    /**
     * Builds a fresh snapshot and returns prev when the two are equal; for example, two
     * notifications with no file change in between make the history hold the same instance twice.
     */
    public static @NotNull TraceClangIdeFacadeSnapshot makeNext(@NotNull ClangIdeFacade facade,
                                                                @NotNull Project project,
                                                                @NotNull List<VirtualFile> interestingFiles,
                                                                @NotNull TraceClangIdeFacadeSnapshot prev) {
      TraceClangIdeFacadeSnapshot next = create(facade, project, interestingFiles);
      if (prev.equals(next)) {
        return prev;
      }

      return next;
    }

    /**
     * Entries are keyed by getUrl, so a file listed twice collapses to one entry, the later one
     * winning; the file passed on is never null here.
     */
    public static TraceClangIdeFacadeSnapshot create(@NotNull ClangIdeFacade facade,
                                                     @NotNull Project project,
                                                     @NotNull List<VirtualFile> interestingFiles) {
      SortedMap<String, TraceVirtualFileSnapshot> nextFilesMap = new TreeMap<>();
      for (VirtualFile file : interestingFiles) {
        nextFilesMap.put(file.getUrl(), TraceVirtualFileSnapshot.create(facade, project, file.getUrl(), file));
      }
      return new TraceClangIdeFacadeSnapshot(nextFilesMap);
    }

    private TraceClangIdeFacadeSnapshot(@NotNull SortedMap<String, TraceVirtualFileSnapshot> filesMap) {
      myFilesMap = filesMap;
    }

    /**
     * No-argument form, which Gson can use when rebuilding a snapshot from JSON; starts with an
     * empty map.
     */
    private TraceClangIdeFacadeSnapshot() {
      myFilesMap = new TreeMap<>();
    }

    /**
     * No VirtualFile objects are recorded, so a URL lookup always yields null.
     */
    @Override
    public @Nullable VirtualFile getVirtualFile(@NotNull String url) {
      return null;
    }

    /**
     * Each call wraps the recorded text in a new DocumentImpl; null when the file was not recorded
     * or its text was null.
     */
    @Override
    public @Nullable Document getDocument(@NotNull VirtualFile file) {
      String text = getText(file);
      if (text != null) {
        return new DocumentImpl(text);
      }
      return null;
    }

    /**
     * Unlike getText, the lookup result is dereferenced directly, so the file must be in the
     * snapshot; stored id strings are turned back into SimpleOpenRequestId objects.
     */
    @Override
    public @NotNull List<OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
      List<String> requests = myFilesMap.get(file.getUrl()).openRequests;
      return requests.stream().map(id -> new SimpleOpenRequestId(id)).collect(Collectors.toList());
    }

    @Override
    public boolean isModified(@NotNull VirtualFile file) {
      // Requires the file to be recorded, as getOpenRequests does.
      return myFilesMap.get(file.getUrl()).modified;
    }

    @Override
    public @Nullable String getText(@NotNull VirtualFile file) {
      TraceVirtualFileSnapshot fileSnapshot = myFilesMap.get(file.getUrl());
      return fileSnapshot != null ? fileSnapshot.text : null;
    }

    @Override
    public @Nullable ClangdCompilationCommand getCompilationCommand(@NotNull Project project, @NotNull VirtualFile file) {
      // Requires the file to be recorded, as getOpenRequests does.
      return myFilesMap.get(file.getUrl()).compilationCommand;
    }

    @Override
    public @Nullable String getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file,
                                               boolean takeOurClangTidyConfig) {
      // With takeOurClangTidyConfig true it returns "-*" without any lookup; otherwise it returns
      // the recorded checks and needs the file to be present.
      return takeOurClangTidyConfig ? "-*" : myFilesMap.get(file.getUrl()).clangTidyChecks;
    }

    @Override
    public @Nullable Long getPsiModificationCounter(@NotNull Project project) {
      // No PSI modification counter is recorded, so this always answers null.
      return null;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      TraceClangIdeFacadeSnapshot snapshot = (TraceClangIdeFacadeSnapshot)o;
      // Equality is by map contents alone, which is what makeNext compares.
      return Objects.equals(myFilesMap, snapshot.myFilesMap);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myFilesMap);
    }

    public void print(@NotNull PrintWriter writer, int idt) {
      TraceUtils.indent(writer, idt).println("FACADE SNAPSHOT, contains " + myFilesMap.size() + " file states");
      // The loop adds another 2 on top of this, so file snapshots print 4 columns deeper than the
      // header; at idt 6 they start at column 10.
      idt += 2;
      for (Map.Entry<String, TraceVirtualFileSnapshot> entry : myFilesMap.entrySet()) {
        TraceVirtualFileSnapshot fileSnapshot = entry.getValue();
        fileSnapshot.print(writer, idt + 2);
      }
    }
  }

  /**
   * Values of one file captured at one moment; equals covers all six fields, so any change in any
   * of them makes makeNext keep a new facade snapshot.
   */
  private static class TraceVirtualFileSnapshot {
    public final @NotNull String url;
    public final @NotNull List<String> openRequests;
    public final @Nullable String text;
    public final boolean modified;
    public final @Nullable ClangIdeFacade.ClangdCompilationCommand compilationCommand;
    public final @Nullable String clangTidyChecks;

    /**
     * The url argument is used only when vf is null, giving a placeholder with no open requests,
     * null text, config and command, and modified false; otherwise the URL comes from vf.
     */
    public static @NotNull TraceVirtualFileSnapshot create(@NotNull ClangIdeFacade facade, @NotNull Project project,
                                                           @NotNull String url, @Nullable VirtualFile vf) {
      if (vf != null) {
        // Open request ids are reduced to their string ids, which getOpenRequests later rebuilds.
        List<String> openRequests = facade.getOpenRequests(project, vf).stream().map(id -> id.getId()).collect(Collectors.toList());
        return new TraceVirtualFileSnapshot(
          vf.getUrl(), openRequests,
          facade.getText(vf),
          facade.isModified(vf),
          facade.getCompilationCommand(project, vf),
          facade.getClangTidyConfig(project, vf, false)
        );
      }
      else {
        return new TraceVirtualFileSnapshot(url, Collections.emptyList(), null, false, null, null);
      }
    }

    private TraceVirtualFileSnapshot(@NotNull String url, @NotNull List<String> openRequests, @Nullable String text, boolean modified, @Nullable ClangIdeFacade.ClangdCompilationCommand compilationCommand, @Nullable String clangTidyChecks) {
      this.url = url;
      this.openRequests = openRequests;
      this.text = text;
      this.modified = modified;
      this.compilationCommand = compilationCommand;
      this.clangTidyChecks = clangTidyChecks;
    }

    /**
     * No-argument form for reflection-based construction when loading from JSON.
     */
    private TraceVirtualFileSnapshot() {
      url = "";
      openRequests = Collections.singletonList("");
      text = null;
      modified = false;
      compilationCommand = null;
      clangTidyChecks = null;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      TraceVirtualFileSnapshot snapshot = (TraceVirtualFileSnapshot)o;
      return modified == snapshot.modified && Objects.equals(url, snapshot.url) && Objects
        .equals(openRequests, snapshot.openRequests) && Objects.equals(text, snapshot.text) && Objects
               .equals(compilationCommand, snapshot.compilationCommand) &&
             Objects.equals(clangTidyChecks, snapshot.clangTidyChecks);
    }

    @Override
    public int hashCode() {
      return Objects.hash(url, openRequests, text, modified, compilationCommand, clangTidyChecks);
    }

    public void print(@NotNull PrintWriter writer, int idt) {
      // Each field goes on its own line two columns deeper, with the text passed through
      // TraceUtils.escapeLineBreaks.
      TraceUtils.indent(writer, idt).println("FILE SNAPSHOT (" + url + ")");
      idt += 2;
      TraceUtils.indent(writer, idt).println("Editors = " + openRequests);
      TraceUtils.indent(writer, idt).println("Text = " + TraceUtils.escapeLineBreaks(text));
      TraceUtils.indent(writer, idt).println("Modified = " + modified);
      TraceUtils.indent(writer, idt).println("Compilation command = " + compilationCommand);
      TraceUtils.indent(writer, idt).println("Clang tidy checks = " + clangTidyChecks);
    }
  }

  /**
   * Picks the concrete notification class by the "myKind" string before delegating; a missing
   * field makes getAsString fail on null, and an unknown name makes valueOf throw
   * IllegalArgumentException.
   */
  private static class TraceNotificationDeserializer implements JsonDeserializer<TraceNotification> {
    @Override
    public TraceNotification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
      JsonObject jObject = json.getAsJsonObject();
      TraceNotification.Kind kind = TraceNotification.Kind.valueOf(jObject.get("myKind").getAsString());
      switch (kind) {
        case Open:
          // Delegating with a concrete subclass does not come back into this deserializer, which
          // is registered only for the base TraceNotification.
          return context.deserialize(json, TraceOpenNotification.class);
        case Close:
          return context.deserialize(json, TraceCloseNotification.class);
        case Reparse:
          return context.deserialize(json, TraceReparseNotification.class);
        case CancelParse:
          return context.deserialize(json, TraceCancelParseNotification.class);
        case Change:
          return context.deserialize(json, TraceChangeNotification.class);
        case Save:
          return context.deserialize(json, TraceSaveNotification.class);
        case Delete:
          return (context.deserialize(json, TraceDeleteNotification.class));
        case Move:
          return (context.deserialize(json, TraceMoveNotification.class));
      }
      // Reached only for a kind with no case above, and then the notification decodes as null.
      return null;
    }
  }
}
