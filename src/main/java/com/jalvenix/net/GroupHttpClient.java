package com.jalvenix.net;

import android.os.Handler;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts to the server and hands back the answer's text. A status other than 200, or a request
 * that cannot be made, throws HttpStatusException and is also sent to the error handler, with
 * the exception as msg.obj and the status (-1 when there is none) as msg.what.
 */
public class GroupHttpClient
{
	private static final String BOUNDARY = "----GroupHttpClientBoundary";
	private static Handler errorHandler = null;

	public static void setErrorHandler(Handler handler)
	{
		errorHandler = handler;
	}

	/**
	 * Sends params as a UTF-8 form.
	 */
	public static String post(String url, List<? extends NameValuePair> params) throws HttpStatusException
	{
		StringBuilder body = new StringBuilder();
		for (NameValuePair param : params)
		{
			if (body.length() > 0)
				body.append('&');
			body.append(encode(param.getName())).append('=').append(encode(param.getValue()));
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		return send(url, "application/x-www-form-urlencoded; charset=UTF-8", bytes, null, null);
	}

	/**
	 * Sends the file's bytes as multipart form data, with one more form field. progressHandler, if
	 * given, gets the percent sent so far as msg.what.
	 */
	public static String upload(String url, String name, String value, File file, Handler progressHandler) throws HttpStatusException
	{
		String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n"
				+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";
		byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
		byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
		return send(url, "multipart/form-data; boundary=" + BOUNDARY, headBytes, new Object[] { file, tailBytes }, progressHandler);
	}

	/**
	 * Makes JSON text ready to parse: drops surrounding white space and a leading byte-order mark.
	 */
	public static String transform(String json)
	{
		if (json == null)
			return null;
		String text = json.trim();
		return text.startsWith("\uFEFF") ? text.substring(1).trim() : text;
	}

	private static String encode(String text)
	{
		try
		{
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * fileAndTail, when given, holds a File whose bytes follow head, then the closing bytes.
	 */
	private static String send(String url, String contentType, byte[] head, Object[] fileAndTail, Handler progressHandler) throws HttpStatusException
	{
		HttpURLConnection connection = null;
		try
		{
			File file = fileAndTail == null ? null : (File) fileAndTail[0];
			byte[] tail = fileAndTail == null ? new byte[0] : (byte[]) fileAndTail[1];
			long total = head.length + (file == null ? 0 : file.length()) + tail.length;

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			connection.setFixedLengthStreamingMode(total);

			OutputStream out = connection.getOutputStream();
			out.write(head);
			if (file != null)
			{
				InputStream in = new FileInputStream(file);
				try
				{
					byte[] buffer = new byte[8192];
					long sent = head.length;
					int lastPercent = -1;
					for (int read; (read = in.read(buffer)) > 0;)
					{
						out.write(buffer, 0, read);
						sent += read;
						int percent = (int) (sent * 100 / total);
						if (progressHandler != null && percent != lastPercent)
						{
							progressHandler.sendEmptyMessage(percent);
							lastPercent = percent;
						}
					}
				}
				finally
				{
					in.close();
				}
				out.write(tail);
			}
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new HttpStatusException("HTTP " + status + " from " + url, status);

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0;)
				answer.write(buffer, 0, read);
			in.close();
			return answer.toString("UTF-8");
		}
		catch (HttpStatusException e)
		{
			report(e);
			throw e;
		}
		catch (IOException | RuntimeException e)
		{
			HttpStatusException error = new HttpStatusException(url, e);
			report(error);
			throw error;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void report(HttpStatusException e)
	{
		Handler handler = errorHandler;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(e.getStatusCode(), e));
	}
}
