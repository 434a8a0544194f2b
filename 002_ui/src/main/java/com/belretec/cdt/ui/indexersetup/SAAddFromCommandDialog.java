/*
 * Parses a pasted compiler command with CDT's CommandLineUtil and sorts the options it recognises
 * into six lists of nodes. Each node is tied to the tab's private node and project. extract runs
 * on every Extract press and again on OK, clearing the lists first so they reflect only the
 * current text. The caller reads the getters once the dialog returns.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.ui.nls.Messages;
import com.belretec.resources.core.util.Utils;

import java.util.ArrayList;

import org.eclipse.cdt.utils.CommandLineUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that takes a pasted compiler command line and extracts its include paths (-I, -iquote),
 * include and macro files (-include, -imacros), defines (-D) and undefines (-U) as private entries
 * of the tab. "Extract" previews what the tab will get; OK extracts again from the final text.
 */
public class SAAddFromCommandDialog extends Dialog
{
   private String fTitle;

   private String fMessage;

   /**
    * Supplies the private node and project for each new node, and its type decides which options
    * the preview lists.
    */
   private SAAbstractPropertyTabWithTable fTab;

   private Text fCommandText;

   /**
    * Null until createDialogArea runs; extract checks it before touching the widget.
    */
   private List fPreview;

   private ArrayList<SAIncludePathsTab.IncludePathNode> fIncludePaths = new ArrayList<SAIncludePathsTab.IncludePathNode>();

   private ArrayList<SAIncludePathsTab.QuoteIncludePathNode> fQuoteIncludePaths = new ArrayList<SAIncludePathsTab.QuoteIncludePathNode>();

   private ArrayList<SADefinesTab.IncludeFileNode> fIncludeFiles = new ArrayList<SADefinesTab.IncludeFileNode>();

   private ArrayList<SADefinesTab.MacroFileNode> fMacroFiles = new ArrayList<SADefinesTab.MacroFileNode>();

   private ArrayList<SADefinesTab.DefineNode> fDefines = new ArrayList<SADefinesTab.DefineNode>();

   private ArrayList<SADefinesTab.UndefineNode> fUndefines = new ArrayList<SADefinesTab.UndefineNode>();

   public SAAddFromCommandDialog(Shell parentShell, String title, String message, SAAbstractPropertyTabWithTable tab)
   {
      super(parentShell);
      fTitle = title;
      fMessage = message;
      fTab = tab;
   }

   @Override
   protected void configureShell(Shell shell)
   {
      super.configureShell(shell);
      if (fTitle != null)
      {
         shell.setText(fTitle);
      }
   }

