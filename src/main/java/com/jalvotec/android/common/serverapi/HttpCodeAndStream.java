/*
 * Holds one HTTP response's code, headers, request id and body stream, with the body readable once
 * as a cached string.
 */
package com.jalvotec.android.common.serverapi;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

public class HttpCodeAndStream {
    public String url;
    public String data;
    public InputStream  inputStream;
    public int code;
    public String xRequestId;
    public HashMap<String,String> headers = new HashMap<>();
    public String asString = null;

    public String asString()
    {
        if (asString != null)
            return asString;

        // \\A matches only the input start, so the single token is the whole stream; an empty
        // stream yields "".
        Scanner s = new Scanner(inputStream).useDelimiter("\\A");
        String res = s.hasNext() ? s.next() : "";
        try{inputStream.close();}catch(Exception e){}
        asString = res;
        return asString;
    }
}
