package com.cyrenex.android.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * defined API parameter name
 * 
 * @see API
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.PARAMETER})
public @interface APIParameter {

	/**
	 * define API parameter name
	 * 
	 * @return
	 */
	public String value() default "";
	
	/**
	 * true表示本参数是缓存key的一部分.
	 * @return
	 */
	public boolean cacheKey() default true;
}