   @Override
   protected boolean isResizable()
   {
      return true;
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      if (buttonId == IDialogConstants.OK_ID)
      {
         // Parsing here, before super.buttonPressed closes the dialog and disposes the text, keeps
         // the lists in step with the final text even when Extract was never pressed or the text
         // changed after it.
         extract(fCommandText.getText());
      }
      super.buttonPressed(buttonId);
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite composite = (Composite) super.createDialogArea(parent);
      composite.setLayout(new GridLayout(2, false));
      if (fMessage != null)
      {
         Label label = new Label(composite, SWT.WRAP);
         label.setText(fMessage);
         label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
      }
      new Label(composite, SWT.NONE).setText(Messages.SAAddFromCommandDialog_command_label);
      new Label(composite, SWT.NONE);
      fCommandText = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
      GridData data = new GridData(GridData.FILL_BOTH);
      data.widthHint = 450;
      data.heightHint = 80;
      fCommandText.setLayoutData(data);
      Button extractButton = new Button(composite, SWT.PUSH);
      extractButton.setText(Messages.SAAddFromCommandDialog_extract_button);
      extractButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
      extractButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            extract(fCommandText.getText());
         }
      });
      Label previewLabel = new Label(composite, SWT.NONE);
      previewLabel.setText(Messages.SAAddFromCommandDialog_preview_label);
      previewLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
      fPreview = new List(composite, SWT.BORDER | SWT.V_SCROLL);
      data = new GridData(GridData.FILL_BOTH);
      data.heightHint = 100;
      data.horizontalSpan = 2;
      fPreview.setLayoutData(data);
      return composite;
   }

   /**
    * Reads the options of the command line into new private nodes of the tab; a value may follow
    * its option directly or as the next word. The preview lists what the tab takes.
    */
   protected void extract(String commandLine)
   {
      fIncludePaths.clear();
      fQuoteIncludePaths.clear();
      fIncludeFiles.clear();
      fMacroFiles.clear();
      fDefines.clear();
      fUndefines.clear();
      ArrayList<String> shown = new ArrayList<String>();
      // Line breaks become blanks, so a command pasted over several lines splits into words like a
      // single line.
      String[] args = CommandLineUtil.argumentsToArray(commandLine.replaceAll("[\\r\\n]+", " ")); //$NON-NLS-1$ //$NON-NLS-2$
      for (int i = 0; i < args.length; i++)
      {
         String option = null;
         // Matching is by prefix, so -Iinc, -DNAME=1 and -UNAME carry their value in the same
         // word; any other word, unknown options included, is skipped.
         for (String name : new String[] { "-iquote", "-include", "-imacros", "-I", "-D", "-U" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
         {
            if (args[i].startsWith(name))
            {
               option = name;
               break;
            }
         }
         if (option == null)
         {
            continue;
         }
         String value = args[i].substring(option.length());
         // An option with nothing attached takes the next word as its value and skips it, e.g.
         // "-I" then "inc" gives inc; a bare option as the last word is dropped below.
         if (value.isEmpty() && i + 1 < args.length)
         {
            value = args[++i];
         }
         value = Utils.unquote(value);
         // A value that is empty after unquoting adds nothing to any list or to the preview.
         if (value.isEmpty())
         {
            continue;
         }
         boolean isPath = option.equals("-I") || option.equals("-iquote"); //$NON-NLS-1$ //$NON-NLS-2$
         // This affects the preview only: an SAIncludePathsTab lists -I and -iquote values, and
         // any other tab lists the remaining options, while all six lists are filled either way.
         if (isPath == fTab instanceof SAIncludePathsTab)
         {
            shown.add(option + " " + value); //$NON-NLS-1$
         }
         if (option.equals("-I")) //$NON-NLS-1$
         {
            fIncludePaths.add(new SAIncludePathsTab.IncludePathNode(fTab.getPrivateNode(), Utils.slashify(value), fTab.getProject()));
         }
         else if (option.equals("-iquote")) //$NON-NLS-1$
         {
            fQuoteIncludePaths.add(new SAIncludePathsTab.QuoteIncludePathNode(fTab.getPrivateNode(), Utils.slashify(value), fTab.getProject()));
         }
         else if (option.equals("-include")) //$NON-NLS-1$
         {
            fIncludeFiles.add(new SADefinesTab.IncludeFileNode(fTab.getPrivateNode(), Utils.slashify(value), fTab.getProject()));
         }
         else if (option.equals("-imacros")) //$NON-NLS-1$
         {
            fMacroFiles.add(new SADefinesTab.MacroFileNode(fTab.getPrivateNode(), Utils.slashify(value), fTab.getProject()));
         }
         else if (option.equals("-D")) //$NON-NLS-1$
         {
            // The value is split with '=' as separator; elements 0 and 1 become the node's name
            // and value.
            String[] macro = Utils.unquoteMacro(value, '=');
            fDefines.add(new SADefinesTab.DefineNode(fTab.getPrivateNode(), macro[0], macro[1], fTab.getProject()));
         }
         else
         {
            fUndefines.add(new SADefinesTab.UndefineNode(fTab.getPrivateNode(), value, fTab.getProject()));
         }
      }
      // The preview updates only while the widget exists; the lists are filled regardless.
      if (fPreview != null && !fPreview.isDisposed())
      {
         fPreview.removeAll();
         for (String entry : shown)
         {
            fPreview.add(entry);
         }
      }
   }

   /**
    * The getters return the dialog's own lists, which each later extract call clears and refills.
    */
   public ArrayList<SAIncludePathsTab.IncludePathNode> getIncludePaths()
   {
      return fIncludePaths;
   }

   public ArrayList<SAIncludePathsTab.QuoteIncludePathNode> getQuoteIncludePaths()
   {
      return fQuoteIncludePaths;
   }

   public ArrayList<SADefinesTab.IncludeFileNode> getIncludeFiles()
   {
      return fIncludeFiles;
   }

   public ArrayList<SADefinesTab.MacroFileNode> getMacroFiles()
   {
      return fMacroFiles;
   }

   public ArrayList<SADefinesTab.DefineNode> getDefines()
   {
      return fDefines;
   }

   public ArrayList<SADefinesTab.UndefineNode> getUndefines()
   {
      return fUndefines;
   }
}
