package com.cyridor.client;

/**
 * The client's recently used places, kept in the same form as Favorites.
 */
public class Recent extends Favorites {
}
