package com.cyridor.devicetracker.datatypes;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The client's rating of a job: 0 (not rated) to 100, 20 per star, with an optional comment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobRating {
	public long job_id;
	public int rating;
	public String comment;
}
