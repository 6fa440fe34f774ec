/*
 * Performs one signed HTTP POST for a POPMessage and hands the decoded result or the failure to a
 * FeedbackCallback, optionally through a client-side cache. call() picks the cached or uncached
 * path, and both end in doInvoke. doInvoke builds the connection with buildURLConection, writes
 * the body with the DataFormatSupport chosen by msg.protocol, and turns the response into an
 * InvokeResult. Cached entries carry a CacheDescription (expiry time plus ETag), so a stored
 * answer is reused while fresh and revalidated with If-None-Match afterwards. A 304 reply keeps
 * the stored bytes.
 */
package com.cyrenex.android.net.connector;

import android.util.Log;

import com.cyrenex.android.cache.CacheHelper;
import com.cyrenex.android.cache.ChocolateCache;
import com.cyrenex.android.net.FeedbackCallback;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.POPMessage;
import com.cyrenex.android.net.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class HttpConnectRequestCallable<T> implements Callable<T> {

	public static final String LOG_TAG = "POPClient.Http";

	/**
	 * Static protocol table keyed by msg.protocol; "rest" and "json" share one RestFormatSupport
	 * instance, and any other protocol makes doInvoke fail before a response is read.
	 */
	private static Map<String, DataFormatSupport> formatSupports
		= new HashMap<String, DataFormatSupport>();
	static {
		DataFormatSupport restFormatSupport = new RestFormatSupport();
		formatSupports.put("rest", restFormatSupport);
		formatSupports.put("json", restFormatSupport);
	}
	
	private final POPMessage msg;
	private final Class<T> resultType;
	private final FeedbackCallback<T> mCallback;
	/**
	 * Sent unchanged as the User-Agent header of every request.
	 */
	private final String ua;
	
	public HttpConnectRequestCallable(POPMessage msg,
			Class<T> resultType,
			FeedbackCallback<T> callback,
			String ua) {
		this.msg = msg;
		this.resultType = resultType;
		this.mCallback = callback;
		this.ua = ua;
	}
	
	/**
	 * Records request and response errors in the InvokeResult instead of throwing them: failures
	 * while connecting, writing or decoding become a RuntimeException in result.exception, and a
	 * status other than 200 or 304 becomes an IllegalStateException there. A non-null key asks for
	 * cache metadata, and a cacheObject whose description holds an etag makes the request
	 * conditional. Only errors while closing in the finally block escape as exceptions.
	 */
	private InvokeResult doInvoke(String key, ChocolateCache.CacheObject cacheObject) throws Exception {
		HttpURLConnection urlConnection = null;
		
		InvokeResult result = new InvokeResult();
		InputStream in = null;
		OutputStream out = null;
		try {
			long totalStartTime = System.currentTimeMillis();
			urlConnection = buildURLConection();
			
			if (cacheObject != null && cacheObject.mDescription != null) {
				CacheDescription cacheDescription =
						new CacheDescription(cacheObject.mDescription);
				if (cacheDescription.etag != null
						&& cacheDescription.etag.length() > 0) {
					String etag = cacheDescription.etag;
					// Must be added before connect(), after which HttpURLConnection rejects new
					// request properties; a bare tag abc is sent as W/"abc", while "abc" or
					// W/"abc" is sent unchanged.
					urlConnection.addRequestProperty("If-None-Match",
							etag.startsWith("\"") || etag.startsWith("W/") ? etag : "W/\"" + etag + "\"");
				}
			}
			
			urlConnection.connect();
			// The body goes through the counting wrapper, so its size is reported when the stream
			// is closed in the finally block.
			out = new BufferedOutputStream(new NetworkFlowStat.OutputStreamWrapper(urlConnection.getOutputStream()));
			
			DataFormatSupport formatSupport = formatSupports.get(msg.protocol);
			if (formatSupport == null) {
				throw new IllegalArgumentException("Unsport Data Format: " + msg.protocol);
			}
			formatSupport.serialize(msg, out);
			out.flush();

			Log.d(LOG_TAG, "StatusCode: " + urlConnection.getResponseCode());
			int responseCode = urlConnection.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				Map<String, List<String>> headers = urlConnection.getHeaderFields();
				if (key != null){
					String eTag = null;
					String timeoutValue = null;
					
					// Only the first ETag value is kept; it is stored with the response so a later
					// request can send it back as If-None-Match.
					List<String> eTags = headers.get("ETag");
					if (eTags != null && eTags.size() > 0) {
						eTag = eTags.get(0);
					}
					headers = urlConnection.getHeaderFields();
					NetworkFlowStat.countSize(headers);

					List<String> cacheControls=headers.get("Cache-Control");
					if (cacheControls != null && cacheControls.size() > 0) {
						timeoutValue = cacheControls.get(0);
						// Only a first Cache-Control value starting with max-age= gives an expiry:
						// "max-age=300, private" yields "300", so timeout is now plus 300000 ms.
						// Any other directive, or none, leaves timeout 0, which the cache reader
						// treats as expired. A non-numeric age makes parseInt throw, and that ends
						// up in result.exception.
						if (timeoutValue.startsWith("max-age=")) {
							timeoutValue = timeoutValue.substring(8).split(",")[0].trim();
						} else {
							timeoutValue = null;
						}
					}
					long timeout = 0;
					if(timeoutValue != null && timeoutValue.length() > 0){
						timeout = System.currentTimeMillis()+Integer.parseInt(timeoutValue)*1000L;
					}	
				
					result.cacheDescription =
							new CacheDescription(timeout, eTag);
				}
				
		        in = new BufferedInputStream(new NetworkFlowStat.InputStreamWrapper(urlConnection.getInputStream()));
				byte[] rbuffer = readStream(in);
				// Decoding errors, including a body the format support rejects for its error
				// fields, are caught below and reported through result.exception.
				result.result = formatSupport.deserialize(resultType, rbuffer);
				
				break;
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				Log.e(LOG_TAG, " http response NOT_MODIFIED");
				headers = urlConnection.getHeaderFields();
				NetworkFlowStat.countSize(headers);
				
				// A 304 is not searched for an ETag, so etag stays null here; loadAndBuildCache
				// pairs the new timeout with the etag from the stored description.
				if (key != null){
					String etag = null;
					String timeoutValue = null;
					List<String> cacheControls=headers.get("Cache-Control");
					if (cacheControls != null && cacheControls.size() > 0) {
						timeoutValue = cacheControls.get(0);
						if (timeoutValue.startsWith("max-age=")) {
							timeoutValue = timeoutValue.substring(8).split(",")[0].trim();
						} else {
							timeoutValue = null;
						}
					}
					long timeout = 0;
					if(timeoutValue != null && timeoutValue.length() > 0){
						timeout = System.currentTimeMillis()+Integer.parseInt(timeoutValue)*1000L;
					}
					result.cacheDescription =
							new CacheDescription(timeout, etag);
		        }
				result.notModified = true;
		        break;
			default:
				Log.e(LOG_TAG, " http response code : " + responseCode);
				// The error body, if any, only enriches the exception message; an absent or empty
				// body leaves errMsg empty.
				InputStream errStream = urlConnection.getErrorStream();
				String errMsg = "";
				if(errStream != null){
					byte[] erbuffer = 
							readStream(new NetworkFlowStat.InputStreamWrapper(errStream));
					if(erbuffer != null && erbuffer.length>0){
						errMsg =  formatSupport.deserializeErrorMsg(responseCode, erbuffer);
					}
				}
				
				result.exception = new IllegalStateException("HTTP_STATUS  " + responseCode + " errorMsg: " + errMsg);
				// Returning inside the switch still runs the finally block, so streams and the
				// connection are released.
				return result;
			}
		} catch (Exception e) {
			// Keeps the original as the cause so call() can rethrow it from loadAndBuildCache or
			// pass it to failed().
			result.exception = new RuntimeException(e.getMessage(), e); 
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}
	
	@Override
	public T call() throws Exception {
		try{
			// Caching needs a positive cacheType and a cacheKey; the key is prefixed with the
			// device id, so the same call from different devices uses different entries.
			if (msg.cacheType > 0 && msg.cacheKey != null) {
				String key = msg.deviceId() + ":" + msg.cacheKey;
				@SuppressWarnings("unchecked")
				T result = (T) CacheHelper.getOrLoad(key, msg.cacheType,
						new CacheHelper.CacheDataLoader() {
					@Override
					public Object buildData(ChocolateCache.CacheObject cacheObject) {
						// Returns the stored object only when refreshCache is off and the entry
						// has data and a timeout still in the future; otherwise null, and
						// unreadable bytes also give null through readObject.
						if (msg.policy.refreshCache) {
							return null;
						}
						if (cacheObject != null
								&& cacheObject.mDescription != null
								&& cacheObject.mData != null) {
							CacheDescription cacheDescription =
									new CacheDescription(cacheObject.mDescription);
							// cached data is used only while it has not expired
							if (cacheDescription.timeout > 0
									&& cacheDescription.timeout > System.currentTimeMillis()) {
								return readObject(cacheObject.mData);
							}
						}
						return null;
					}

					@Override
					public CacheHelper.ResultAndCache loadAndBuildCache(String key,
							ChocolateCache.CacheObject cacheObject) throws Exception {
						// Any failure recorded by doInvoke is rethrown so it reaches the outer
						// catch and mCallback.failed.
						InvokeResult iresult = doInvoke(key, cacheObject);
						
						if (iresult.exception != null) {
							throw iresult.exception;	
						}
						CacheHelper.ResultAndCache resultAndCache = new CacheHelper.ResultAndCache();
						
						// A 304 is expected only after If-None-Match was sent, which needed a
						// stored cacheObject with an etag, so cacheObject is used without a null
						// check; the stored bytes are kept and only the expiry is renewed.
						if (iresult.notModified){
							resultAndCache.result = readObject(cacheObject.mData);
							if (resultAndCache.result == null) {
								throw new IllegalStateException("cached data of " + key + " cannot be read");
							}
							resultAndCache.cacheObject = new ChocolateCache.CacheObject();
							resultAndCache.cacheObject.mData = cacheObject.mData;
							// the 304's fresh max-age, with the etag it confirmed
							resultAndCache.cacheObject.mDescription = new CacheDescription(iresult.cacheDescription.timeout,
									new CacheDescription(cacheObject.mDescription).etag).toBytes();
						} else {
							// A fresh result is stored as Java-serialized bytes, so the result
							// type must be Serializable; if writeObject throws, the caller gets
							// failed() instead of the result.
							ByteArrayOutputStream bostream =
									new ByteArrayOutputStream();
							ObjectOutputStream ostream =
									new ObjectOutputStream(bostream);
							try {
								ostream.writeObject(iresult.result);
								ostream.flush();
								resultAndCache.result = iresult.result;
								resultAndCache.cacheObject = new ChocolateCache.CacheObject();
								resultAndCache.cacheObject.mData = bostream.toByteArray();
								// cacheDescription is set on this path because doInvoke received a
								// non-null key.
								resultAndCache.cacheObject.mDescription =
										iresult.cacheDescription.toBytes();
							} finally {
								ostream.close();
								bostream.close();
							}
						}
						return resultAndCache;
						
					}
				});
				mCallback.feedbackBody(result);
			} else {
				// No key and no stored entry, so no conditional header is sent and no cache
				// metadata is collected.
				InvokeResult iresult = doInvoke(null, null);
				if (iresult.exception != null) {
					mCallback.failed(iresult.exception);	
				} else {
					mCallback.feedbackBody((T) iresult.result);	
				}
			}
		} catch (Exception ex) {
			mCallback.failed(ex);
		}
		// The outcome reaches the caller only through mCallback; call() itself always returns
		// null.
		return null;
	}
	
	/**
	 * Outcome of doInvoke; cacheDescription is filled only when a key was given and the status was
	 * 200 or 304, and notModified marks a 304.
	 */
	private static class InvokeResult {
		Object result;
		Exception exception;
		CacheDescription cacheDescription;
		boolean notModified;
	}
	
	/**
	 * Cache metadata: 8 bytes of big-endian timeout followed by the UTF-8 etag.
	 */
	private static class CacheDescription {
		long timeout;
		String etag;
		
		/**
		 * Reads the layout written by toBytes: bytes 00 00 00 00 00 00 01 2C followed by abc give
		 * timeout 300 and etag abc. Fewer than 8 bytes leave timeout 0 and etag null, and exactly
		 * 8 leave etag null.
		 */
		public CacheDescription(byte[] bytes) {
			if (bytes.length >= 8) {
				for (int ix=0; ix<8; ix++) {
					timeout <<= 8;
					timeout |= (bytes[ix] & 0xff);
				}
				if (bytes.length > 8) {
					try {
						etag = new String(bytes, 8, bytes.length - 8, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
		
		public CacheDescription(long timeout, String etag) {
			this.timeout = timeout;
			this.etag = etag;
		}
		
		/**
		 * Writes the timeout big-endian into the first 8 bytes, shifting by 56 for byte 0 down to
		 * 0 for byte 7, then appends the UTF-8 etag; a null etag gives just the 8 timeout bytes.
		 */
		public byte[] toBytes() {
			byte[] result = null;
			if (etag != null) {
				try {
					byte[] bytes = etag.getBytes("UTF-8");
					result = new byte[8 + bytes.length];
					System.arraycopy(bytes, 0, result, 8, bytes.length);
				} catch (UnsupportedEncodingException e) {
				}
			}
			if (result == null) {
				result = new byte[8];
			}
			for (int ix=0; ix<8; ix++) {
				int offset = 64 - (ix + 1) * 8;
				result[ix] = (byte) ((timeout >> offset) & 0xff);
			}
			return result;
		}
	}
	
	/**
	 * Any failure, such as corrupt or incompatible bytes, returns null instead of throwing;
	 * callers treat null as unusable data.
	 */
	private Object readObject(byte[] data) {
		ByteArrayInputStream bistream = new ByteArrayInputStream(data);
		ObjectInputStream istream = null;
		try {
			istream = new ObjectInputStream(bistream);
			return istream.readObject();
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				bistream.close();
				if (istream != null) {
					istream.close();
				}
			} catch (IOException ex) {}
		}
	}
	
	private HttpURLConnection buildURLConection() throws IOException {
		HttpURLConnection urlConnection = null;
		
		POPClientPolicy policy = msg.policy;
		String api = msg.name;
		if (policy != null && api != null) {
			if (policy.serverHost == null) {
				throw new IllegalArgumentException("Server Host cannot be null");
			}
			if (policy.serverHost.indexOf("://") > 0) {
				throw new IllegalArgumentException("Server Host is wrong: " + policy.serverHost);
			}
			String path =  "/" + msg.protocol + "/" + api + "/"
					+ ((policy.appKey == null) ? msg.client.policy.appKey : policy.appKey) + "/"
					+ msg.deviceId();
			try {
				// Signs the path and msg.params with the policy's key and secret; if signing
				// throws, the error is logged and the request goes out without _sign.
				String sign =
						SecurityUtil.buildSignature(path, msg.params, policy.appKey, policy.appSecret);
				path = path + "?_sign=" + sign;
			} catch (Exception ex) {
				Log.e(LOG_TAG, "SecurityUtil.buildSignature", ex);
			}

	        String urlStr = "http://" + ((policy.serverHost == null) ? msg.client.policy.serverHost : policy.serverHost)
	        		+ ":" + ((policy.port <= 0) ? msg.client.policy.port : policy.port)
	        		+ path;
	        Log.d(LOG_TAG, urlStr);
	        URL url = new URL(urlStr);
	        urlConnection = (HttpURLConnection)url.openConnection();
	        
	        // setDoOutput allows the output stream for the form body; all of these settings must
	        // happen before connect() in doInvoke.
	        urlConnection.setDoOutput(true);
	        urlConnection.setReadTimeout(policy.readTimeout);
	        urlConnection.setConnectTimeout(policy.connTimeout);
		    urlConnection.setRequestProperty("User-Agent", ua);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
		    urlConnection.setRequestProperty("Connection", "keep-alive");
		    urlConnection.setRequestMethod("POST");
		}
		return urlConnection;
	}
	
	private void writeStream(OutputStream out) {
	}
	
	/**
	 * Reads to end of stream in 1024-byte chunks and returns everything, possibly an empty array;
	 * the stream is always closed here, which for a counting wrapper also reports its size.
	 */
	private byte[] readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		try {
			int readCount = -1;
			//总共读取多长字数
			long totalBytesRead = 0;
			byte[] buffer = new byte[1024];
			while ((readCount = inputStream.read(buffer)) >= 0) {
				ostream.write(buffer, 0, readCount);
				totalBytesRead += readCount;
			}
			return ostream.toByteArray();
		} catch (Exception e) {
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
