package com.cyridor.common.data.payment.instruction.verify;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The verdict on one payment instruction. "type" carries the instruction type (31 e-ticket) and
 * picks the subclass; other types are read as this base class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = PayDataVerification.class)
@JsonSubTypes({@JsonSubTypes.Type(value = ETicketVerification.class, name = "31")})
public class PayDataVerification {
}
