package com.velnovel.android.mdm.engine.http;

import android.content.Context;

import com.velnovel.android.mdm.engine.http.HttpResult.ReportType;

/**
 * An asynchronous POST: each execute sends its body on a new thread and hands the result to a
 * ResultDispatcher.
 */
public final class HttpPost
{
    private final String url;
    private final int    timeoutMillis;
    
    public HttpPost(Context context, String url, int timeoutMillis)
    {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
    }
    
    /**
     * Starts the POST of body. Returns false when its thread could not be started, in which case
     * no result will come.
     */
    public boolean execute(final ReportType requestType, final ResultDispatcher dispatcher, final String body)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                dispatcher.addResponse(HttpRequest.exchange(url, timeoutMillis, requestType, body, Integer.MAX_VALUE));
            }
        }, "HttpPost-" + requestType);
        
        try
        {
            thread.start();
        }
        catch (OutOfMemoryError e)
        {
            return false;
        }
        
        return true;
    }
}
