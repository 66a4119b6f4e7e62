package com.cyridor.common.data.user;

/**
 * A user's "contact_info" data.
 */
public class ContactInfo {
}
