package com.velnovel.android.mdm.engine.http;

/**
 * Hands each finished HTTP result back to the data reporter that sent the request.
 */
public final class ResultDispatcher
{
    private final DataReporter reporter;
    
    public ResultDispatcher(DataReporter reporter)
    {
        this.reporter = reporter;
    }
    
    public void addResponse(HttpResult result)
    {
        reporter.addResponse(result);
    }
}
