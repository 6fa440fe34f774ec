/*
 * Downloads a URL over HttpURLConnection and passes the response stream to fileUtils to be written
 * as fileName under path, reporting 0 on success and -1 on failure.
 */
package com.cyrenex.android.location.impl.outloc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	private URL url = null;
	FileUtils fileUtils = new FileUtils();

	/**
	 * path and fileName are joined with no separator before deleteSDFile is called. The method
	 * returns -1 when write2SDFromInput returns null or any IOException is thrown, and 0
	 * otherwise.
	 */
	public int downfile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		try {
			fileUtils.deleteSDFile(path + fileName);

			inputStream = getInputStream(urlStr);
			if (fileUtils.write2SDFromInput(path, fileName, inputStream) == null) {
				return -1;
			} else {
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public InputStream getInputStream(String urlStr) throws IOException {
		InputStream inputStream = null;

		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// A malformed URL is printed and yields null instead of throwing, while connection and
			// HTTP error responses still throw IOException to the caller.
			inputStream = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return inputStream;
	}
}
