package com.draterel.common;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public interface ResourceLoader {

	/**
	 * Returns the most specific resource for the name, locale and extension, or null.
	 */
	InputStream getResourceStream(String name, Locale locale, String extension);

	/**
	 * Returns the merged properties of every matching resource, or an empty map.
	 */
	Map<String,Object> getProperties(String name, Locale locale, String extension);

}
