/*
 * Sends HTTP GET, POST, PUT and DELETE requests through one shared, pooled Apache HttpClient. For
 * GET, POST and PUT, the execute method builds the request and adds optional Basic auth. It then
 * arms a timer that aborts the request if execute has not returned within TIMEOUT ms, and returns
 * the open response. The *Bytes methods, directly or through an overload, call the matching
 * execute method, read the full body, turn any non-2xx status or other failure into HttpException,
 * and close the response. The *String methods convert those bytes with UTL.getString.
 */
package com.gb.common;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class HttpTools
{
   /**
    * Milliseconds before a pending request is aborted, so 60000 is one minute. The value is read
    * each time a timer is scheduled, so changing it affects only later requests.
    */
   public static int TIMEOUT  = 60000;
   
   public static final String CONTENTTYPE_JSON = "application/json";
   public static final String CONTENTTYPE_XML = "application/xml";
   public static final String CONTENTTYPE_GBBXML = "application/gbbxml";
   

   static final PoolingHttpClientConnectionManager _connectionManager = new PoolingHttpClientConnectionManager();
   static
   {
      // Allows at most 500 pooled connections overall and 500 / 10 = 50 to any single route.
      _connectionManager.setMaxTotal(500);
      _connectionManager.setDefaultMaxPerRoute(_connectionManager.getMaxTotal() / 10);
   }
   
   /**
    * Built once at class load on the pool above and never replaced; every request method here
    * sends through it via getHttpClient.
    */
   static CloseableHttpClient _httpclient = HttpClients.custom().setConnectionManager(_connectionManager).build();
   
   public final static CloseableHttpClient getHttpClient()
   {
      return _httpclient;
   }

   public static String getPoolStatus()
   {
      // Text form of the pool's total statistics, showing leased, pending, available and maximum
      // connections.
      return _connectionManager.getTotalStats().toString();
   }
   
   
   private static void addAuth(AbstractHttpMessage msg, String username, String password)
   {
      // Credentials are joined as user:password and encoded with the platform default charset; a
      // null password becomes the text "null".
      String str = Base64.encodeBase64String((username + ":" + password).getBytes());
      msg.addHeader(new BasicHeader("Authorization", "Basic " + str));
   }
   
   
   
   public static final String getString(String url)
   throws HttpException
   {
      // Null credentials leave out the Authorization header, since executeGet adds it only for a
      // non-empty username.
      return UTL.getString(getBytes(url, null, null));
   }
   
   public static final String getString(String url, String username, String password)
   throws HttpException
   {
      return UTL.getString(getBytes(url, username, password));
   }
   
   
   public static final byte[] getBytes(String url)
   throws HttpException
   {
      return getBytes(url, null, null);
   }

   /**
    * Returns the body for any 2xx status, or null when there is none (204); 3xx and above throw.
    * The body is read before the status check, so a failure such as 404 carries the response text
    * as its message. Errors with no HTTP status get code -1.
    */
   public static final byte[] getBytes(String url, String username, String password)
   throws HttpException
   {
      CloseableHttpResponse response = null;
      int responseCode = -1;
      try
      {
         response = executeGet(url, username, password);
         responseCode = response.getStatusLine().getStatusCode();

         // EntityUtils.toByteArray consumes the entity fully, which lets the pooled connection be
         // reused once the response is closed.
         byte[] data = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
         
         if (responseCode/100 != 2 )
            throw new HttpException(responseCode, data);
         else
            return data;
      }
      catch(HttpException ex1)
      {
         // Rethrown unchanged so the generic handler below does not rewrap it with code -1.
         throw ex1;
      }
      catch(Exception ex)
      {
         throw new HttpException(-1, "Http request error : "  + ex.getMessage(), ex);
      }
      finally
      {
         // An exception thrown from this finally block replaces whatever the try block returned or
         // threw, so a close failure surfaces as code -1.
         try {
            if (response != null)
               response.close();
         } catch (Exception e) {
            throw new HttpException(-1, e.getMessage(), e);
         }
      }
   }
   
   /**
    * Returns the response still open; the caller owns it and must close it, as getBytes does.
    */
   public static final CloseableHttpResponse executeGet(String url, String username, String password)
   throws Exception
   {
      String syncStr = "";
      HttpGet get = new HttpGet(url);
      
      if (username != null && username.length() > 0)
         addAuth(get, username, password);

      // The timer covers only execute, which returns once the response head arrives. Reading the
      // body afterwards in getBytes is not bounded by it.
      Timer timer = addTimer(get, syncStr);

      CloseableHttpResponse response = null;
      
      try
      {
         response = getHttpClient().execute(get);
      }
      finally
      {
         // Each request gets its own Timer thread. Cancelling it ends that thread and drops the
         // pending abort, and purge clears cancelled tasks from its queue.
         timer.cancel();
         timer.purge();
      }

      return response;
   }
   
   
   /**
    * Starts a new java.util.Timer, whose thread is not a daemon, and schedules one abort of the
    * request after TIMEOUT ms. Callers must cancel it once execute returns, which stops that
    * thread.
    */
   static Timer addTimer(final HttpRequestBase request, final String str)
   {
      Timer timer = new Timer();
      timer.schedule( new TimerTask()
      {
         @Override
         public void run()
         {
            // The abort runs while holding the monitor of str. Every caller passes the literal "",
            // which is interned, so all timeouts in this class lock the same object.
            synchronized(str)
            {
               request.abort();
            }
         }
      }, TIMEOUT);
      
      return timer;
   }
   

   public static final String postString(String url, String payload, String contentType)
   throws HttpException
   {  
      return UTL.getString(postBytes(url, payload, null, null, contentType));
   }
   
   public static final String postString(String url, String payload, String username, String password, String contentType)
   throws HttpException
   {
      return UTL.getString(postBytes(url, payload, username, password, contentType));
   }
   
   
   public static final byte[] postBytes(String url, Object payload, String contentType)
   throws Exception
   {
      return postBytes(url, payload, null, null, contentType);
   }
   
   public static final byte[] postBytes(String url, Object payload, String username, String password, String contentType)
   throws HttpException
   {
      CloseableHttpResponse response = null;
      int responseCode = -1;
      try
      {
         response = executePost(url, payload, username, password, contentType);
         responseCode = response.getStatusLine().getStatusCode();

         byte[] data = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());

         if (responseCode/100 != 2 )
            throw new HttpException(responseCode, data);
         else
            return data;
      }
      catch(HttpException ex1)
      {
         throw ex1;
      }
      catch(Exception ex)
      {
         throw new HttpException(-1, "Http request error : "  + ex.getMessage(), ex);
      }
      finally
      {
         try {
            if (response != null)
               response.close();
         } catch (Exception e) {
            throw new HttpException(-1, e.getMessage(), e);
         }
      }
   }
   
   public static final CloseableHttpResponse executePost(String url, Object payload, String username, String password, String contentType)
   throws Exception
   {
      String syncStr = "";
      HttpPost request = new HttpPost(url);
      HttpEntity entity;

      // The payload type decides the entity: String, byte[] and InputStream are wrapped, and null
      // sends no body. Any other type throws before the request is sent, and postBytes turns that
      // into an HttpException with code -1.
      if (payload == null)
      {
         entity = null;
      }
      else if (payload instanceof String)
      {
         entity = new StringEntity((String)payload);
      }
      else if (payload instanceof byte[])
      {
         entity = new ByteArrayEntity((byte[])payload);
      }
      else if (payload instanceof InputStream)
      {
         // An InputStreamEntity with no length given has unknown length, so it is sent with
         // chunked transfer encoding and can be sent only once.
         entity = new InputStreamEntity((InputStream)payload);
      }
      else
      {
         throw new Exception("Unknown payload type: " + payload.getClass().getName() + ". Supported: String, InputStream or byte[] ");
      }

      if (contentType == null)
         contentType = CONTENTTYPE_JSON;
      
      // HTTP header names are case-insensitive, so this lower-case spelling is equivalent to
      // Content-Type.
      request.addHeader("content-type", contentType);
      request.setEntity(entity);
      
      if (username != null && username.length() > 0)
         addAuth(request, username, password);
      
      Timer timer = addTimer(request, syncStr);
      
      CloseableHttpResponse response = null;
      
      try
      {
         response = getHttpClient().execute(request);
      }
      finally
      {
         timer.cancel();
         timer.purge();
      }
      
      return response;
   }
   
   
   public static final String putString(String url, String payload, String contentType)
   throws HttpException
   {
      return UTL.getString(putBytes(url, payload, null, null, contentType));
   }
   
   public static final String putString(String url, String payload, String username, String password, String contentType)
   throws HttpException
   {
      return UTL.getString(putBytes(url, payload, username, password, contentType));
   }
   
   
   public static final byte[] putBytes(String url, Object payload, String contentType)
   throws Exception
   {
      return putBytes(url, payload, null, null, contentType);
   }
   
   public static final byte[] putBytes(String url, Object payload, String username, String password, String contentType)
   throws HttpException
   {
      CloseableHttpResponse response = null;
      int responseCode = -1;
      try
      {
         response = executePut(url, payload, username, password, contentType);
         responseCode = response.getStatusLine().getStatusCode();

         byte[] data = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());

         if (responseCode/100 != 2 )
            throw new HttpException(responseCode, data);
         else
            return data;
      }
      catch(HttpException ex1)
      {
         throw ex1;
      }
      catch(Exception ex)
      {
         throw new HttpException(-1, "Http request error : "  + ex.getMessage(), ex);
      }
      finally
      {
         try {
            if (response != null)
               response.close();
         } catch (Exception e) {
            throw new HttpException(-1, e.getMessage(), e);
         }
      }
   }
   
   /**
    * Builds a PUT the same way executePost builds a POST: same payload types, JSON default content
    * type, auth and abort timer.
    */
   public static final CloseableHttpResponse executePut(String url, Object payload, String username, String password, String contentType)
   throws Exception
   {
      String syncStr = "";
      HttpPut request = new HttpPut(url);
      HttpEntity entity;
      
      if (payload == null)
      {
         entity = null;
      }
      else if (payload instanceof String)
      {
         entity = new StringEntity((String)payload);
      }
      else if (payload instanceof byte[])
      {
         entity = new ByteArrayEntity((byte[])payload);
      }
      else if (payload instanceof InputStream)
      {
         entity = new InputStreamEntity((InputStream)payload);
      }
      else
      {
         throw new Exception("Unknown payload type: " + payload.getClass().getName() + ". Supported: String, InputStream or byte[] ");
      }

      if (contentType == null)
         contentType = CONTENTTYPE_JSON;
      
      request.addHeader("content-type", contentType);
      request.setEntity(entity);
      
      if (username != null && username.length() > 0)
         addAuth(request, username, password);
      
      Timer timer = addTimer(request, syncStr);
      CloseableHttpResponse response = null;

      try
      {
         response = getHttpClient().execute(request);
      }
      finally
      {
         timer.cancel();
         timer.purge();
      }
      
      return response;
   }
   
   /**
    * Unlike the other execute methods, this adds no credentials and no timeout timer; the caller
    * receives the open response and must close it.
    */
   public final static CloseableHttpResponse executeDelete(String url)
   throws Exception
   {
      // Create a method instance.
      HttpDelete del = new HttpDelete(url);
      return getHttpClient().execute(del);
   }
   
   /**
    * Carries the HTTP status code alongside the message. The code is -1 for failures that produced
    * no status, such as connection errors, unsupported payloads or a failed close.
    */
   public static class HttpException extends Exception
   {
      private int _httpStatusCode;
      
      public HttpException(int statusCode, byte[] message)
      {
         this(statusCode, message, null);
      }
      
      public HttpException(int statusCode, byte[] message, Exception originalException)
      {
         // A null body gives a null message.
         this(statusCode, message == null ? null : UTL.getString(message), originalException);
      }
      
      public HttpException(int statusCode, String message, Exception originalException)
      {
         super(message, originalException);
         _httpStatusCode = statusCode;
      }
      
      public int getHttpStatusCode()
      {
         return _httpStatusCode;
      }
   }
   
}
