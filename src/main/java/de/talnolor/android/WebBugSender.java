/*
 * sendWebBug checks ENABLE_WEBBUG and maps an event type to a configured path. It joins that path
 * to the configured host and fills in the app version. It then starts a thread whose run fetches
 * the URL and discards the body. Every failure, in building the URL or in fetching it, is
 * swallowed.
 */
package de.talnolor.android;

import de.talnolor.j2me.Talnolor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Web bug senders that handles sending to an individual page by first parsing the URL from the config
 * and then getting the result using a separate thread.
 */
public class WebBugSender implements Runnable
{
    private String url;
    
    private WebBugSender(String url)
    {
        this.url = url;
    }
    
    public static void sendWebBug(int type)
    {
        // A missing ENABLE_WEBBUG key or the value "0" disables sending.
        if (!Talnolor.config.containsKey("ENABLE_WEBBUG") || Talnolor.config.get("ENABLE_WEBBUG").equals("0"))
        {
            return;
        }
        
        try
        {
            String key;
            switch (type)
            {
            case 0:
                key = "URL_WEBBUG_INSTALL";
                break;
            case 1:
                 key = "URL_WEBBUG_CONNECTION";
                 break;
            case 2:
                key = "URL_WEBBUG_STATION_TABLE";
                break;
            case 3:
                key = "URL_WEBBUG_REALTIME";
                break;
            default:
                // Types other than 0 to 3 send nothing.
                return;
            }
            
            String host = (String) Talnolor.config.get("URL_WEBBUG_HOST");
            String path = (String) Talnolor.config.get(key);
            String url = substituteVersion(host + path);
            // One new thread per event, so the caller never waits on the network.
            new Thread(new WebBugSender(url)).start();
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }
    
    public static String substituteVersion(String url)
    {
        if (url.contains("<WBVERSION>"))
        {
            // Dots in the app version become hyphens: "a.b.c" is inserted as "a-b-c" wherever the
            // placeholder appears.
            return url.replace("<WBVERSION>", Talnolor.getAppVersion().replace('.', '-'));
        }
        else
        {
            return url;
        }
    }
    
    public void run()
    {
        InputStream is = null;
        try
        {
            URLConnection conn = new URL(url).openConnection();
            // Both timeouts are 10 seconds, so a stuck server ends the thread with an exception
            // rather than leaving it blocked forever.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            is = conn.getInputStream();
            
            // The body is read to the end and thrown away; only the request itself matters.
            byte[] buffer = new byte[1024];
            while (is.read(buffer) != -1);
        }
        catch (Exception e)
        {
            // Do nothing
        }
        finally
        {
            // The stream is closed whether reading finished or failed, and a close error is
            // ignored.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // Do nothing
                }
            }
        }
    }
}
