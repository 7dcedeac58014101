/*
 * Supplies a test run-configuration editor whose suite field completes test suite names given as
 * plain strings. createSuiteField builds an auto-completion text field around a completion
 * provider that uses the adapter supplied by subclasses through createSuiteAdapter. When
 * completion asks for items, the provider builds a prefix matcher from the adapter and keeps only
 * the project values that match it. Those values come from either a fast cached pass or a slow
 * real-value pass through OCTestExecution. Matching is a literal start-of-string test, and the
 * prefix is the text left of the caret.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.lang.ui.OCFieldAdapter;
import com.jetbrains.cidr.lang.ui.OCTextFieldCompletionProvider;
import com.jetbrains.cidr.lang.ui.OCTextFieldWithSymbolAutoCompletion;

import java.util.Collection;
import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrTestWithScopeElementsRunConfigurationEditorBase
    <BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>,
    CONFIGURATION extends CidrRunConfiguration<BC, TARGET>, BCH extends CidrBuildConfigurationHelper<BC, TARGET>>
    extends CidrTestRunConfigurationEditorWithLWValidation<String, BC, TARGET, CONFIGURATION, BCH>
{
    public CidrTestWithScopeElementsRunConfigurationEditorBase(@NotNull Project project, @NotNull BCH configHelper) {
        super(project, configHelper);
    }

    @Override
    protected OCTextFieldWithSymbolAutoCompletion<String> createSuiteField() {
        return new OCTextFieldWithSymbolAutoCompletion<>(myProject, new MyOCTextFieldCompletionProvider(createSuiteAdapter()), new EmptyProgressIndicator());
    }

    private class MyOCTextFieldCompletionProvider extends OCTextFieldCompletionProvider<String> {
        public MyOCTextFieldCompletionProvider(OCFieldAdapter<String> adapter) {
          super(adapter);
        }

        @Override
        @NotNull
        public Collection<String> getItems(@NotNull String prefix, boolean cached, CompletionParameters parameters) {
          // The filtering is wrapped in a supplier so the same work can run under whichever
          // execution mode cached selects. The matcher is built from the typed prefix, so prefix
          // "Foo" keeps "FooTest" and drops "BarFoo".
          final Supplier<Collection<String>> worker = () -> {
            final PrefixMatcher prefixMatcher = createPrefixMatcher(prefix);
            return collectValuesFromProject(myProject, item -> prefixMatcher.prefixMatches(myAdapter.getName(item)));
          };

          // When cached is true, the worker runs on cached values for speed; otherwise it runs
          // against freshly computed real values.
          return cached ? OCTestExecution.executeWithCachedValuesFast(worker) : OCTestExecution.executeWithRealValuesSlow(worker);
        }

        @Nullable
        public String getPrefix(@NotNull String currentText, int offset) {
            return myAdapter.getPrefix(currentText, offset);
        }

        @NotNull
        @Override
        public CompletionResultSet applyPrefixMatcher(@NotNull CompletionResultSet result, @NotNull String prefix) {
          final CompletionResultSet resultSet = super.applyPrefixMatcher(result, prefix);
          // stopHere keeps later completion contributors from adding entries, so the list shows
          // only suite names from this provider.
          resultSet.stopHere();
          return resultSet;
        }
      }

    @Override
    @NotNull
    protected abstract MyOCFieldAdapter createSuiteAdapter();

    protected static class SuitePrefixMatcher extends PrefixMatcher {
        public SuitePrefixMatcher(String prefix) {
            super(prefix);
        }

        @Override
        public boolean prefixMatches(@NotNull String name) {
            // A prefix matches only at the start of the name, so prefix "Foo" matches "FooTest"
            // but not "MyFoo".
            return StringUtil.startsWith(name, getPrefix());
        }

        @NotNull
        public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
            // Narrowing the prefix during completion keeps the same start-of-string rule.
            return new SuitePrefixMatcher(prefix);
        }
    }

    /**
     * Each element is itself the suite name, so the name and the readable name are the string
     * unchanged.
     */
    protected abstract static class MyOCFieldAdapter implements OCFieldAdapter<String> {
        @Override
        @NotNull
        public String getName(String element) {
            return element;
        }

        @Contract(pure = true, value = "_ -> null")
        @Override
        public Icon getIcon(String element) {
            return null;
        }

        @Contract(pure = true, value = "_ -> null")
        @Override
        public String getTypeText(String element) {
            return null;
        }

        @NotNull
        @Override
        public String getReadableName(String element) {
            return getName(element);
        }

        @Contract(pure = true)
        @NotNull
        @Override
        public PrefixMatcher createPrefixMatcher(@NotNull String prefix) {
            return new SuitePrefixMatcher(prefix);
        }

        @Override
        @NotNull
        public String getPrefix(@NotNull String origText, int caretOffset) {
            // The prefix is everything before the caret, so text "MySuite" with the caret at 2
            // gives "My". caretOffset must lie between 0 and the text length, or substring throws.
            return origText.substring(0, caretOffset);
        }
    }
}
