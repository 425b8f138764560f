/*
 * Names a class and methods of it, for use in CACHEING_CLEAN.
 */
package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface cm {
	Class clazz();

	String[] method();
}
