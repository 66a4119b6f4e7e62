// Stand-in for the Places SDK compat library (not available here): narrows autocomplete results.
// The stand-in has no kinds of place to narrow by.
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {
	private AutocompleteFilter() {
	}
}
