package com.draterel.convert;

import com.draterel.common.Context;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Converts by the rules most types already follow: an instance of the target stays as it is, a
 * String target gets toString(), a Number becomes another Number wrapper, and otherwise the
 * target's public static valueOf or public constructor taking the source's type is used.
 */
public class ConvertingService implements Converter {

	public static final Converter CONVERTER = new ConvertingService();

	@SuppressWarnings("unchecked")
	@Override
	public <T> T convert(Object source, Class<T> targetType, Context context) {
		if (source==null) {
			return null;
		}
		// A primitive target is taken as its wrapper.
		Class<?> target = MethodType.methodType(targetType).wrap().returnType();
		if (target.isInstance(source)) {
			return (T) source;
		}
		if (target==String.class) {
			return (T) source.toString();
		}
		if (source instanceof Number) {
			Object ret = toNumber((Number) source, target);
			if (ret!=null) {
				return (T) ret;
			}
		}
		try {
			Method valueOf = target.getMethod("valueOf", source.getClass());
			if (Modifier.isStatic(valueOf.getModifiers()) && target.isAssignableFrom(valueOf.getReturnType())) {
				return (T) valueOf.invoke(null, source);
			}
		} catch (ReflectiveOperationException e) {
			// No valueOf for the source's type, or it failed: try a constructor.
		}
		try {
			return (T) target.getConstructor(source.getClass()).newInstance(source);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static Number toNumber(Number source, Class<?> target) {
		if (target==Integer.class) {
			return source.intValue();
		}
		if (target==Long.class) {
			return source.longValue();
		}
		if (target==Double.class) {
			return source.doubleValue();
		}
		if (target==Float.class) {
			return source.floatValue();
		}
		if (target==Short.class) {
			return source.shortValue();
		}
		if (target==Byte.class) {
			return source.byteValue();
		}
		return null;
	}

}
