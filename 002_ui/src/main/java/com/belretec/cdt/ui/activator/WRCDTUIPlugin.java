/*
 * Activates the UI plug-in, publishes itself as the shared instance, and supplies an image
 * registry for the icons declared in WRCDTUIImageRegistry. On start, outside headless mode, it
 * registers three singletons as build data listeners with WRBuildManager; on stop it removes the
 * same three and clears the shared instance.
 */
package com.belretec.cdt.ui.activator;

import com.belretec.cdt.core.project.WRCDTBuildDataListener;
import com.belretec.cdt.core.project.WRPreprocessorInfoManager;
import com.belretec.cdt.ui.index.WRRebuildIndexDialog;
import com.belretec.pb.core.api.build.WRBuildManager;
import com.belretec.runtime.utils.UtilityEnvironment;
import com.belretec.ui.activator.WRAbstractUIPlugin;

import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.BundleContext;

public class WRCDTUIPlugin extends WRAbstractUIPlugin
{
    public static final String PLUGIN_ID = "com.belretec.cdt.ui"; //$NON-NLS-1$

    // The shared instance
    private static WRCDTUIPlugin plugin;

    /**
     * The constructor.
     */
    public WRCDTUIPlugin()
    {
    }

    /**
     * Returns the shared instance.
     */
    public static WRCDTUIPlugin getDefault()
    {
        return plugin;
    }

    @Override
    protected ImageRegistry createImageRegistry()
    {
    	// getDefault() returns this instance only after start has assigned it; before that, null
    	// is passed to the registry.
    	return new WRCDTUIImageRegistry(getDefault());
    }

    /**
     * This method is called upon plug-in activation
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        plugin = this;

        if (!UtilityEnvironment.isHeadless()) {
            WRBuildManager.addBuildDataListener(WRRebuildIndexDialog.getInstance());
            WRBuildManager.addBuildDataListener(WRPreprocessorInfoManager.getInstance());
            WRBuildManager.addBuildDataListener(WRCDTBuildDataListener.getInstance());
        } else {
            logWarning("Plugin " + PLUGIN_ID + " activated in headless mode.", null);
        }
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Removal runs whether or not start registered the listeners, and it comes before
        // super.stop, so the listeners are detached while the plug-in is still active.
        WRBuildManager.removeBuildDataListener(WRRebuildIndexDialog.getInstance());
        WRBuildManager.removeBuildDataListener(WRPreprocessorInfoManager.getInstance());
        WRBuildManager.removeBuildDataListener(WRCDTBuildDataListener.getInstance());
        plugin = null;
        super.stop(context);
    }
}
