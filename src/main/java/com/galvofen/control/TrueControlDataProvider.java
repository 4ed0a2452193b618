package com.galvofen.control;

import android.util.Base64;
import android.util.Log;

import com.galvofen.media.TrueMediaError;
import com.galvofen.media.TrueMediaServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class TrueControlDataProvider {

	public String Url = "";
	public String Id = "";
	public String Pswd = "";
	/**
	 * Timeouts are in milliseconds (10000 is 10 s) and are read when each request is made, so
	 * changing them after construction affects later requests.
	 */
	public int ConnectionTimeout = 10000;
	public int ReadTimeout = 10000;

	public static final int ONVIF_OK = 0;
	public static final int ONVIF_ERROR_CONNECTION = -3;
	public static final int ONVIF_ERROR_ETC = -9;
	public static final int ONVIF_ERROR_TIMEOUT = -2;
	public static final int ONVIF_ERROR_WRONG_IDPW = -1;


	public TrueControlDataProvider(String url, String ID, String PW) {

		int posProtocol = url.indexOf("://");

		String strProtocol = "http://";
		String strUrl = url;
		if (posProtocol != -1) {
			strProtocol = url.substring(0, posProtocol + 3);
			strUrl = url.substring(posProtocol + 3, url.length());
		}

		int posUserInUrl = strUrl.indexOf("@");

		// The ID and PW arguments are used only when both are non-empty and the URL has no '@'.
		// Credentials in the URL take precedence over the arguments. If only one argument is set,
		// Id and Pswd stay empty, so no Authorization header is sent.
		if(!ID.isEmpty() && !PW.isEmpty() && posUserInUrl == -1) {

			Id = ID;
			Pswd = PW;

		} else if(posUserInUrl != -1) {

			// credentials embedded in the URL as user:password@host
			int posUser = strUrl.substring(0, posUserInUrl).indexOf(":");
			// The first ':' before the '@' is taken as the user/password separator. With no ':'
			// there, the '@' part stays in Url unsplit.
			if(posUser != -1) {

				Id = strUrl.substring(0, posUser);
				Pswd = strUrl.substring(posUser + 1, posUserInUrl);

				strUrl = strUrl.substring(posUserInUrl + 1, strUrl.length());
				Log.e("Parser", Id);

			}
		}

		Url = strProtocol + strUrl;
	}

	public ArrayList<String> getResponse(final String query) {
		final ArrayList<String> ret = new ArrayList<String>();
		 
		try {
			// join() blocks the caller until the worker ends, so ret is complete when returned. An
			// empty Url makes getResponseImpl return null, which leaves ret empty.
			Thread data_thread = new Thread() {
				public void run() {
					ArrayList<String> r = getResponseImpl(query);
					if (r != null)
						ret.addAll(r);
				}
			};
			data_thread.start();	
			data_thread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			// the worker may still be filling ret, so the caller gets a list of its own
			Thread.currentThread().interrupt();
			return new ArrayList<String>();
		}
		return ret;
	}

	/**
	 * Requests Url + query and returns the response lines read so far.
	 * Sets TrueMediaServer.last_error on failure; returns null only when no URL is set.
	 */
	private ArrayList<String> getResponseImpl(String query) {

		// The shared error is set before anything else, so every call replaces the previous
		// request's result; only the branches below change it afterwards.
		TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;

		if(Url.isEmpty())
			return null;

		String sUrl = Url + query;

		Log.e("Player", Url + ", " + query +", "+ Id);

		ArrayList<String> lines = new ArrayList<String>();

		HttpURLConnection conn = null;
		BufferedReader input = null;
		
		try {

			URL url = new URL(sUrl);

			conn = (HttpURLConnection) url.openConnection();

			if(!Id.isEmpty() && !Pswd.isEmpty()) {

				String userCredentials = Id + ":" + Pswd;
				// Base64.DEFAULT ends its output with a newline, which trim() removes so the
				// header value stays on one line.
				String base64EncodedCredentials = Base64.encodeToString(
						userCredentials.getBytes("US-ASCII"), Base64.DEFAULT );
				conn.addRequestProperty ("Authorization", "Basic "
						+ base64EncodedCredentials.trim() );
			}

			conn.setConnectTimeout(ConnectionTimeout);
			conn.setReadTimeout(ReadTimeout);

			conn.connect();
			int responseCode = conn.getResponseCode();
			Log.e("Player", "getResponseCode " + responseCode);

			if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

				// retry once before reporting an authentication error
				conn.connect();
				responseCode = conn.getResponseCode();

				if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

					TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_AUTHENTICATION;
					return lines;
				}

			}
	
			InputStream responseStream;
			if((responseStream = conn.getInputStream()) == null) {
				
				TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
				return lines;
			}
			
			input = new BufferedReader(new InputStreamReader(responseStream));
	
			String inputLine;
			while ((inputLine = input.readLine()) != null) {
	
				lines.add(inputLine);
	
			}

			// List.toString() joins the lines as "[a, b]", so the checks below match text anywhere
			// in the body; a body "Error 1002" sets TVM_ERROR_AUTHENTICATION while the lines are
			// still returned.
			String errorCode = lines.toString();
			
			if(errorCode.indexOf("Error") >= 0) {		
				if(errorCode.indexOf("1001") >= 0 || errorCode.indexOf("1002") >= 0 
						|| errorCode.indexOf("1003") >= 0 || errorCode.indexOf("1004") >= 0) {
					
					TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_AUTHENTICATION;
					Log.e(this.getClass().getName(), "getResponse - Wrong Id/Password");
				}
			}

		} catch(SocketTimeoutException e) {
			
			TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_CONNECTION_TIMEOUT;
			Log.e(this.getClass().getName(), "SocketTimeout Exception occurred in getResponse");
			e.printStackTrace();
			return lines;

		} catch(ConnectException e) {
			
			TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_CONNECTION_FAILED;
			Log.e(this.getClass().getName(), "Connect Exception occurred in getResponse");
			e.printStackTrace();
			return lines;
			
		} catch(ProtocolException e) { 
			
			// A ProtocolException is reported as an authentication error rather than as bad
			// parameters.
			TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_AUTHENTICATION;
			Log.e(this.getClass().getName(), "Wrong Id/Password Exception occurred in getResponse");
			e.printStackTrace();
			return lines;

		} catch(Exception e) { 
		
			TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
			Log.e(this.getClass().getName(), "Exception occurred in getResponse");
			e.printStackTrace();
			return lines;
			
		} finally {
			// This also runs after a catch returns. The reader is closed before the connection is
			// dropped, and any failure here is only logged.
			try {

				if (input != null) {
					input.close();
				}

				if (conn != null) {
					conn.disconnect();
				}

			} catch(Exception e) {
			Log.e(this.getClass().getName(), e.getMessage());
				
			}
		}

		return lines;
	}
}
