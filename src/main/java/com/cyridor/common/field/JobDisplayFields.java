/*
 * Bitmask of the job fields that are shown; isVisible tests the bit for one field's flag.
 */
package com.cyridor.common.field;

import org.codehaus.jackson.annotate.JsonIgnore;

public class JobDisplayFields 
{
	public int fields;
	
	public @JsonIgnore boolean isVisible(JobField f)
	{
		return (fields & f.getFlag()) != 0;
	}
}
