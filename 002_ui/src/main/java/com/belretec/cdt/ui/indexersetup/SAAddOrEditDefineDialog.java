/*
 * Collects one macro name and value. createDialogArea builds two text fields, prefilled from the
 * node when editing, and validateDialog keeps OK disabled until the name is acceptable. On OK,
 * buttonPressed copies the trimmed name and the raw value into fields, which the getters return
 * after the dialog closes.
 */
package com.belretec.cdt.ui.indexersetup;

import com.belretec.cdt.ui.nls.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that asks for the name and the optional value of a macro to define. When editing, it is
 * prefilled with the chosen node's name and value.
 */
public class SAAddOrEditDefineDialog extends Dialog
{
   private String fTitle;

   private String fDefineName;

   private String fDefineValue;

   /**
    * Null when adding; set only by the three-argument constructor.
    */
   private SADefinesTab.DefineNode fSelectedDefine;

   private Text fTextName;

   private Text fTextValue;

   public SAAddOrEditDefineDialog(Shell parentShell, String title)
   {
      super(parentShell);
      fTitle = title;
   }

   public SAAddOrEditDefineDialog(Shell parentShell, String title, SADefinesTab.DefineNode selectedNode)
   {
      this(parentShell, title);
      fSelectedDefine = selectedNode;
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      // Only OK yields a define; the widgets are read before super.buttonPressed disposes them.
      if (buttonId == IDialogConstants.OK_ID)
      {
         // The name is trimmed to match the check in validateDialog, while the value keeps its
         // blanks, e.g. " FOO " with value "1 + 2" yields FOO and "1 + 2".
         fDefineName = fTextName.getText().trim();
         fDefineValue = fTextValue.getText();
      }
      else
      {
         fDefineName = null;
         fDefineValue = null;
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
      // Runs after super.createContents so the OK button exists: an empty name starts with OK
      // disabled, and an edited node's name enables it at once.
      validateDialog();
      return control;
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite composite = (Composite) super.createDialogArea(parent);
      composite = new Composite(composite, SWT.NONE);
      composite.setLayout(new GridLayout(2, false));
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      new Label(composite, SWT.NONE).setText(Messages.SAAddOrEditDefineDialog_define_name_label);
      fTextName = new Text(composite, SWT.SINGLE | SWT.BORDER);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.minimumWidth = 200;
      fTextName.setLayoutData(data);

      new Label(composite, SWT.NONE).setText(Messages.SAAddOrEditDefineDialog_define_value_label);
      fTextValue = new Text(composite, SWT.SINGLE | SWT.BORDER);
      fTextValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      if (fSelectedDefine != null)
      {
         fTextName.setText(fSelectedDefine.name);
         // Selecting the whole name lets typing replace it.
         fTextName.setSelection(0, fTextName.getText().length());
         // A node without a value shows an empty field, so pressing OK then yields an empty
         // string, not null.
         fTextValue.setText(fSelectedDefine.value != null ? fSelectedDefine.value : ""); //$NON-NLS-1$
      }
      // Only the name is watched, since any value, empty included, is accepted.
      fTextName.addModifyListener(new ModifyListener()
      {
         public void modifyText(ModifyEvent e)
         {
            validateDialog();
         }
      });
      return composite;
   }

   /**
    * Returns null after Cancel or before OK was pressed.
    */
   public String getDefineName()
   {
      return fDefineName;
   }

   public String getDefineValue()
   {
      // Null after Cancel; an empty string when OK was pressed with an empty value field.
      return fDefineValue;
   }

   /**
    * OK needs a name without blanks.
    */
   public void validateDialog()
   {
      String name = fTextName.getText().trim();
      // Only the space character is checked, and after trimming, e.g. "A B" disables OK while " AB
      // " enables it.
      getButton(IDialogConstants.OK_ID).setEnabled(name.length() > 0 && !name.contains(" ")); //$NON-NLS-1$
   }
}
