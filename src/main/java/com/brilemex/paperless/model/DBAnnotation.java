/*
 * Names the table or column a type or field maps to, and is kept at runtime so reflection can read
 * it.
 */
package com.brilemex.paperless.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DBAnnotation {
	public String value() default "";
}
