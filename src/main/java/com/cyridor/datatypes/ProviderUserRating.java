package com.cyridor.datatypes;

/**
 * One user's rating of a provider, sent in the same form as ProviderRating.
 */
public class ProviderUserRating extends ProviderRating {
}
