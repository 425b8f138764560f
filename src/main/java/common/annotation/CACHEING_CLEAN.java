/*
 * Runtime method annotation listing caches to clear, by class methods through cm, API versions,
 * API classes, table names and system apps; every list defaults to empty.
 */
package common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CACHEING_CLEAN {
	cm[] cms() default {};

	Class[] apiversions() default {};

	Class[] apiClass() default {};

	String[] tablename() default {};

	String[] systemapp() default {};
}
