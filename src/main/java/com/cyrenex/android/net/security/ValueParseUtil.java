/*
 * Converts a value held as a String, number, boolean, character, array, List or InputStream into
 * an instance of a requested class. parseValue is the entry point. It handles primitive targets
 * and values already of the target type itself. It then sends Strings to parseStringValue, arrays
 * to parseArrayValue and Lists to parseListValue, and finally wraps a lone value into a
 * one-element array or collection. The two helpers call back into parseValue or parseStringValue
 * for each element, so nested conversions recurse. Strings bound for arrays and maps may carry
 * JSON, read through JsonMapper, and the class holds no state.
 */
package com.cyrenex.android.net.security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;

/**
 * 对各种Object所持有的值的类型类型进行转换
 */
public final class ValueParseUtil {
	
    private ValueParseUtil() {
    }
    
    /**
     * Chunk size of 4096 bytes, used when parseValue drains an InputStream into a byte[].
     */
    private static final int BUFFER_SIZE = 1024 * 4;
    
    
    /**
     * Checks the target against each primitive and its wrapper in turn. The numeric cases use
     * valueOf, so a non-numeric string throws NumberFormatException. An empty string throws
     * StringIndexOutOfBoundsException at any charAt call below.
     */
    public static Object parseStringValue(String strValue, Class<?> toClass) {
    	if (String.class.equals(toClass)) {
    		return strValue;
    	}
    	if (short.class.equals(toClass) || Short.class.equals(toClass)) {
    		return Short.valueOf(strValue);
    	}
    	if (int.class.equals(toClass) || Integer.class.equals(toClass)) {
    		return Integer.valueOf(strValue);
    	}
    	if (long.class.equals(toClass) || Long.class.equals(toClass)) {
    		return Long.valueOf(strValue);
    	}
    	if (boolean.class.equals(toClass) || Boolean.class.equals(toClass)) {
    		return Boolean.valueOf(strValue);
    	}
    	if (float.class.equals(toClass) || Float.class.equals(toClass)) {
    		return Float.valueOf(strValue);
    	}
    	if (double.class.equals(toClass) || Double.class.equals(toClass)) {
    		return Double.valueOf(strValue);
    	}
    	if (byte.class.equals(toClass) || Byte.class.equals(toClass)) {
    		return Byte.valueOf(strValue);
    	}
    	if (char.class.equals(toClass) || Character.class.equals(toClass)) {
    		// Only the first character is kept, so "abc" gives 'a'.
    		return strValue.charAt(0);
    	}
    	// Covers Date and its subclasses, and a ParseException is rethrown unchecked.
    	if (Date.class.isAssignableFrom(toClass)) {
    		try {
				return DateUtil.parse(strValue);
			} catch (ParseException e) {
				throw new RuntimeException("解析Date默认值错误", e);
			}
    	}
    	// The first character picks the JSON path below: '[' for arrays, and '{' for maps and
    	// other objects.
    	char fc = strValue.charAt(0);
    	// 非array只支持json或其它自定格式字符串，不支持简单的字符串分割方式
    	if (toClass.isArray()) {
    		// A leading '[' is tried as JSON first, and any parse failure falls through to the
    		// rules below. A JSON array comes back as the array type asked for, such as int[].
    		if (fc == '[') {
    			try {
    				JsonNode n = JsonMapper.json2node(strValue);
    				if (n.isArray()) {
    					return JsonMapper.node2pojo(n, toClass);
    				} else if (n.isBinary()) {
    					return n.getBinaryValue();
    				}
    			} catch (JsonProcessingException e) {
    			} catch (IOException e) {
    			}
    		}
    		// Without usable JSON, the component type decides the format. "a,b" to String[] gives
    		// {"a","b"}, while "[a,b]" fails JSON parsing and splits into {"[a","b]"}.
    		Class<?> cComponentType = toClass.getComponentType();
    		if (String.class.equals(cComponentType)) {
    			// StringUtils.split treats adjacent commas as one separator, so "a,,b" gives two
    			// elements, not three.
    			return StringUtils.split(strValue, ',');
    		} else if (char.class.equals(cComponentType)) {
    			return strValue.toCharArray();
    		} else if (Character.class.equals(cComponentType)) {
    			char[] cc = strValue.toCharArray();
    			Character[] ccc = new Character[cc.length];
    			for (int i = 0; i < ccc.length; i++) {
    				ccc[i] = cc[i];
    			}
    			return ccc;
    		} else if (byte.class.equals(cComponentType)) {
    			// byte[] is read as Base64 text, not as characters, and invalid Base64 makes
    			// Base64.decode throw IllegalArgumentException.
    			return Base64.decode(strValue, Base64.DEFAULT);
    		} else if (Byte.class.equals(cComponentType)) {
    			Byte[] bb;
				byte[] bstr = Base64.decode(strValue, Base64.DEFAULT);
				bb = new Byte[bstr.length];
    			for (int i = 0; i < bb.length; i++) {
    				bb[i] = bstr[i];
    			}
    			return bb;
    		} else {
    			// Any other component type gives null, so int[] given "1,2" yields null.
    			return null;
    		}
    	} else if (Map.class.isAssignableFrom(toClass)) {
    		// Only a JSON object becomes a map; anything else, such as plain text or malformed
    		// JSON, gives null.
    		if (fc == '{') {
    			try {
        			JsonNode n = JsonMapper.json2node(strValue);
        			if (!n.isObject()) {
        				return null;
        			}
    				return JsonMapper.node2map(n);
    			} catch (JsonProcessingException e) {
    			} catch (IOException e) {
    			}
    		}
    		return null;
    	} else if (toClass.isAssignableFrom(String.class)) {
    		return strValue;
    	} else {
    		// Any other class gets the result of JsonMapper.node2map for a JSON object, not an
    		// instance of toClass, and null otherwise.
    		if (fc == '{') {
    			try {
        			JsonNode n = JsonMapper.json2node(strValue);
        			if (!n.isObject()) {
        				return null;
        			}
    				return JsonMapper.node2map(n);
    			} catch (JsonProcessingException e) {
    			} catch (IOException e) {
    			}
    		}
    		return null;
    	}
    }
    
