/*
 * Waits up to 30 seconds, pumping the event loop, for the UI plug-in's bundle to become active. It
 * then checks that two of its icons resolve through the plug-in's image registry.
 */
package com.belretec.cdt.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belretec.cdt.ui.activator.WRCDTUIImageRegistry;
import com.belretec.cdt.ui.activator.WRCDTUIPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The workbench's early start-up activates the UI plug-in, whose image registry serves its icons. */
public class UIPluginTest {

	@Test
	public void activatedAtStartupWithImages() {
		Bundle bundle = Platform.getBundle(WRCDTUIPlugin.PLUGIN_ID);
		long end = System.currentTimeMillis() + 30000;
		// The display sleeps only when no event is pending, so start-up work queued on the UI
		// thread keeps running until the bundle is active or the deadline passes.
		while (bundle.getState() != Bundle.ACTIVE && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch()) {
				Display.getCurrent().sleep();
			}
		}
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(WRCDTUIPlugin.getDefault().getImage(WRCDTUIImageRegistry.ICON_OBJS_UNDEFINE));
		assertNotNull(WRCDTUIPlugin.getDefault().getImage(WRCDTUIImageRegistry.ICON_OBJS_MACRO));
	}
}
