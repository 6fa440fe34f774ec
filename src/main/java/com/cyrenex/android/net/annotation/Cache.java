package com.cyrenex.android.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 缓存注解，定义在服务方法的上面
 * 比如有一个获取公告的服务
 * 我们需要缓存这个服务的返回结果。
 * 
 * 则这个服务这么写：
 * <pre>
 * &#64;API
 * public interface TestService {
 * 
 * 		&#64;Cache(Cache.TRAVELERS_CACHE)
 * 		AnnounceResult getAnnounce(
 * 				&#64;APIParameter("lang") int lang,
 * 				&#64;APIParameter("limit") int limit);
 * }
 * 
 * </pre>
 * 
 * @see #TRAVELERS_CACHE
 * @see #INHABITANTS_CACHE
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface Cache {
	
	/**
	 * 表示缓存类型
	 * 
	 * @see #TRAVELERS_CACHE
	 * @see #INHABITANTS_CACHE 
	 * 
	 * @return
	 */
	public int value() default TRAVELERS_CACHE;
	
	/**
	 * 外来者
	 * 
	 * 这个类型的缓存表示这个缓存是存在服务端，服务端需要告知客户端这个缓存是否还有效。
	 * 服务端判断缓存还有效的话就会返回“未修改”，客户端这时候在自己的缓存里面把结果取出来。
	 * 
	 * 如果缓存过期了，那么服务端将返回最新的结果给客户端。
	 */
	public static final int TRAVELERS_CACHE = 0x0001;
	
	/**
	 * 定居者
	 * 
	 * 这个类型的缓存表示这个缓存被加载后常驻内存，客户端是否使用他不需要询问服务器。
	 */
	public static final int INHABITANTS_CACHE = 0x0002;
}
