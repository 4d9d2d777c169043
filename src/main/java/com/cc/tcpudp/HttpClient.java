/*
 * Posts the given content, appended to a fixed URL, through HttpUtils.post.
 */
package com.cc.tcpudp;

import com.cc.utility.HttpUtils;

public class HttpClient
{
    private final static String url = "http://203.0.113.10:999/Hello.aspx";
    
    public static void send(String content)
    {
        HttpUtils.post(url + content, null, 2);
    }
}
