/*
 * Sends a multipart body by HTTP POST and turns the reply into a JSONObject, returning null if any
 * stage fails. postMultipart works in three stages: run the request and take the response stream,
 * read that stream fully into text, then parse the text. Each stage's result is kept in a static
 * field (iStream, json, jObj), so these fields are shared by every instance and keep the values of
 * the last call after it returns. Failures are logged and never rethrown, so callers only ever see
 * a JSONObject or null.
 */
package com.dravanor.data;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {	
	
		static InputStream iStream = null;
	    static JSONObject jObj = null;
	    static String json = "";
		
		/**
		 * Both timeouts are 10000 ms, so a dead host fails after about ten seconds at each phase,
		 * and text is treated as UTF-8.
		 */
		public JSONObject postMultipart( String url,String requestMethod,MultipartEntity reqEntity ) {
	        
	        try {
	            HttpParams httpParameters = new BasicHttpParams();
	            // Set the timeout in milliseconds until a connection is established.
	            // The default value is zero, that means the timeout is not used.
	            int timeoutConnection = 10000;
	            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            // Set the default socket timeout (SO_TIMEOUT) 
	            // in milliseconds which is the timeout for waiting for data.
	            int timeoutSocket = 10000;
	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	            
	            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(httpParameters, "utf-8");
	            
	            if(requestMethod == "POST"){
	            HttpClient httpClient = new DefaultHttpClient();            
	            HttpPost httpPost = new HttpPost(url);
	            httpPost.setEntity(reqEntity);
	            HttpResponse httpResponse =httpClient.execute(httpPost);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            // The response body stream is kept for the reading stage below, which consumes it
	            // and then closes it.
	            iStream = httpEntity.getContent();
	            }
	            } catch (UnsupportedEncodingException e) { 
	            e.printStackTrace();
	            Log.d("error", "Error in http connection "+e.toString());  
	            return null;
	        } catch (ClientProtocolException e) { 
	            e.printStackTrace();
	            Log.d("error", "Error in http connection "+e.toString());
	            return null;
	        } catch (ConnectTimeoutException e){
	            e.printStackTrace();
	            Log.e("Timeout Exception: ", e.toString());
	            return null;
	        }catch (IOException e) { 
	            e.printStackTrace();
	            Log.d("error", "Error in http connection "+e.toString());
	            return null;
	        }
	        try {
	            BufferedReader reader = new BufferedReader
	          (new InputStreamReader(iStream, "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                // readLine strips line endings, so one newline is added back per line; the
	                // text ends with a newline, which the JSON parser ignores as whitespace.
	                sb.append(line + "\n");
	            }
	            iStream.close();
	            json = sb.toString();
	        } catch (Exception e) {
	            Log.e("Buffer Error", "Error converting result " + e.toString());
	            return null;
	        }
	        // try parse the string to a JSON object
	        try {
	            // The text must be a single JSON object; an empty body or a top-level array throws
	            // JSONException and yields null.
	            jObj = new JSONObject(json);
	        } catch (JSONException e) {
	            Log.e("JSON Parser", "Error parsing data " + e.toString());
	            return null;
	        }
	        // return JSON object
	        return jObj;
	    }

}
