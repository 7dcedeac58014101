/*
 * Rebuilds C++20 module entries from the workspace's resolve configurations. The scan returns
 * early unless modules are enabled and a language service is available. It then walks the sources
 * of every configuration, handling each path once. For each module file it reads the module name
 * from the document's export declaration inside a read action and asks the service's IDE facade
 * for a compilation command. Each command found is recorded as a module, and the module map is
 * regenerated once at the end if anything was added.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Updates info about C++20 modules in the workspace model
// Only handles C++20 modules, not .clang-tidy files
public class UpdateFromWorkspaceEvent extends ClangScanEvent {
  public UpdateFromWorkspaceEvent(@NotNull Project project) {
    super(project);
  }

  @Override
  public void doScan() {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return;

    final ClangLanguageServiceProvider clangProvider = ClangLanguageServiceProvider.getProvider(myProject);
    if (clangProvider == null) {
      ClangUtils.LOG.error("ClangLanguageServiceProvider not found");
      return;
    }
    // A null service is logged as an error and ends the scan with the module state untouched.
    final ClangLanguageService clangLanguageService = clangProvider.getOrStart();
    if (clangLanguageService == null) {
      ClangUtils.LOG.error("ClangLanguageService not found");
      return;
    }

    // Deduplicated by path: a later source with an already seen path, in any configuration, is
    // skipped.
    final HashSet<String> allSources = new HashSet<>();
    final ClangUrlConverter converter = clangLanguageService.getUrlConverter();
    final Cpp20ModulesContext cpp20ModulesContext =
      new Cpp20ModulesContext(clangLanguageService.getContext().getCpp20ModuleMapPath(),
                              clangLanguageService.getContext().getCpp20ModulesPath(),
                              clangLanguageService.getContext().getModuleMapPath());

    boolean anythingWasAdded = false;

    for (OCResolveConfiguration config : OCWorkspace.getInstance(myProject).getConfigurations()) {
      for (VirtualFile srcFile : config.getSources()) {
        String name = srcFile.getName();
        // The path is recorded before the module-file check, so non-module sources are also
        // counted as seen.
        if (!allSources.add(srcFile.getPath())) continue;

        if (!CppModulesStateUtil.isCpp20ModuleFile(name)) continue;
        // A single-element array lets the read-action lambda hand the module name back out,
        // because locals captured by a lambda must be effectively final.
        final String[] modName = {""};

        @Nullable ClangdCompilationCommand command = ReadAction.compute(() -> {
          Document document = FileDocumentManager.getInstance().getDocument(srcFile);
          if (document == null) return null;

          // Only the first match in the document text is used; a missing document or no match
          // yields null, and the file is skipped.
          Matcher m = CppModulesStateUtil.exportModulePattern.matcher(document.getText());
          if (!m.find()) return null;

          String line = m.group(0);
          // A match such as "export module foo.bar;" loses its trailing semicolon and splits on
          // spaces into [export, module, foo.bar], so the last part, foo.bar, becomes the name.
          @NotNull List<String> parts = StringUtil.split(StringUtil.trimEnd(line, ";"), " ");
          modName[0] = parts.get(parts.size() - 1);

          return clangLanguageService.getClangIdeFacade().getCompilationCommand(converter, myProject, srcFile, "", cpp20ModulesContext);
        });
        // The flag is set for every module added here, with no check for a path already held in
        // the state.
        if (command != null) {
          anythingWasAdded = true;
          final Cpp20Module cpp20Module =
            new Cpp20Module(modName[0], command.ccParams, command.ppDefines, srcFile.getPath(), false);
          myModulesState.addCppModule(cpp20Module);
        }
      }
    }
    // The map is rewritten once after all configurations, not after each module.
    if (anythingWasAdded) CppModulesStateUtil.updateModuleMap(myModulesState, myProject);
  }
}
