package com.cyridor.common.data.settings;

/**
 * Date and time patterns for SimpleDateFormat, and the unit system name ("metric" or "imperial",
 * any case) for BaseUnitSystem.
 */
public class FormatSettings {
	public String day_of_month = "dd/MM";
	public String full_date = "dd/MM/yyyy";
	public String full_time = "HH:mm";
	public String unitsystem = "metric";
}
