package com.draterel.common.concurrent;

/**
 * View onto a string-keyed set under a prefix, joined to keys by the separator.
 */
public class StringSubSet extends AbstractSubSet<String> {
	private String separator;

	public StringSubSet(PropertySet<String> master, String prefix, String separator) {
		super(master, prefix);
		this.separator = separator;
	}

	@Override
	protected String buildPath(String prefix, String key) {
		return prefix+separator+key;
	}

}
