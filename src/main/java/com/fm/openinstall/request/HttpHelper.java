/*
 * Sends HTTPS POST requests through a TLS socket factory and wraps each outcome in an
 * ApkSigningReader. requestInstall and requestLink put the URL-encoded parameters in the query
 * string, send no body, and return the response text on HTTP 200, the status with the error body
 * otherwise, or the exception text. postCallback sends the same encoding as the request body and
 * only logs the result. Each call opens and disconnects its own connection, so nothing is shared
 * between calls.
 */
package com.fm.openinstall.request;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.fm.openinstall.model.Error;
import com.fm.openinstall.util.Logger;

/**
 * http 请求工具
 */
public final class HttpHelper {

	/** 请求install */
	public static ApkSigningReader requestInstall(String serverAddress, Map params) {
		HttpsURLConnection con = null;
		// Every path through the try or the catch replaces this value before it is returned.
		ApkSigningReader reader = new ApkSigningReader();
		try {
			// A non-String or null key or value makes encodeParams throw, and the catch below
			// turns that into an Error.EXCEPTION result.
			String query = encodeParams(params);

			con = (HttpsURLConnection) new URL(serverAddress + "?" + query).openConnection();
			con.setSSLSocketFactory(createSocketFactory());
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			// Only the connect phase is bounded, at 10000 ms.
			con.setConnectTimeout(10000);
			con.connect();

			// getResponseCode sends the request and waits for the status; the body is read from
			// the input stream on 200 and from the error stream otherwise.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String jsonStr = readStream(con.getInputStream());
				Logger.debug("OpenInstall > OpenInstallHttp", "remote-install jsonStr : " + jsonStr);
				reader = new ApkSigningReader(0, jsonStr);
			} else {
				int errorCode = con.getResponseCode();
				String errorStr = readStream(con.getErrorStream());
				Logger.error("OpenInstall > OpenInstallHttp", "remote-install error : " + errorStr);
				reader = new ApkSigningReader(Error.FAILURE, errorCode + " : " + errorStr);
			}

		} catch (Exception e) {
			String errorMsg = e.toString();
			Logger.error(errorMsg);
			reader = new ApkSigningReader(Error.EXCEPTION, errorMsg);
		} finally {
			// Runs after success, HTTP error and exception alike, releasing the connection.
			if (con != null) {
				con.disconnect();
			}
		}
		return reader;
	}


	/** 请求link */
	public static ApkSigningReader requestLink(String serverAddress, HashMap params) {
		// Follows the same steps and result rules as requestInstall; only the log text differs.
		HttpsURLConnection con = null;
		ApkSigningReader reader = new ApkSigningReader();
		try {
			String query = encodeParams(params);

			con = (HttpsURLConnection) new URL(serverAddress + "?" + query).openConnection();
			con.setSSLSocketFactory(createSocketFactory());
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setConnectTimeout(10000);
			con.connect();

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String jsonStr = readStream(con.getInputStream());
				Logger.debug("OpenInstall > OpenInstallHttp", "remote-link jsonStr : " + jsonStr);
				reader = new ApkSigningReader(0, jsonStr);
			} else {
				int errorCode = con.getResponseCode();
				String errorStr = readStream(con.getErrorStream());
				Logger.error("OpenInstall > OpenInstallHttp", "remote-link error : " + errorStr);
				reader = new ApkSigningReader(Error.FAILURE, errorCode + " : " + errorStr);
			}
		} catch (Exception e) {
			String errorMsg = e.toString();
			Logger.error(errorMsg);
			reader = new ApkSigningReader(Error.EXCEPTION, errorMsg);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return reader;
	}


	/**
	 * 使用POST请求提交Callback数据
	 * @param serverAddress 接口地址
	 * @param callbackData 回传数据
	 * @return Reader
	 */
	public static ApkSigningReader postCallback(String serverAddress, HashMap callbackData) {
		HttpsURLConnection con = null;
		// Returned unchanged on every path; the HTTP status and any exception only reach the log.
		ApkSigningReader r = new ApkSigningReader();
		try {
			// 组装参数
			String query = encodeParams(callbackData);

			// Unlike the two request methods, the parameters go in the body, not the URL.
			con = (HttpsURLConnection)new URL(serverAddress).openConnection();
			con.setSSLSocketFactory(createSocketFactory());
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");//使用POST请求
			con.setConnectTimeout(10000);// 设置连接超时时间
			con.connect();

			// POST请求
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is enough because URLEncoder
			// output is ASCII.
			out.writeBytes(query);
			out.flush();
			out.close();

			// 读取响应
			int httpCode = con.getResponseCode();

			if (httpCode == HttpURLConnection.HTTP_OK) {
				Logger.debug("OpenInstall > OpenInstallHttp", "CallBack Success");
			} else {
				Logger.debug("OpenInstall > OpenInstallHttp", "CallBack Error : HTTP_CODE = "+con.getResponseCode());
			}
		} catch(Exception e) {
			Logger.debug("OpenInstall > OpenInstallHttp", "CallBack Exception : "+e.getLocalizedMessage());
			return r;
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}
		return r;
	}


    /**
     * Joins entries as key=value with '&', each side URL-encoded as UTF-8, in the map's iteration
     * order; for {a: "x y", b: "1"} this may give "a=x+y&b=1". An empty map gives an empty string.
     */
    private static String encodeParams(Map params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for(Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            builder.append(URLEncoder.encode((String)entry.getKey(), "utf-8"));
            builder.append("=");
            builder.append(URLEncoder.encode((String)entry.getValue(), "utf-8"));
            builder.append("&");
        }
		
        String str = builder.toString();
        if (str.length()>0) {
            // Drops the '&' appended after the last pair.
            str = str.substring(0, str.length()-1);
        }
        return str;
    }


	/**
	 * Line breaks are dropped, so a multi-line body comes back joined into one line. Uses the
	 * platform default charset and closes the stream. A null stream, as getErrorStream gives for an
	 * error without a body, reads as "".
	 */
	private static String readStream(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuffer result = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}
		reader.close();
		return result.toString();
	}

	/** 创建https请求工厂，使用系统默认的证书校验 */
	private static SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// Passing three nulls makes init use the installed default key and trust managers and a
		// default SecureRandom.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, null, null);
		return ctx.getSocketFactory();
	}

}
