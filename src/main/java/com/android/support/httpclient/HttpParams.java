package com.android.support.httpclient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters: sent as the query string of a GET or as a UTF-8 form body of a POST.
 */
public class HttpParams {

    private static final String ENCODING = "UTF-8";

    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    /**
     * Numbers and other values travel as their String.valueOf text; a null key or value is left out.
     */
    public void put(String key, Object value) {
        if (key != null && value != null) {
            mParams.put(key, String.valueOf(value));
        }
    }

    public HttpEntity getEntity() {
        try {
            return new UrlEncodedFormEntity(getParamsList(), ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parameters as an encoded query string, e.g. "a=1&b=%E4%B8%AD".
     */
    public String getParamString() {
        return URLEncodedUtils.format(getParamsList(), ENCODING);
    }

    private List<NameValuePair> getParamsList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    @Override
    public String toString() {
        return getParamString();
    }
}
