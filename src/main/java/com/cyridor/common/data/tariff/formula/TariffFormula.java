/*
 * Base type for tariff formulas that Jackson reads polymorphically: the "@type" property picks the
 * subclass, and the name held in the type constant maps to StandardMeteredFormula.
 */
package com.cyridor.common.data.tariff.formula;

import com.cyridor.devicetracker.tariff.TariffInterface;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="@type")  
@JsonSubTypes({@JsonSubTypes.Type(value=StandardMeteredFormula.class, name=TariffFormula.type)})  
public abstract class TariffFormula implements TariffInterface {
	public @JsonIgnore static final String type = "std_meter";
}
