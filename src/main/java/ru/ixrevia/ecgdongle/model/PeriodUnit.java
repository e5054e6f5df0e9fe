/*
 * Period units for durations, each with a lowercase singular label, year or month.
 */
package ru.ixrevia.ecgdongle.model;

public enum PeriodUnit {
	Years,
	Months;
	
	public String getLabel(){
		switch (this) {
		case Years:
			return "year";
		case Months:
			return "month";
		default:
			throw new IllegalArgumentException("Not implemented for: " + this);
		}
	}
}
