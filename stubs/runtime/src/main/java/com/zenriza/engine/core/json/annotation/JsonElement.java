package com.zenriza.engine.core.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host: marks a type or field for the engine's JSON binding, under the given
 * element name, optionally only written out or only read in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface JsonElement
{
	String name() default "";

	boolean serialiazeOnly() default false;

	boolean deserialiazeOnly() default false;
}
