package com.cyridor.web;

/**
 * Told about every failed request. The argument is the full error mask of the reply.
 */
public interface NetErrorHandler
{
	void onError(int fullErrorMask);

	void displayError(int fullErrorMask);
}
