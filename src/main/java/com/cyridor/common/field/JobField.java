package com.cyridor.common.field;

/**
 * A job field that can be shown, identified by its bit in JobDisplayFields.fields.
 */
public interface JobField {

	int getFlag();
}
