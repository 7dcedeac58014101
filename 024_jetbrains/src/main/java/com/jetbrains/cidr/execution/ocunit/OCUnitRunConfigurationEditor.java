/*
 * Builds the settings panel for an OCUnit test run configuration. The panel has a class field
 * whose completion offers only test classes, and a method combo filled from that class's test
 * methods. Each edit of the class field enables or disables the method row at once. It then queues
 * a merged update that marks the field red when no test class matches and rebuilds the combo.
 * resetEditorFrom copies a configuration into the field and combo, and applyEditorTo writes the
 * trimmed class and the selected method back, storing empty values as null.
 */
package com.jetbrains.cidr.execution.ocunit;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.jetbrains.cidr.OCBundle;
import com.jetbrains.cidr.execution.AppRunConfigurationSettingsEditor;
import com.jetbrains.cidr.execution.BuildConfigurationHelper;
import com.jetbrains.objc.OCFileType;
import com.jetbrains.objc.psi.OCCodeFragment;
import com.jetbrains.objc.psi.OCElementFactory;
import com.jetbrains.objc.psi.OCFile;
import com.jetbrains.objc.psi.impl.OCFileImpl;
import com.jetbrains.objc.symbols.OCClassSymbol;
import com.jetbrains.objc.symbols.OCMethodSymbol;
import com.jetbrains.objc.symbols.OCSymbol;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCUnitRunConfigurationEditor extends AppRunConfigurationSettingsEditor<OCUnitRunConfiguration> {
  private EditorTextField myClassField;
  private JLabel myMethodComboLabel;
  private JComboBox myMethodCombo;

  /**
   * Test method names of the class that currently resolves. It starts empty and is replaced on
   * each combo rebuild, and the renderer checks it to flag names the class does not have.
   */
  private Set<String> myClassMethods = Collections.emptySet();

  public OCUnitRunConfigurationEditor(@NotNull Project project, @NotNull BuildConfigurationHelper confHelper) {
    super(project, confHelper);
  }

  @Override
  protected void createEditorInner(final JPanel p, GridBag g) {
    final JLabel label = new JLabel(OCBundle.message("ocunit.configuration.class") + ":");
    p.add(label, g.nextLine().next());
    p.add(myClassField = createClassField(), g.next().weightx(1.0).insets(2, -1, 2, -1));
    label.setLabelFor(myClassField);

    final Insets i = new Insets(-1, -1, 8, -1);
    myMethodComboLabel = new JLabel(OCBundle.message("ocunit.configuration.method") + ":");
    p.add(myMethodComboLabel, g.nextLine().next().insets(i));
    p.add(myMethodCombo = createCombo(), g.next().weightx(1.0).insets(i));
    myMethodComboLabel.setLabelFor(myMethodCombo);

    myClassField.setPlaceholder(OCBundle.message("ocunit.allTestClasses"));
    myMethodCombo.setRenderer(new MyRenderer());

    // Updates are merged over a 300 ms span and run on the event dispatch thread. The queue is
    // tied to this editor's lifetime, so rapid typing leads to a single class lookup.
    final MergingUpdateQueue queue = new MergingUpdateQueue("UpdateMethods", 300, false, p, this, p, true);

    myClassField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      public void documentChanged(final DocumentEvent e) {
        // Enabling follows the text at once and only the symbol lookup is deferred, so clearing
        // the field greys the method row immediately.
        final boolean classSpecified = getTestClassText() != null;
        myMethodComboLabel.setEnabled(classSpecified);
        myMethodCombo.setEnabled(classSpecified);

        // Dropping pending updates before queueing keeps only the update for the latest text.
        queue.cancelAllUpdates();
        queue.queue(new Update("go!") {
          @Override
          public void run() {
            updateClassField();
            updateMethodCombo();
          }
        });
      }
    });

    super.createEditorInner(p, g);
  }

  private EditorTextField createClassField() {
    // A blank in-memory header file gives the type code fragment a file to resolve in.
    final OCFile context = new OCFileImpl(new SingleRootFileViewProvider(
      PsiManager.getInstance(getProject()), new LightVirtualFile("project.h", OCFileType.INSTANCE, ""), false));
    final OCCodeFragment fragment = OCElementFactory.typeCodeFragment("", getProject(), context, true);
    // Completion offers only class symbols that OCUnitUtil reports as test classes.
    fragment.setCompletionFilter(new Condition<OCSymbol>() {
      @Override
      public boolean value(OCSymbol symbol) {
        return symbol instanceof OCClassSymbol && OCUnitUtil.isTestClass((OCClassSymbol)symbol);
      }
    });
    final Document document = PsiDocumentManager.getInstance(getProject()).getDocument(fragment);
    // An editable single-line field built on the fragment's own document, so typed text goes
    // through the fragment and its completion.
    return new EditorTextField(document, getProject(), fragment.getFileType(), false, true);
  }

  private void updateClassField() {
    final Editor editor = myClassField.getEditor();
    // The editor exists only while the field is shown; without one there is nothing to highlight.
    if (editor == null) return;
    final MarkupModel markup = editor.getMarkupModel();
    // Clearing first means a mark from earlier text never lingers once the text names a test
    // class.
    markup.removeAllHighlighters();

    final OCClassSymbol symbol = getTestClassSymbol();
    if (symbol == null) {
      // Marks the whole text red when it names no test class. An empty field also lands here, with
      // a range from 0 to 0.
      markup.addRangeHighlighter(0, myClassField.getDocument().getText().length(), 5000, SimpleTextAttributes.ERROR_ATTRIBUTES.toTextAttributes(), HighlighterTargetArea.EXACT_RANGE);
    }
  }

  private void updateMethodCombo() {
    // Passes the current selection so a rebuild keeps it when possible.
    updateMethodCombo((String)myMethodCombo.getSelectedItem());
  }

  private void updateMethodCombo(@Nullable String selectedItem) {
    // With no class named, an earlier selection is dropped so the combo falls back to the first
    // item.
    if (getTestClassText() == null) {
      selectedItem = null;
    }

    myClassMethods = collectClassMethods();

    final ArrayList<String> items = new ArrayList<String>(myClassMethods);
    // The empty string stands for all test methods and sorts first. For example, methods {testB,
    // testA} with no selection give the items "", testA, testB, and "" is selected.
    items.add("");
    // A stored method that the class lacks stays listed so it is not lost; the renderer shows it
    // as not found.
    if (selectedItem != null && !items.contains(selectedItem)) {
      items.add(selectedItem);
    }
    Collections.sort(items);

    // The default is used only when nothing is selected, which after sorting is the all-methods
    // entry.
    if (selectedItem == null && !items.isEmpty()) {
      selectedItem = items.get(0);
    }
    myMethodCombo.setModel(new CollectionComboBoxModel(items, ""));
    myMethodCombo.setSelectedItem(selectedItem);
  }

  private Set<String> collectClassMethods() {
    // The symbol lookup runs inside a read action. When no test class resolves, a null symbol is
    // passed on.
    return ApplicationManager.getApplication().runReadAction(new Computable<Set<String>>() {
      @Override
      public Set<String> compute() {
        // Method symbols are reduced to a set of names, so methods with the same name collapse
        // into one entry.
        return ContainerUtil.map2Set(
          OCUnitUtil.collectTestMethods(getTestClassSymbol(), null),
          new Function<OCMethodSymbol, String>() {
            @Override
            public String fun(OCMethodSymbol each) {
              return each.getName();
            }
          });
      }
    });
  }

  @Override
  protected void resetEditorFrom(final OCUnitRunConfiguration selected) {
    super.resetEditorFrom(selected);
    // A null class becomes empty text. The edit fires the document listener, which schedules the
    // deferred refresh.
    myClassField.setText(StringUtil.notNullize(selected.getTestClass()));
    // The combo is rebuilt right away with the stored method, so it shows before the queued update
    // runs; that update then keeps it as the current item.
    updateMethodCombo(StringUtil.notNullize(selected.getTestMethod()));
  }

  @Override
  protected void applyEditorTo(final OCUnitRunConfiguration selected) throws ConfigurationException {
    super.applyEditorTo(selected);
    selected.setTestClass(getTestClassText());
    selected.setTestMethod(getTestMethodText());
  }

  @Nullable
  private String getTestClassText() {
    // Returns null when the text is blank, so whitespace alone counts as no class.
    return StringUtil.nullize(myClassField.getText().trim());
  }

  @Nullable
  private OCClassSymbol getTestClassSymbol() {
    final String className = getTestClassText();
    if (className == null) return null;

    final OCClassSymbol classSymbol = OCUnitUtil.findClassSymbol(getProject(), className);
    // A name that resolves to a non-test class gives null, just like an unknown name.
    return classSymbol != null && OCUnitUtil.isTestClass(classSymbol) ? classSymbol : null;
  }

  @Nullable
  private String getTestMethodText() {
    // The all-methods entry is an empty string and is stored as null.
    return StringUtil.nullize((String)myMethodCombo.getSelectedItem());
  }

  /**
   * Shows an empty value as the grey all-methods label, a name outside myClassMethods as not
   * found, and other names plainly.
   */
  private class MyRenderer extends MyBaseRenderer {
    @Override
    protected void customizeCellRenderer(final JList list, final Object value, final int index, final boolean selected,
                                         final boolean hasFocus) {
      if (value instanceof String) {
        final String methodName = (String)value;
        if (methodName.isEmpty()) {
          append(OCBundle.message("ocunit.allTestMethods"), grayed());
        }
        else if (!myClassMethods.contains(methodName)) {
          appendNotFound(methodName);
        }
        else {
          append(methodName);
        }
      }
    }
  }
}
