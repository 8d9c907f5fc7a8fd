/*
 * Holds an ISO string and a numeric code, read from and written to JSON as the properties iso and
 * code. The annotated accessors carry these properties, while the fields themselves are hidden
 * from Jackson.
 */
package com.fenlerel.connect.client.utils;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryCode implements Comparable<CountryCode>
{
	@JsonIgnore
	private int code;
	@JsonIgnore
	private String iso;

	public CountryCode() {
	}

	@JsonProperty("code")
	public int getCode() {
		return code;
	}

	@JsonProperty("iso")
	public String getIso() {
		return iso;
	}

	@JsonProperty("code")
	public void setCode(int code) {
		this.code = code;
	}

	@JsonProperty("iso")
	public void setIso(String iso) {
		this.iso = iso;
	}

	public CountryCode(String iso, int code) {
		this.iso = iso;
		this.code = code;
	}

	/**
	 * Orders by the ISO string only. A null iso on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(@NonNull CountryCode o) {
		return iso.compareTo(o.iso);
	}
}
