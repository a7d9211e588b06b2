package com.velnovel.android.mdm.engine.http;

/**
 * The outcome of one HTTP request: its status code and body, or how it failed (a timeout or
 * another exception), and which kind of report it carried.
 */
public final class HttpResult
{
    /**
     * The kinds of request the reporter posts, so a reply can be matched to its request.
     */
    public enum ReportType
    {
        CHECK_IN,
        REPORT,
        REGISTER
    }
    
    private final ReportType    requestType;
    int                         responseCode    = -1;
    StringBuilder               body            = null;
    boolean                     timedOut        = false;
    String                      errorMessage    = null;
    
    HttpResult(ReportType requestType)
    {
        this.requestType = requestType;
    }
    
    public ReportType getRequestType()
    {
        return requestType;
    }
    
    /**
     * The HTTP status code, or -1 when no response was read.
     */
    public int getResponseCode()
    {
        return responseCode;
    }
    
    /**
     * True when a 2xx response was read in full.
     */
    public boolean isSuccess()
    {
        return errorMessage == null && responseCode >= 200 && responseCode < 300;
    }
    
    public boolean isTimedOut()
    {
        return timedOut;
    }
    
    /**
     * True when the request failed with an exception other than a timeout.
     */
    public boolean isException()
    {
        return errorMessage != null && !timedOut;
    }
    
    public String getErrorMessage()
    {
        return errorMessage;
    }
    
    /**
     * The response body, or null when none was read.
     */
    public StringBuilder getBody()
    {
        return body;
    }
    
    public String describe()
    {
        return requestType + " status=" + responseCode + 
                (body != null ? " body=" + body.length() + " chars" : "") + 
                (timedOut ? " timed out" : "") + 
                (errorMessage != null ? " error=" + errorMessage : "");
    }
}
