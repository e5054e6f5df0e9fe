/*
 * Lists the diseases a profile can hold and maps each one to a stable string key for JSON and to a
 * display string resource. fromKey and getKey are inverses. parseList and toJsonArray use them to
 * convert between a JSONArray of keys and a set of constants.
 */
package ru.ixrevia.ecgdongle.model;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ixrevia.ecgdongle.R;

/**
 * Заболевания.
 */
public enum Disease {
	MyocardialInfarction,
	HeartDisease,
	CongestiveHeartFailure,
	EssentialHypertension,
	SaccharineDiabetes;

	/**
	 * Unknown keys are skipped. A JSONException from getString ends the loop, and the diseases
	 * collected so far are still returned.
	 */
	public static EnumSet parseList(JSONArray list) {
		EnumSet allergies = EnumSet.noneOf(Disease.class);
		try {
			for (int i = 0; i < list.length(); i++) {
				Disease d = fromKey(list.getString(i));
				if (d != null) {
					allergies.add(d);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return allergies;
	}

	public static Disease fromKey(String key) {
		if (key == null) {
			return null;
		}
		switch (key) {
			case "myocardial_infarction":
				return MyocardialInfarction;
			case "heart_disease":
				return HeartDisease;
			case "congestive_heart_failure":
				return CongestiveHeartFailure;
			case "essential_hypertension":
				return EssentialHypertension;
			case "saccharine_diabetes":
				return SaccharineDiabetes;
			default:
				return null;
		}
	}

	public static JSONArray toJsonArray(Iterable allergies) {
		JSONArray list = new JSONArray();
		// The raw Iterable is cast, so any element that is not a Disease throws
		// ClassCastException.
		for (Disease d : (Iterable<Disease>) allergies) {
			list.put(d.getKey());
		}
		return list;
	}

	public String getKey() {
		switch (this){
			case MyocardialInfarction:
				return "myocardial_infarction";
			case HeartDisease:
				return "heart_disease";
			case CongestiveHeartFailure:
				return "congestive_heart_failure";
			case EssentialHypertension:
				return "essential_hypertension";
			case SaccharineDiabetes:
				return "saccharine_diabetes";
			default:
				// Reached only by a constant missing from this switch; a new constant must be
				// added here, in fromKey and in getNameResId.
				throw new UnsupportedOperationException("disease not implemented: " + this.name());
		}
	}

	public int getNameResId() {
		switch (this){
			case MyocardialInfarction:
				return R.string.allergy_myocardial_infarction;
			case HeartDisease:
				return R.string.allergy_heart_disease;
			case CongestiveHeartFailure:
				return R.string.allergy_congestive_heart_failure;
			case EssentialHypertension:
				return R.string.allergy_essential_hypertension;
			case SaccharineDiabetes:
				return R.string.allergy_saccharine_diabetes;
			default:
				throw new UnsupportedOperationException("disease not implemented: " + this.name());
		}
	}

}
