/*
 * Property page that hosts a single tab with the configuration selector hidden. Before its widgets
 * are built, it switches to the first editable configuration and then locks configuration
 * selection.
 */
package com.belretec.cdt.ui.indexersetup;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.ui.newui.AbstractPage;
import org.eclipse.swt.widgets.Composite;

public class SAExclusionFiltersPage extends AbstractPage
{

   @Override
   protected boolean isSingle()
   {
      return true;
   }

   @Override
   protected boolean showsConfig()
   {
      return false;
   }

   @Override
   public void setVisible(boolean visible)
   {
      super.setVisible(visible);
   }

   @Override
   public void createWidgets(Composite c)
   {
      ICConfigurationDescription[] conf = getCfgsEditable();

      // When no configuration is editable, no switch is made.
      if (conf != null && conf.length > 0)
      {
         cfgChanged(conf[0]);
      }
      getResDesc();
      enableConfigSelection(false);
      super.createWidgets(c);
   }

}
