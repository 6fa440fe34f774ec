package com.cyrenex.android.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * mark the method as an API method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE,ElementType.METHOD})
public @interface API {
	
	/**
	 * define API name
	 * 
	 * @return
	 */
	String value() default "";
	
	/**
	 * set transfer format
	 * 
	 * @return
	 */
	String protocol() default "";
}
