/*
 * Holds filter criteria: a substring, a list of suffixes, a set of MIME type prefixes and a set of
 * banned extensions. No matching logic lives here, and every field starts non-null and empty.
 */
package com.fenlerel.connect.common.files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileFilter {
	private String substring = "";
	private List<String> suffixes = new ArrayList<>();
	private Set<String> mimePrefixes = new HashSet<>();
	// maybe we shouldn't reveal this to the caller
	private Set<String> bannedExtensions = new HashSet<>();

	public Set<String> getBannedExtensions() {
		return bannedExtensions;
	}

	public Set<String> getMimePrefixes() {
		return mimePrefixes;
	}

	public String getSubstring() {
		return substring;
	}

	public List<String> getSuffixes() {
		return suffixes;
	}

	public void setBannedExtensions(Set<String> bannedExtensions) {
		this.bannedExtensions = bannedExtensions;
	}

	public void setMimePrefixes(Set<String> mimePrefixes) {
		this.mimePrefixes = mimePrefixes;
	}

	public void setSubstring(String substring) {
		this.substring = substring;
	}

	public void setSuffixes(List<String> suffixes) {
		this.suffixes = suffixes;
	}

	public FileFilter() {
	}

	/**
	 * Besides the substring, preloads suffixes with .txt and .doc.
	 */
	public FileFilter(String substring) {
		this.substring = substring;
		suffixes.addAll(Arrays.asList(".txt", ".doc"));
	}

	/**
	 * A null endsWithAny leaves suffixes empty rather than failing. The given elements are copied
	 * into the existing list, so later changes to endsWithAny do not affect this filter.
	 */
	public FileFilter(String substring, List<String> endsWithAny) {
		this.substring = substring;
		if (endsWithAny != null) {
			suffixes.addAll(endsWithAny);
		}
	}
}
