package com.draterel.convert;

import com.draterel.common.Context;

public interface Converter {

	/**
	 * Returns the source as an instance of the target type, or null where it cannot be converted.
	 */
	<T> T convert(Object source, Class<T> targetType, Context context);

}
