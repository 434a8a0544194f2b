/*
 * Dialog that asks for one macro name to undefine, empty when adding or prefilled from a selected
 * node when editing. OK is enabled only while the name field holds text. Pressing OK copies the
 * text into fDefineName, which getDefineName returns once the dialog has closed.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.ui.nls.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class SAAddOrEditUndefineDialog extends Dialog
{
   private String fTitle;

   /**
    * Can be set beforehand through setDefineName, but any button press overwrites it: the field
    * text on OK, null otherwise.
    */
   private String fDefineName;

   private SADefinesTab.UndefineNode fSelectedUndefine;

   private Text fTextName;

   public SAAddOrEditUndefineDialog(Shell parentShell, String title)
   {
      super(parentShell);
      fTitle = title;
   }

   public SAAddOrEditUndefineDialog(Shell parentShell, String title, SADefinesTab.UndefineNode selectedNode)
   {
      super(parentShell);
      fTitle = title;
      fSelectedUndefine = selectedNode;
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      // Reads the field before super.buttonPressed closes the dialog and disposes it; any other
      // button, or a missing field, yields null.
      if (buttonId == IDialogConstants.OK_ID && fTextName != null)
      {
         fDefineName = fTextName.getText();
      }
      else
      {
         fDefineName = null;
      }
      super.buttonPressed(buttonId);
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
   protected Control createContents(Composite parent)
   {
      Control control = super.createContents(parent);

      // Runs after both the dialog area and the button bar exist, which validateDialog needs.
      validateDialog();
      return control;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

      // The dialog area is built before the button bar, so the field already exists here and
      // receives the initial focus.
      if (fTextName != null) {
         fTextName.setFocus();
      }
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite composite = (Composite)super.createDialogArea(parent);
      IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
      help.setHelp(composite, "com.belretec.cdt.ui.ctx_dialog_enterMacro");

      Font font = composite.getFont();

      // Create composite area.
      composite = new Composite(composite, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.numColumns = 2;
      composite.setLayout(layout);
      GridData data = new GridData(GridData.FILL_BOTH);
      composite.setLayoutData(data);
      composite.setFont(font);

      Label l = new Label(composite, SWT.NONE);
      l.setText(Messages.SAAddOrEditUndefineDialog_undefine_name_label);

      fTextName = new Text(composite, SWT.SINGLE | SWT.BORDER);
      data = new GridData(GridData.FILL_HORIZONTAL);
      // Keeps the field at least 200 pixels wide in the two-column grid.
      data.minimumWidth = 200;
      fTextName.setLayoutData(data);
      if (fSelectedUndefine != null)
      {
         fTextName.setText(fSelectedUndefine.name);
         // Selecting the whole name lets typing replace it at once.
         fTextName.setSelection(0, fTextName.getText().length());
      }
      fTextName.addModifyListener(new ModifyListener()
      {
         public void modifyText(ModifyEvent e)
         {
            // Events while the field is not visible are ignored, so validation waits until the OK
            // button exists.
            if (e.widget instanceof Text && ((Text) e.widget).isVisible())
            {
               validateDialog();
            }
         }
      });

      return composite;
   }

   public void setDefineName(String name)
   {
      // Null is ignored, so an earlier name is kept.
      if (name != null)
      {
         fDefineName = name;
      }
   }

   public String getDefineName()
   {
      return fDefineName;
   }

   /**
    * Check the current text box entry for valid input.
    */
   public void validateDialog()
   {
      // Only empty text disables OK; a name of spaces still enables it.
      getButton(IDialogConstants.OK_ID).setEnabled(fTextName.getText().length() > 0);
   }
}
