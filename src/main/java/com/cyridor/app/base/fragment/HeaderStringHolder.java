package com.cyridor.app.base.fragment;

/**
 * A fragment that names itself in the toolbar. CyriDorBase shows the header when the fragment
 * comes to the front.
 */
public interface HeaderStringHolder {
	/**
	 * @return the string resource of the toolbar header
	 */
	int getHeader();
}
