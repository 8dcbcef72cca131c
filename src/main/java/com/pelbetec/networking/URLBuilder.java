package com.pelbetec.networking;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Merges the query already in a URL with extra parameters and writes the query string again.
 */
public class URLBuilder {
    /**
     * Extra parameters win over same-named ones in url. build("/a/?x=1&y=2", {y=3}) gives
     * "/a?x=1&y=3", with pairs in HashMap order.
     */
    public static String build(String url, Parameters query_parameters) {
        if (url == null) {
            url = "";
        }

        //include any query parameters that may be in the url
        Parameters request_params = getQueryParameters(url);
        //override the extracted parameters with the query_parameters
        request_params = replaceParameters(request_params, query_parameters);
        //build the query string
        String params = buildQueryString(request_params);
        url = attachQueryString(url, params);

        return url;
    }

    public static Parameters getQueryParameters(String url) {
        Parameters params;

        params = new Parameters();


        // Only text after the first '?' is parsed.
        if (!url.contains("?") || //url does not contain additional parameters
                url.endsWith("?")) { //url ends with "?" and does not contain additional parameters
            return params;
        }

        //parse the parameters
        //get string that contains all parameters
        url = url.substring(url.indexOf("?") + 1);
        //get the parameter part as an array
        String[] arr = url.split("&");

        for (int i = 0; i < arr.length; i++) {
            String param_str = arr[i];
            String[] param_arr = param_str.split("=");

            // Pairs without exactly one '=' are dropped. "flag", "a=b=c" and "k=" all vanish,
            // since "k=" splits to one element.
            if (param_arr.length != 2) {
                continue;
            }

            String key = param_arr[0];
            String value = param_arr[1];

            //decode key
            try {
                // On a malformed escape the raw text is kept instead.
                key = URLDecoder.decode(key, "UTF-8");
            } catch (Exception ignored) {

            }
            //decode value
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {

            }

            params.put(key, value);
        }

        return params;
    }

    private static Parameters replaceParameters
            (Parameters query_parameters, Parameters overrider) {
        if (query_parameters == null) {
            query_parameters = new Parameters();
        }

        if (overrider == null) {
            overrider = new Parameters();
        }

        if (overrider.size() == 0) {
            return query_parameters;
        }

        //cycle through the overrider to put its items into the query_parameters
        for (Map.Entry<String, Object> entry : overrider.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            query_parameters.put(key, value);
        }

        return query_parameters;
    }

    private static String buildQueryString(Parameters query_parameters) {
        String params = new String();

        if (query_parameters != null &&
                query_parameters.size() > 0) {
            int last_index = query_parameters.size() - 1;
            int index = 0;
            for (Map.Entry<String, Object> entry : query_parameters.entrySet()) {
                String key = entry.getKey();
                // A null value becomes "null"; other objects, including File, use their toString.
                String value = String.valueOf(entry.getValue());

                //key, '=' and value
                try {
                    params += URLEncoder.encode(key, "UTF-8");
                    params += "=" + URLEncoder.encode(value, "UTF-8");
                } catch (Exception ignored) {

                }

                // The '&' depends on position only. An empty map gives an empty string, and the
                // URL then ends in "?".
                if (index < last_index) {
                    //attach '&'
                    params += "&";
                }

                //increment index
                index++;

            }
        }

        return params;
    }

    private static String attachQueryString(String link, String param_string) {
        // The old query is dropped because its pairs were already merged into param_string.
        if (link.contains("?")) {
            //remove url params
            link = link.substring(0, link.indexOf("?"));
        }

        // Only one trailing slash is removed: "/a//" becomes "/a/", and "/" becomes empty.
        if (link.endsWith("/")) {
            //remove trailing slash
            link = link.substring(0, link.lastIndexOf("/"));
        }

        // An empty link becomes "/", so build(null, null) returns "/?".
        if (TextUtils.isEmpty(link)) {
            link = "/";
        }

        //attach generated param_string
        link += "?" + param_string;

        return link;
    }
}
