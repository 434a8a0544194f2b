package com.belretec.cdt.ui.apidoc;

import org.eclipse.cdt.ui.ICHelpBook;

/**
 * An API help book, represents the API documentation contributed by a bundle.
 * 
 */
public class WRAPIHelpBook implements ICHelpBook
{
	private final String fName;
	/**
	 * Bundle symbolic name. It is package-visible so the provider can match help hrefs and filter
	 * books by platform.
	 */
	final String fId;

	public WRAPIHelpBook(String name, String id)
	{
		fName = name;
		fId = id;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.cdt.ui.ICHelpBook#getCHelpType()
	 */
	public int getCHelpType()
	{
		return HELP_TYPE_C;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.cdt.ui.ICHelpBook#getTitle()
	 */
	public String getTitle()
	{
		return fName;
	}
}
