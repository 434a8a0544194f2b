/*
 * Collects image descriptors in a static list as each icon constant is initialized, then registers
 * them with the registry when initialize runs. The sy and ex helpers append an entry and return
 * the file name, so each constant's value is also its registry key. Three-element entries name an
 * image in this plug-in; four-element entries name one in another plug-in, located by bundle id
 * and folder path.
 */
package com.belretec.cdt.ui.activator;

import com.belretec.ui.jface.AbstractImageRegistry;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.Plugin;

public class WRCDTUIImageRegistry extends AbstractImageRegistry
{
	WRCDTUIImageRegistry(Plugin plugin)
	{
		super(plugin);
	}
	
	// ////////////////////////////////////////////////////////////////////////

	private static LinkedList<Object[]> fStore;

	static {
		// The static block sits above the constants, so the list already exists when their
		// initializers call sy and ex; Java runs static initializers in text order, and moving it
		// below them would throw a NullPointerException while the class loads.
		fStore = new LinkedList<Object[]> ();
	}

	public void initialize()
	{
		Iterator<Object[]> iterator = fStore.listIterator();
		while (iterator.hasNext()) {
			final Object[] imageDesc = iterator.next();
			// Entry length picks the case: sy builds {type, name, key} and ex builds {plugin,
			// path, name, key}; e.g. ICON_OBJS_UNDEFINE gives {"obj16", "undefine_obj.gif",
			// "undefine_obj.gif"} and goes to localImage.
			if (imageDesc.length == 3) {
				// Local case - plugin itself
				final String type = (String) imageDesc[0];
				final String name = (String) imageDesc[1];
				final String key = (String) imageDesc[2];
				localImage(key, type, name);
			} else {
				// External case - other plugins
				final String plugin = (String) imageDesc[0];
				final String[] path = (String[]) imageDesc[1];
				final String name = (String) imageDesc[2];
				final String key = (String) imageDesc[3];
				externalImage(key, plugin, path, name);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////

	private static String sy(String type, String name)
	{
		fStore.add(new Object[] { type, name, name });
		return name;
	}

	private static String ex(String plugin, String[] path, String name)
	{
		// The name is stored twice, as file name and as key, so a lookup uses the same string the
		// constant holds.
		fStore.add(new Object[] { plugin, path, name, name });
		return name;
	}

	/**
	 * Shortcut type name for icons displayed in views.
	 */
	public static final String T_OBJ = "obj16";

	// ////////////////////////////////////////////////////////////////////////

	public static final String ICON_OBJS_INCLUDES_CONTAINER = ex(
		"org.eclipse.cdt.ui", new String[] { T_OBJ }, "includes_container.gif");

	public static final String ICON_OBJS_FIXABLE_ERROR = ex(
		"org.eclipse.cdt.ui", new String[] { T_OBJ },
		"quickfix_error_obj.gif");

	public static final String ICON_OBJS_TUNIT_HEADER = ex(
		"org.eclipse.cdt.ui", new String[] { T_OBJ }, "h_file_obj.gif");

	public static final String ICON_OBJS_INCLUDES_FOLDER = ex(
		"org.eclipse.cdt.ui", new String[] { T_OBJ }, "hfolder_obj.gif");

	public static final String ICON_OBJS_CONTAINER = ex("org.eclipse.cdt.ui",
		new String[] { T_OBJ }, "container_obj.gif");

	public static final String ICON_OBJS_MACRO = ex("org.eclipse.cdt.ui",
		new String[] { T_OBJ }, "define_obj.gif");

	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Icon for "undefined" macro.
	 */
	public static final String ICON_OBJS_UNDEFINE = sy(T_OBJ, "undefine_obj.gif");

	//////////////////////////////////////////////////////////////////////////
	

	public static final String ICON_OBJS_MACROS_FILE = ex("org.eclipse.cdt.ui",
		new String[] { T_OBJ }, "macros_file.gif");

	public static final String ICON_OBJS_QUOTE_INCLUDES_FOLDER = ex(
		"org.eclipse.cdt.ui", new String[] { T_OBJ },
		"hfolder_quote_obj.gif");

	public static final String IMG_OBJS_TUNIT_HEADER = ex(
		"org.eclipse.cdt.ui", new String[] { T_OBJ }, "h_file_obj.gif");
}
