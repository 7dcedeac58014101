/*
 * Lists the options that the configured clang-tidy binary accepts for its checks, by running it
 * with `-checks=* --dump-config` and parsing the `CheckOptions` section of the YAML it prints. The
 * async method starts a background task that runs the process and completes a future with the
 * parsed list. The blocking method waits on that future. Failures on the way are logged and end in
 * an empty list, either directly or through the future's exceptional completion. Two YAML shapes
 * are accepted: a plain mapping, or a sequence of `key`/`value` mappings.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public class ClangTidyCheckOptionsProvider {

  @Nullable Project myProject;

  private static final @NotNull Logger LOG = Logger.getInstance(ClangTidyCheckOptionsProvider.class);

  public ClangTidyCheckOptionsProvider(@Nullable Project project) {
    // When no project is passed, the project is taken from the current data context, so it can
    // still be null.
    myProject = project != null ? project : CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext());
  }

  public @NotNull List<ClangTidyCheckOption> getAvailableOptions(@NotNull ProgressIndicator indicator) {
    try {
      CompletableFuture<List<ClangTidyCheckOption>> future = getAvailableOptionsAsync(indicator);
      // Blocks until the background task completes the future; an exceptional completion,
      // cancellation or interruption lands in the catch and becomes an empty list.
      return future.get();
    }
    catch (Exception e) {
      LOG.warn("Failed to get Clang-Tidy checks options", e);
      return ContainerUtil.emptyList();
    }
  }
  public @NotNull CompletableFuture<List<ClangTidyCheckOption>> getAvailableOptionsAsync(@NotNull ProgressIndicator indicator) {
    File clangTidyPath = CommonClangTidyUtil.getClangTidyPath();
    CompletableFuture<List<ClangTidyCheckOption>> future = new CompletableFuture<>();

    // A missing binary completes the future immediately with an empty list and starts no task.
    if (!clangTidyPath.exists()) {
      future.complete(ContainerUtil.emptyList());
      return future;
    }
    Task.Backgroundable task = new Task.Backgroundable(
      myProject,
      ClangdBundle.message("clang.tidy.read.available.check.options.task.title")) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          String output = ClangTidyCheckOptionsProvider.getProcessOutput(clangTidyPath, indicator);
          // A null from `getProcessOutput` (non-zero exit or stderr output) reaches the parser,
          // which treats it as empty and returns an empty list, so the future completes normally.
          future.complete(loadOptionsFromYaml(output));
        }
        catch (Exception e) {
          LOG.warn("Failed to get Clang-Tidy options", e);
          future.completeExceptionally(e);
        }
      }
    };
    // The task runs under the caller's indicator, so cancelling that indicator also affects the
    // clang-tidy process run.
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator);
    return future;
  }

  private static @NotNull List<ClangTidyCheckOption> loadOptionsFromYaml(@Nullable String outputText) {

    if (StringUtil.isEmpty(outputText)) {
      return ContainerUtil.emptyList();
    }
    try {
      Yaml yaml = new Yaml();
      Map<String, Object> yamlData = yaml.load(outputText);
      if (!yamlData.containsKey("CheckOptions")) {
        LOG.warn("The output doesn't contain CheckOptions property");
        return ContainerUtil.emptyList();
      }

      List<ClangTidyCheckOption> options = new ArrayList<>();
      Object checkOptionsRaw = yamlData.get("CheckOptions");

      // Mapping form, e.g. `CheckOptions: {readability-x.Opt: '1'}`, gives one option
      // ("readability-x.Opt", "1"). Values must parse as strings: an unquoted `1` becomes an
      // Integer and is skipped with a warning.
      if (checkOptionsRaw instanceof Map<?, ?>) {
        Map<?, ?> checkOptions = (Map<?, ?>)checkOptionsRaw;
        for (var entry : checkOptions.entrySet()) {
          ClangTidyCheckOption option = createOptionFromKeyValuePair(entry.getKey(), entry.getValue());
          if (option != null) {
            options.add(option);
          }
        }
      }
      else if (checkOptionsRaw instanceof ArrayList<?>) {
        ArrayList<?> checkOptionsList = (ArrayList<?>)checkOptionsRaw;
        for (var optionEntry : checkOptionsList) {
          if (optionEntry instanceof Map<?, ?>) {
            Map<?, ?> optionEntryMap = (Map<?, ?>)optionEntry;
            ClangTidyCheckOption option = createOptionFromKeyValuePair(optionEntryMap.get("key"), optionEntryMap.get("value"));
            if (option != null) {
              options.add(option);
            }
          }
        }
      }
      else {
        // The options list stays empty, so an unrecognised shape yields no options rather than an
        // error.
        LOG.warn("Unknown type for CheckOptions property");
      }

      return options;
    }
    catch (Exception e) {

      LOG.warn("Can't deserialize Clang-Tidy checks options output", e);
      return ContainerUtil.emptyList();
    }
  }

  private static @Nullable ClangTidyCheckOption createOptionFromKeyValuePair(@Nullable Object key, @Nullable Object value) {
    // Both parts must be strings; otherwise null is returned and the callers drop the entry after
    // the type warning.
    if (key instanceof String && value instanceof String) {
      return new ClangTidyCheckOption((String)key, (String)value);
    }
    else {
      String keyClass = key != null ? key.getClass().getSimpleName() : "<null>";
      String valueClass = value != null ? value.getClass().getSimpleName() : "<null>";
      LOG.warn("Unknown type for check option property. Actual key type: " + keyClass + ", value type: " + valueClass);
      return null;
    }
  }

  private static @Nullable String getProcessOutput(@NotNull File clangTidyPath, @NotNull ProgressIndicator indicator)
    throws ExecutionException {

    CapturingProcessHandler processHandler = new CapturingProcessHandler(
      new GeneralCommandLine(clangTidyPath.getPath(), "-checks=*", "--dump-config"));

    ProcessOutput output = processHandler.runProcessWithProgressIndicator(indicator);
    boolean notEmptyStderr = StringUtil.isNotEmpty(output.getStderr());
    // Output is accepted only when the exit code is 0 and stderr is empty; any stderr text, even
    // with a zero exit, discards stdout.
    if (output.getExitCode() == 0 && !notEmptyStderr) {
      return output.getStdout();
    }

    LOG.warn("Failed to get Clang-Tidy checks options: process exited with " + output.getExitCode() + " code" +
             (notEmptyStderr ? " with not empty stderr" : ""));
    return null;
  }
}
