/*
 * Implements the rest/json wire format: requests go out as a URL-encoded form body, and responses
 * come back as JSON parsed with fastjson into the requested type, with server error fields turned
 * into exceptions.
 */
package com.cyrenex.android.net.connector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrenex.android.net.POPMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

public class RestFormatSupport implements DataFormatSupport {

	private void write(OutputStream out, byte[] buffer) throws IOException {
		out.write(buffer);
	}
	
	@Override
	public void serialize(final POPMessage msg, final OutputStream out)
			throws IOException {
		boolean begin = true;
		// Joins key=value pairs with & in the map's iteration order; strings are encoded directly
		// and other values as their JSON text, so {q: "a b", n: 3} gives q=a+b&n=3. An empty map
		// writes an empty body.
		for (Map.Entry<String, Object> entry : msg.params.entrySet()) {
			if (begin) {
				begin = false;
			} else {
				write(out, "&".getBytes());
			}
			write(out, URLEncoder.encode(entry.getKey(), "UTF-8").getBytes("UTF-8"));
			write(out, "=".getBytes());
			if (entry.getValue() instanceof String) {
				write(out, URLEncoder.encode(
						(String)entry.getValue(), "UTF-8").getBytes("UTF-8"));
			} else {
				write(out, URLEncoder.encode(JSON.toJSONString(
						entry.getValue()), "UTF-8").getBytes("UTF-8"));
			}
		}
	}

	@Override
	public Object deserialize(Class<?> resultType, byte[] rbuffer)
			throws Exception {
		Object result = 
				JSON.parseObject(new String(rbuffer, "UTF-8"), resultType);
		// A Map result holding both error_code and error_message is thrown as "code : message"; a
		// result with only one of them is returned as is.
		if (result instanceof Map) {
			Object code = ((Map<?,?>)result).get("error_code");
			Object msg = ((Map<?,?>)result).get("error_message");
			if (code != null && msg != null) {
				throw new Exception(code.toString()
						+ " : " + msg.toString());	
			}
		}
		return result;
	}
	
	@Override
	public String deserializeErrorMsg(int responseCode, byte[] rbuffer)
			throws Exception {
		JSONObject jsonObject = 
				JSON.parseObject(new String(rbuffer, "UTF-8"));
		// Returns null when the body has no error_message.
		return jsonObject.getString("error_message");
	}
}
