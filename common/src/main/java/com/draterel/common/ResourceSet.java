package com.draterel.common;

import java.io.InputStream;

/**
 * Where resources come from, for example someClassLoader::getResourceAsStream.
 */
public interface ResourceSet {

	/**
	 * Returns null where there is no resource at path.
	 */
	InputStream getResourceAsStream(String path);

}
