/*
 * Blocking HTTP helpers send a url-encoded form POST, a plain GET or a multipart picture upload,
 * then read the whole reply as UTF-8 text and parse it into a JSONObject through parseStream. Each
 * public method is static, opens its own HttpURLConnection and disconnects it in a finally block
 * once the body is read. I/O and parse failures are printed or logged to Crashlytics, not thrown,
 * and reach callers only as a null return, so callers must check for null.
 */
package com.pririlin.server_side.net;

import android.util.Pair;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class sends and recieves JSON files from the server, allowing for usage with Strings and POST requests.
 *
 */
public final class JsonParser {

	private final String tag = "JSONParser";

	public JsonParser() {
	}

  /**
   * Writes params as the form body and returns the parsed reply. Errors while writing are only
   * logged, so the read stage still runs and decides the result, which is null when the reply
   * can't be read or parsed.
   */
  public static JSONObject postForm(String url, final List<Pair<String, String>> params) {

		URL finalUrl;

		//Create new URL with user given address
		try {
			finalUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			finalUrl = null;
		}

		HttpURLConnection connection = null;

		//Setup connection, input, and output streams for JSON
		try {
			connection = (HttpURLConnection) finalUrl.openConnection();
			connection.setReadTimeout(20*1000);
			connection.setConnectTimeout(15*1000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		//Try opening a connection with user given parameters
		try {
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			String postParams = encodeParams(params);
			writer.write(postParams);
			writer.flush();
			writer.close();
			os.close();
			// getOutputStream has already opened the connection, and URLConnection ignores
			// connect() on an open connection.
			connection.connect();
		} catch (IOException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		//Get resulting data and return the JSON parsed version.
		try {
			// getInputStream throws an IOException for HTTP error statuses, so an error reply
			// yields null rather than its JSON body.
			return parseStream(new BufferedInputStream(connection.getInputStream()));
		} catch (IOException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return null;
	}

  /**
   * Uses the connection's default GET method and timeouts. Any exception, including a malformed
   * URL, is printed and turns into a null return.
   */
  public static JSONObject get(String url) {
    HttpURLConnection urlConnection = null;
    JSONObject jObj = null;

    try {
      URL url1 = new URL(url);
      urlConnection = (HttpURLConnection) url1.openConnection();

      InputStream in = new BufferedInputStream(urlConnection.getInputStream());

      jObj = parseStream(in);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }

    return jObj;
  }

  /**
   * Posts a multipart form with the parts picture (empty), id, apikey and uploaded_file, the last
   * named id plus ".png". It streams input as the file body, closes input, and returns the parsed
   * reply or null.
   */
  public static JSONObject uploadPicture(String server, String id, String apiKey,
			FileInputStream input) {

		URL url = null;
		String twoHyphens = "--";
		// Each part opens with "--*****" and a CRLF, then its headers, a blank line and its value.
		String boundary = "*****";
		String lineEnd = "\r\n";
		int maxBufferSize = 1024;
		int bytesRead;
		int bytesAvailable;
		int bufferSize;
		HttpURLConnection connection = null;

		//Create new URL with user given address, then setup connection, input, and output streams for JSON
		try {
			url = new URL(server);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Cache-Control", "no-cache");
			// Request properties must be set before connect(), since URLConnection rejects them
			// afterwards with an IllegalStateException.
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			connection.connect();
			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

			//Write message
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"picture\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes("");
			outputStream.writeBytes(lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"id\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(id);
			outputStream.writeBytes(lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"apikey\"" + lineEnd);
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(apiKey);
			outputStream.writeBytes(lineEnd);

			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + id + ".png\"" + lineEnd);
			outputStream.writeBytes(lineEnd);

			// Copies in chunks of at most 1024 bytes, sized by available(). For example, 2500
			// bytes go as 1024, 1024 and 452; available() is then 0, a zero-length read returns 0,
			// and the loop stops. An empty file writes no bytes.
			bufferSize = Math.min(input.available(), maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			//Read File
			bytesRead = input.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead);
				bufferSize = Math.min(input.available(), maxBufferSize);
				bytesRead = input.read(buffer, 0, bufferSize);
			}
			input.close();

			outputStream.writeBytes(lineEnd);
			// The boundary followed by two hyphens closes the multipart body.
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			outputStream.flush();
			outputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		//Get resulting data and return the JSON parsed version.
		try {
			return parseStream(new BufferedInputStream(connection.getInputStream()));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			connection.disconnect();
		}
		return null;
	}

  /**
   * URL-encodes each key and value as UTF-8 and joins them as key=value with "&". For example,
   * ("id","7") and ("apikey","a b") give "id=7&apikey=a+b".
   */
  private static String encodeParams(final List<Pair<String, String>> params) throws UnsupportedEncodingException {
    final StringBuilder paramsTogether = new StringBuilder();
    boolean firstParam = true;

    for (final Pair<String, String> param : params) {
      if (firstParam) {
        firstParam = false;
      } else {
        paramsTogether.append("&");
      }
      paramsTogether.append(URLEncoder.encode(param.first, "UTF-8"));
      paramsTogether.append("=");
      paramsTogether.append(URLEncoder.encode(param.second, "UTF-8"));
    }
    return paramsTogether.toString();
  }

  /**
   * Reads the stream line by line, ending each line with "\n", closes it and parses the text. Any
   * read or parse failure yields null.
   */
  private static JSONObject parseStream(InputStream in) {
    JSONObject jObj = null;
    String json = "";

    //Read JSON
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
      in.close();
      // Assigned only after the whole stream is read, so a read failure midway leaves no partial
      // text to parse.
      json = sb.toString();
    } catch (Exception e) {
    }

    //Try parse JSON String to a JSON Object
    try {
      jObj = new JSONObject(json);
    } catch (JSONException e) {
    }
    return jObj;
  }

}
