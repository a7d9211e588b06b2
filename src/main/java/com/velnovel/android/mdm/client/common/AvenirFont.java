/*
 * Maps each font choice to an asset path under fonts/. Default and AvenirRegular share one path,
 * so FontLoader's path-keyed cache gives them the same Typeface.
 */
package com.velnovel.android.mdm.client.common;

public enum AvenirFont
{
    Default("fonts/Avenir-Roman.ttf"),
    AvenirLight("fonts/Avenir-Light.ttf"),
    AvenirRegular("fonts/Avenir-Roman.ttf"),
    AvenirBold("fonts/Avenir-Heavy.ttf"),
    AvenirBlack("fonts/Avenir-Black.ttf");
   
    private final String fontPath;
 
    private AvenirFont(String path)
    {
        fontPath = path;
    }
 
    public final String getFontPath()
    {
        return fontPath;
    }
}
