package com.draterel.common;

/**
 * Replaces each ${name} in a text by the value that the token source gives for name. A token
 * whose value is null stays as written.
 */
public class TokenExpander {

	public interface TokenSource {

		String getToken(String name);

	}

	private static final String START = "${";
	private static final String END = "}";

	private TokenSource tokenSource;

	public TokenExpander(TokenSource tokenSource) {
		this.tokenSource = tokenSource;
	}

	public String expand(String text) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (int start = text.indexOf(START); start!=-1; start = text.indexOf(START, from)) {
			int end = text.indexOf(END, start+START.length());
			if (end==-1) {
				break;
			}
			String value = tokenSource.getToken(text.substring(start+START.length(), end));
			sb.append(text, from, start);
			sb.append(value==null ? text.substring(start, end+END.length()) : value);
			from = end+END.length();
		}
		return sb.append(text.substring(from)).toString();
	}

}