    /**
     * Returns null for null input. A value that already fits the target is returned as it is. The
     * exception is the exact interfaces Collection, List, Set and Map, which get a fresh
     * order-keeping copy, so changes to the result leave the source collection as it was.
     */
    public static Object parseValue(Object value, Class<?> toClass) {
    	if (value == null) {
    		return null;
    	}
    	if (toClass.isPrimitive()) {
    		// Numbers are narrowed with Java's primitive conversions, so 300 to byte gives 44 and
    		// 3.9 to int gives 3.
    		if (Number.class.isInstance(value)) {
    			if (short.class.equals(toClass)) {
    				return ((Number) value).shortValue();
    			} else if (int.class.equals(toClass)) {
    				return ((Number) value).intValue();
    			} else if (long.class.equals(toClass)) {
    				return ((Number) value).longValue();
    			} else if (float.class.equals(toClass)) {
    				return ((Number) value).floatValue();
    			} else if (double.class.equals(toClass)) {
    				return ((Number) value).doubleValue();
    			} else if (byte.class.equals(toClass)) {
    				return ((Number) value).byteValue();
    			} else if (char.class.equals(toClass)) {
    				return (char)((Number) value).intValue();
    			} else if (boolean.class.equals(toClass)) {
    				// Only an integer part above zero counts as true: 2 is true, while 0, -1 and
    				// 0.7 are false.
    				return ((Number) value).intValue() > 0;
    			}
    		} if (Character.class.isInstance(value)) {
    			// A Character is reparsed as a one-letter string, so '7' to int gives 7, while 'x'
    			// to int throws NumberFormatException.
    			return parseStringValue(String.valueOf(value), toClass);
    		} else if (Boolean.class.isInstance(value)) {
    			if (boolean.class.equals(toClass)) {
    				return value;
    			}
    			// true maps to 1 and false to 0 for every numeric primitive, and char gets 'T' or
    			// 'F'.
    			short boolNum = (short) (Boolean.TRUE.equals(value) ? 1 : 0);
    			if (short.class.equals(toClass)) {
    				return boolNum;
    			} else if (int.class.equals(toClass)) {
    				return (int)boolNum;
    			} else if (long.class.equals(toClass)) {
    				return (long)boolNum;
    			} else if (float.class.equals(toClass)) {
    				return (float)boolNum;
    			} else if (double.class.equals(toClass)) {
    				return (double)boolNum;
    			} else if (byte.class.equals(toClass)) {
    				return (byte)boolNum;
    			} else if (char.class.equals(toClass)) {
    				return Boolean.TRUE.equals(value) ? 'T' : 'F';
    			}
    		}
    	} else {
    		// An instance check, so an object of a subclass or an implementing class also counts
    		// as a match.
    		if (toClass.isInstance(value)) {
    			if (Collection.class.equals(toClass)) {
    				return new ArrayList((Collection)value);
    			} else if (List.class.equals(toClass)) {
    				return new ArrayList((List)value);
    			} else if (Set.class.equals(toClass)) {
    				return new LinkedHashSet((Set)value);
    			} else if (Map.class.equals(toClass)) {
    				return new LinkedHashMap((Map)value);
    			}
    			return value;
    		}
    	}
    	// Reached when no direct match was found. A primitive target with a String value is
    	// converted here, so "12" for int gives 12.
    	Object obj = null;
        // 暂时无法对map类型进行转换
    	if (value instanceof String) {
    		obj = parseStringValue((String) value, toClass);
    	} else {
    		// Reads the whole stream. Only the in-memory buffer is closed here; the input stream
    		// is left open for the caller.
    		if ((value instanceof InputStream) && (toClass.equals(byte[].class))) {
    			InputStream in = (InputStream)value;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = in.read(buffer)) >= 0)
                        bos.write(buffer, 0, len);
                    return bos.toByteArray();
                } catch (IOException e) {
                    throw new IllegalArgumentException("read input stream error:" + e.getMessage(), e);
                } finally {
                    try { bos.close(); } catch (IOException e) { }
                }
    		}
        	// Arrays and Lists are converted by the helpers below; any other value leaves obj
        	// null.
        	if (value.getClass().isArray()) {
        		obj = parseArrayValue(value, toClass);
        	} else if (value instanceof List) {
        		obj = parseListValue((List)value, toClass);
        	}
    	}
    	// Fallback for values no converter handled. A value matching the array's component type is
    	// wrapped, so Integer 5 to Integer[] gives {5}.
    	if (obj == null) {
    		if (toClass.isArray()) {
    			Class<?> cComponentType = toClass.getComponentType();
    			if (cComponentType.isInstance(value)) {
    				obj = Array.newInstance(cComponentType, 1);
    				Array.set(obj, 0, value);
    				return obj;
    			}
    		} else{
    			// Only the exact interfaces List, Set and Collection get a one-element ArrayList
    			// or HashSet. A concrete class such as ArrayList leaves obj null and returns null.
    			if (Collection.class.isAssignableFrom(toClass)) {
    				if (List.class.equals(toClass)) {
    					obj = new ArrayList();
    				} else if (Set.class.equals(toClass)) {
    					obj = new HashSet();
    				} else if (Collection.class.equals(toClass)) {
    					obj = new ArrayList();
    				}
    				if (obj != null) {
    					((Collection)obj).add(value);
    					return obj;
    				}
    			} else if (!toClass.getName().startsWith("java")) {
    				throw new RuntimeException("Unimplemented");
    			}
    		}
    	}
    	return obj;
    }

    /**
     * Converts an array to another array, to a collection or, for a single element, to that
     * element.
     */
    private static Object parseArrayValue(Object value, Class<?> toClass) {
    	int len = Array.getLength(value);
    	if (toClass.isArray()) {
    		Class<?> cComponentType = toClass.getComponentType();
            Class<?> valueComponentType = value.getClass().getComponentType();
            // With the same component type, the very same array comes back, not a copy.
            if (cComponentType.equals(valueComponentType)) { return value; }
            // A widening element type, such as String[] to Object[], is copied into a new array of
            // the target type.
            if (cComponentType.isAssignableFrom(valueComponentType)) {
            	Object obj = Array.newInstance(cComponentType, len);;
            	System.arraycopy(value, 0, obj, 0, len);
            	return obj;
            }
            // String elements are parsed one by one, so {"1","2"} to int[] gives {1,2}, and
            // Array.set unboxes into the primitive array.
            if (valueComponentType.equals(String.class)) {
            	Object obj = Array.newInstance(cComponentType, len);
            	for (int i = 0; i < len; i++) {
            		Array.set(obj, i, parseStringValue((String)Array.get(value, i), cComponentType));
            	}
            	return obj;
            } 
            // Object[] elements go back through parseValue. Other pairs, such as int[] to long[],
            // fall through and end with null.
            if (valueComponentType.equals(Object.class)) {
            	Object obj = Array.newInstance(cComponentType, len);
            	for (int i = 0; i < len; i++) { Array.set(obj, i, parseValue(Array.get(value, i), cComponentType)); }
            	return obj;
            }
    	} else if (Collection.class.isAssignableFrom(toClass)) {
    		// Elements are added without conversion and are boxed when the source is a primitive
    		// array. A target other than exactly List, Set or Collection returns null.
    		Collection obj = null;
			if (List.class.equals(toClass)) {
				obj = new ArrayList<Object>();
			} else if (Set.class.equals(toClass)) {
				obj = new HashSet<Object>();
			} else if (Collection.class.equals(toClass)) {
				obj = new ArrayList<Object>();
			}
			if (obj != null) {
				for (int i = 0; i < len; i++) {
					obj.add(Array.get(value, i));
				};
			}
			return obj;
    	}
    	// A one-element array unwraps when its element type fits the target: {"a"} to String gives
    	// "a", and int[]{5} to int gives 5.
    	if (len == 1) {
    		Class<?> valueComponentType = value.getClass().getComponentType();
    		if (toClass.equals(valueComponentType) || toClass.isAssignableFrom(valueComponentType)) {
    			return Array.get(value, 0);
    		}
    	}
    	// 没有可转换的
    	return null;
    }
    
    /**
     * Converts a List to an array by running each element through parseValue, or to a List, Set or
     * Collection holding the same elements; other targets give null. A null element bound for a
     * primitive array makes Array.set throw IllegalArgumentException.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object parseListValue(List<?> value, Class<?> toClass) {
    	if (toClass.isArray()) {
    		Class<?> cComponentType = toClass.getComponentType();
    		Object obj;
        	int len = value.size();
        	obj = Array.newInstance(cComponentType, len);
        	for (int i = 0; i < len; i++) {
        		Array.set(obj, i, parseValue(value.get(i), cComponentType));
        	}
        	return obj;
    	} else if (Collection.class.isAssignableFrom(toClass)) {
    		Collection obj = null;
    		int len = value.size();
			if (List.class.equals(toClass)) {
				obj = new ArrayList<Object>();
			} else if (Set.class.equals(toClass)) {
				obj = new HashSet<Object>();
			} else if (Collection.class.equals(toClass)) {
				obj = new ArrayList<Object>();
			}
			if (obj != null) {
				for (int i = 0; i < len; i++) { obj.add(value.get(i)); }
			}
			return obj;
    	}
    	return null;
    }
}
