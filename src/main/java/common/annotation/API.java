/*
 * Runtime annotation on types or methods describing an exposed API: title, notes, version class,
 * deprecation, request interval and whether an access token is required.
 */
package common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import restcontroller.R;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface API {
	String title();

	String notes() default "";

	Class apiversion() default R.class;

	boolean deprecated() default false;

	/**
	 * 请求间隔时间（毫秒），-1时取1000毫秒
	 */
	long intervaltime() default -1;

	boolean accesstoken() default true;
}
