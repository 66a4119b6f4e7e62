package com.cyridor.common.data.job.offer;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The "extra" object of a job offer. The annotation lets Jackson write it as {} although it has
 * no properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobOfferExtra {
}
