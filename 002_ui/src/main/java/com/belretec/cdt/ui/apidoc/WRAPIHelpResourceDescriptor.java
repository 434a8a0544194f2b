package com.belretec.cdt.ui.apidoc;

import org.eclipse.cdt.ui.ICHelpBook;
import org.eclipse.cdt.ui.ICHelpResourceDescriptor;
import org.eclipse.help.IHelpResource;

/**
 * This is a simple wrapper for wrapping an ICHelpBook and its IHelpResources.
 * 
 *
 */
public class WRAPIHelpResourceDescriptor implements ICHelpResourceDescriptor
{
	private ICHelpBook fBook;

	private IHelpResource[] fHelpResources;

	/**
	 * Creates a descriptor for the given help book and its help resources.
	 */
	public WRAPIHelpResourceDescriptor(ICHelpBook helpBook,
		IHelpResource[] helpResources)
	{
		fBook = helpBook;
		// Keeps the array reference as passed, and getHelpResources returns that same array, so
		// later changes to it show through.
		fHelpResources = helpResources;
	}

	/**
	 * Gets the help book.
	 */
	public ICHelpBook getCHelpBook()
	{
		return fBook;
	}

	/**
	 * Gets the help resources.
	 */
	public IHelpResource[] getHelpResources()
	{
		return fHelpResources;
	}
}
