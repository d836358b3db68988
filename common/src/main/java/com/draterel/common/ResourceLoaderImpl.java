package com.draterel.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Finds resources named path + "." + name + locale suffix + "." + extension. Paths are tried in
 * order, and within a path the locale suffixes from the most specific (_en_GB_var) to none.
 */
public class ResourceLoaderImpl implements ResourceLoader {
	private ResourceSet resourceSet;
	private String[] paths;

	public ResourceLoaderImpl(ResourceSet resourceSet, String... paths) {
		this.resourceSet = resourceSet;
		this.paths = paths;
	}

	/**
	 * Resource names in the order they are tried.
	 */
	private List<String> candidates(String name, Locale locale, String extension) {
		List<String> suffixes = new ArrayList<>();
		if (locale!=null) {
			String suffix = "";
			for (String element: new String[] {locale.getLanguage(), locale.getCountry(), locale.getVariant()}) {
				if (element.isEmpty()) {
					break;
				}
				suffix += "_"+element;
				suffixes.add(0, suffix);
			}
		}
		suffixes.add("");
		List<String> ret = new ArrayList<>();
		for (String path: paths) {
			for (String suffix: suffixes) {
				ret.add(path+"."+name+suffix+"."+extension);
			}
		}
		return ret;
	}

	@Override
	public InputStream getResourceStream(String name, Locale locale, String extension) {
		for (String candidate: candidates(name, locale, extension)) {
			InputStream ret = resourceSet.getResourceAsStream(candidate);
			if (ret!=null) {
				return ret;
			}
		}
		return null;
	}

	@Override
	public Map<String, Object> getProperties(String name, Locale locale, String extension) {
		Map<String,Object> ret = new HashMap<>();
		for (String candidate: candidates(name, locale, extension)) {
			try (InputStream in = resourceSet.getResourceAsStream(candidate)) {
				if (in!=null) {
					Properties properties = new Properties();
					properties.load(in);
					// Earlier candidates win, so a key already present stays.
					for (String key: properties.stringPropertyNames()) {
						ret.putIfAbsent(key, properties.getProperty(key));
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot load "+candidate, e);
			}
		}
		return ret;
	}

}
