package com.velnovel.android.mdm.engine.http;

import android.content.Context;

import com.velnovel.android.mdm.engine.http.HttpResult.ReportType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * A synchronous GET whose body is read up to a given length.
 */
public final class HttpRequest
{
    private final String url;
    private final int    timeoutMillis;
    
    public HttpRequest(Context context, String url, int timeoutMillis)
    {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
    }
    
    /**
     * Sends the GET on the calling thread and reads at most maxChars characters of the body.
     */
    public HttpResult executeLimited(int maxChars)
    {
        return exchange(url, timeoutMillis, null, null, maxChars);
    }
    
    /**
     * One request over java.net: a POST of postBody when it is given, else a GET. Redirects are
     * not followed, so a 3xx status reaches the caller. A failure is kept in the result, never
     * thrown.
     */
    static HttpResult exchange(String url, int timeoutMillis, ReportType requestType, String postBody, int maxChars)
    {
        HttpResult result = new HttpResult(requestType);
        HttpURLConnection connection = null;
        
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setInstanceFollowRedirects(false);
            
            if (postBody != null)
            {
                byte[] bytes = postBody.getBytes("UTF-8");
                
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            
            int responseCode = connection.getResponseCode();
            InputStream in = (responseCode < 400) ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            
            if (in != null)
            {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                int count;
                
                while (body.length() < maxChars && 
                        (count = reader.read(buffer, 0, Math.min(buffer.length, maxChars - body.length()))) != -1)
                {
                    body.append(buffer, 0, count);
                }
                
                reader.close();
            }
            
            result.responseCode = responseCode;
            result.body = body;
        }
        catch (SocketTimeoutException e)
        {
            result.timedOut = true;
            result.errorMessage = e.toString();
        }
        catch (IOException e)
        {
            result.errorMessage = e.toString();
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
        
        return result;
    }
}
