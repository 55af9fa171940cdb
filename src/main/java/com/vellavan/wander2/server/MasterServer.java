/*
 * Builds and sends one HTTP request from fields collected beforehand. The constructor fixes the
 * URL, method code and body encoding, then addFormField, addFilePart and addHeaderField fill three
 * maps. A finish method runs submit and consumes the response: POST, PUT and PATCH go through the
 * Apache HttpClient with a multipart body from getParam or a JSON body from getParamJSON, while
 * GET and DELETE use HttpURLConnection with parameters put into the query string by getParamGET.
 * finish_String returns the body as trimmed text and finish_save_file streams it to a file; both
 * throw IOException unless the status is 200 or 201, and all fields must be added before either is
 * called.
 */
package com.vellavan.wander2.server;

import com.vellavan.wander2.customs.HttpPatch;
import com.vellavan.wander2.model.TempeteObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterServer {
	/**
	 * Encoding codes passed as enc; ENC_JSON switches POST, PUT and PATCH bodies to JSON, and any
	 * other value gives a multipart body.
	 */
	public static int ENC_NONE = 0;
	public static int ENC_JSON = 1;
	/**
	 * Method codes matched by submit; a value outside 1 to 5 matches no branch, so submit returns
	 * status 0 with no stream and the finish methods throw IOException.
	 */
	public static int CON_TYPE_POST = 1;
	public static int CON_TYPE_GET = 2;
	public static int CON_TYPE_PUT = 3;
	public static int CON_TYPE_DELETE = 4;
	public static int CON_TYPE_PATCH = 5;
	/**
	 * Appended to the User-Agent header set in every branch of submit, before caller headers that
	 * may replace it.
	 */
	static String VERSION = "2.1.0";

	/**
	 * Assigned only in the GET and DELETE branches of submit, so for POST, PUT and PATCH it stays
	 * null and the finish methods skip disconnect.
	 */
	private HttpURLConnection httpConn ;
	/**
	 * Base URL; the GET and DELETE branches overwrite it with the query string appended.
	 */
	String server;
	
	private int connection_type;
	/**
	 * Caller headers, applied after the defaults in submit, so one with the same name as a default
	 * replaces it.
	 */
	private Map<String, String> header;
	/**
	 * Read only by getParam, so file parts are sent only with multipart POST, PUT and PATCH
	 * bodies.
	 */
	private Map<String,File> file_param;
	/**
	 * Values keyed by field name; getParam takes String, Integer and ArrayList, getParamGET takes
	 * String, Integer and String[], and both skip other types, while getParamJSON accepts any
	 * value.
	 */
	private Map<String, Object> param ;
	private int connection_enc;
	
	/**
	 * Uses ENC_NONE, so POST, PUT and PATCH bodies are multipart.
	 */
	public MasterServer(String requestURL,int connection_type) throws IOException {
		server = requestURL;
		this.connection_type=connection_type;
		this.connection_enc=ENC_NONE;
		header= new HashMap<>();
		param= new HashMap<>();
		file_param= new HashMap<>();
	}
	/**
	 * enc is only ever compared with ENC_JSON; any other value behaves as ENC_NONE.
	 */
	public MasterServer(String requestURL,int connection_type,int enc) throws IOException {
		server = requestURL;
		this.connection_type=connection_type;
		this.connection_enc=enc;
		header= new HashMap<>();
		param= new HashMap<>();
		file_param= new HashMap<>();
	}
	public void addFormField(String name, int value) {
		// Boxing to Integer lets the value pass the Integer checks in getParam and getParamGET.
		param.put(name, new Integer(value));
	}
    public void addFormField(String name, Object value) {
        // A repeated name replaces the earlier value, since the map keeps one entry per key.
        param.put(name, value);
    }

	public void addFilePart(String fieldName, File uploadFile) {
		file_param.put(fieldName, uploadFile);
	}
	public void addHeaderField(String name, String value) {
		header.put(name, value);
	}
	 
	/**
	 * Reads the body line by line, rejoining lines with a newline, then trims, which also strips
	 * whitespace at the body's own start and end; a response without an entity yields an empty
	 * string.
	 */
	public String finish_String() throws IOException {
		String response = "";
		HttpResult result= submit();
		
		if (result.status == HttpURLConnection.HTTP_OK || result.status == HttpURLConnection.HTTP_CREATED) {
			if(result.inputStream!=null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(result.inputStream));
				String line = null;
				while ((line = reader.readLine()) != null) {
					response += line + "\n";
				}
				reader.close();
			}
			if(httpConn!=null) {
				httpConn.disconnect();
			}
		} else {
			throw new IOException("Server returned non-OK status: " + result.status);
		}
		return response.trim();
	}
    /**
     * Copies the body into f in 2048-byte chunks, creating or overwriting the file; read returns
     * -1 at end of stream, which ends the loop.
     */
    public void finish_save_file(File f) throws IOException {
		HttpResult result= submit();
		if (result.status == HttpURLConnection.HTTP_OK || result.status == HttpURLConnection.HTTP_CREATED) {
			BufferedInputStream reader = new BufferedInputStream(result.inputStream);
			byte[] data = new byte[2048];
			int c = 0;

			FileOutputStream fos=new FileOutputStream(f);
			while ((c = reader.read(data, 0, data.length))>=0) {
				fos.write(data, 0, c);
			}


			fos.close();
			reader.close();

			if(httpConn!=null) {
				httpConn.disconnect();
			}
		} else {
			throw new IOException("Server returned non-OK status: " + result.status);
		}
    }

	/**
	 * Sends the request for connection_type and returns its status code with the unread body
	 * stream, which the caller reads and closes. The three Apache branches differ only in request
	 * class, the two HttpURLConnection branches only in method name.
	 */
	private HttpResult submit() throws IOException {
		HttpResult response= new HttpResult();
		if(connection_type==CON_TYPE_POST) {
			HttpClient client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(this.server);
			// JSON mode adds Accept and Content-type headers; multipart mode leaves the content
			// type to the entity.
			if(connection_enc==ENC_JSON) {
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("User-Agent", "CodeJava Agent "+VERSION);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setEntity(getParamJSON());
			} else {
				httpPost.setHeader("User-Agent", "CodeJava Agent "+VERSION);
				httpPost.setEntity(getParam());
			}

			// Runs after the defaults so caller headers override them.
			for(String key: header.keySet()) {
				String value=header.get(key);
				httpPost.setHeader(key,value);
			}
			HttpResponse httpResponse = client.execute(httpPost);
			response.status = httpResponse.getStatusLine().getStatusCode();
			// A response with no entity gives a null stream, which finish_String checks for.
			response.inputStream= httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null;
		} else if(connection_type==CON_TYPE_GET) {
			String p= getParamGET();
			if(p.length()>0) {
				server=server+"?"+p;
			}
			URL url = new URL(server);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("User-Agent", "CodeJava Agent "+VERSION);
			for(String key: header.keySet()) {
				String value=header.get(key);
				httpConn.setRequestProperty(key,value);
			}
			
			httpConn.setRequestMethod("GET");
			
			// getResponseCode sends the request and waits for the status line.
			response.status = httpConn.getResponseCode();
			response.inputStream=httpConn.getInputStream();
		} else if(connection_type==CON_TYPE_DELETE) {
			String p= getParamGET();
			if(p.length()>0) {
				server=server+"?"+p;
			}
			URL url = new URL(server);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("User-Agent", "CodeJava Agent "+VERSION);
			for(String key: header.keySet()) {
				String value=header.get(key);
				httpConn.setRequestProperty(key,value);
			}
			
			httpConn.setRequestMethod("DELETE");
			
			response.status = httpConn.getResponseCode();
			response.inputStream=httpConn.getInputStream();
		} else if(connection_type==CON_TYPE_PUT) {
			HttpClient client = new DefaultHttpClient();
			HttpPut httpPut = new HttpPut(this.server);
			if(connection_enc==ENC_JSON) {
				httpPut.setHeader("Accept", "application/json");
				httpPut.setHeader("User-Agent", "CodeJava Agent "+VERSION);
				httpPut.setHeader("Content-type", "application/json");
				httpPut.setEntity(getParamJSON());
			} else {
				httpPut.setHeader("User-Agent", "CodeJava Agent "+VERSION);
				httpPut.setEntity(getParam());
			}

			for(String key: header.keySet()) {
				String value=header.get(key);
				httpPut.setHeader(key,value);
			}
			HttpResponse httpResponse = client.execute(httpPut);
			response.status = httpResponse.getStatusLine().getStatusCode();
			response.inputStream= httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null;
		} else if(connection_type==CON_TYPE_PATCH) {
			HttpClient client = new DefaultHttpClient();
			HttpPatch httpPatch = new HttpPatch(this.server);
			if(connection_enc==ENC_JSON) {
				httpPatch.setHeader("Accept", "application/json");
				httpPatch.setHeader("User-Agent", "CodeJava Agent "+VERSION);
				httpPatch.setHeader("Content-type", "application/json");
				httpPatch.setEntity(getParamJSON());
			} else {
				httpPatch.setHeader("User-Agent", "CodeJava Agent "+VERSION);
				httpPatch.setEntity(getParam());
			}

			for(String key: header.keySet()) {
				String value=header.get(key);
				httpPatch.setHeader(key,value);
			}
			HttpResponse httpResponse = client.execute(httpPatch);
			response.status = httpResponse.getStatusLine().getStatusCode();
			response.inputStream= httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null;
		}
		
		return response;
	}
	/**
	 * Carries submit's outcome to the finish methods; status stays 0 when no branch ran.
	 */
	class HttpResult {
		public InputStream inputStream;
		public int status;
	}
	/**
	 * String and Integer values become one text part each, every String or Integer element of an
	 * ArrayList becomes its own part named key[] (a two-element list gives two key[] parts), and
	 * each file becomes a file part.
	 */
	private  MultipartEntity getParam()  {
		String value;
		MultipartEntity entity1 = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    try {
	    	
	    
	    for(String key:param.keySet()) {
	        Object value_obj = param.get(key);
	        if(value_obj instanceof String)  {
	            value = (String) value_obj;
	            entity1.addPart(key,new StringBody(value, Charset.forName("UTF-8")));
	        } else if(value_obj instanceof Integer)  {
	            value = ((Integer) value_obj).toString();
	            entity1.addPart(key,new StringBody(value, Charset.forName("UTF-8")));
	        } else if(value_obj instanceof ArrayList)   {
	            ArrayList os = (ArrayList) value_obj;
	            for (Object o : os)  {
	                if(o instanceof String)  {
	                    value=(String)o;
	                    entity1.addPart(key+"[]",new StringBody(value, Charset.forName("UTF-8")));
	                } else if(o instanceof Integer)  {
	                    value=((Integer)o).toString();
	                    entity1.addPart(key+"[]",new StringBody(value, Charset.forName("UTF-8")));
	                }
	            }
	        }
	    }
	    
	    for(String key:file_param.keySet()) {
	    	File uploadFile = file_param.get(key);
	    	entity1.addPart(key, new FileBody(uploadFile));
	    }
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }
	 
	    return entity1;
	}
	/**
	 * Lists become JSON arrays, TempeteObject values, also inside lists, are converted with
	 * toJSON, and other values go to JSONObject.put as they are. On JSONException or
	 * UnsupportedEncodingException it returns null, which submit passes to setEntity.
	 */
	private  StringEntity getParamJSON()  {
	    StringEntity result=null;
	    JSONObject holder = new JSONObject();
	    try {
			
		    for(String key:param.keySet()) {
		        Object value=param.get(key);
		        if(value instanceof List)  {
		        	JSONArray jsonArray = new JSONArray();
		        	List list=(List)value;
		        	for(Object o:list) {
		        		if(o instanceof TempeteObject) {
		        			jsonArray.put(((TempeteObject) o).toJSON());
		        		} else {
		        			jsonArray.put(o);
		        		}
		        	}
		            
		            holder.put(key,jsonArray);
		        } else if(value instanceof TempeteObject)   {
		            holder.put(key, ((TempeteObject)value).toJSON());
		        } else {
		        	holder.put(key, value);
		        }
		    }
		    
		    String r=holder.toString();
		    
			// The entity carries its own content type and charset, alongside the Content-type
			// header set in submit.
			result=new StringEntity(r, "application/json", "UTF-8");
			
			return result;
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }
	    return result;
	}
	/**
	 * Joins key=value pairs with &, URL-encoding each value as UTF-8 but not the key; a String[]
	 * adds one key[]=value pair per element. Example: {id=5, t=[a,b]} gives id=5&t[]=a&t[]=b, in
	 * HashMap iteration order.
	 */
	private String  getParamGET()  {
		String value;
		String result="";
		try {
		    for(String key:param.keySet()) {
		        Object value_obj = param.get(key);
		        if(value_obj instanceof String || value_obj instanceof Integer)  {
		        	value=value_obj.toString();
					String encodedUrl = URLEncoder.encode(value, "UTF-8");
					if(result.length()==0) {
						result=key+"=" + encodedUrl;
					} else {
						result=result+"&" + key+"=" + encodedUrl;
					}
		        } else if(value_obj instanceof String[])  {
		        	for(String r:(String[])value_obj) {
						if(result.length()==0) {
							result=key+"[]="+URLEncoder.encode(r, "UTF-8");
						} else {
							result=result+"&"+key+"[]="+URLEncoder.encode(r, "UTF-8");
						}
		        	}
		        }
		    }
		    return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
