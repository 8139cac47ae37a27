/*
 * Fetches the URL from system property calverex.api.url with apiName and apiVersion as query
 * parameters on a new thread; any exception gives onFailure with null response and bean.
 */
package com.calverex.smart.android.network;

import com.calverex.smart.android.network.http.BusinessResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's network library: GET &lt;calverex.api.url&gt;?a=apiName&amp;v=apiVersion
 * on a thread of its own, the JSON answer {"success": bool, "result": {...}} read with Gson.
 */
public class Business {

    public interface ResultListener<T> {
        void onFailure(BusinessResponse businessResponse, T bean, String apiName);

        void onSuccess(BusinessResponse businessResponse, T bean, String apiName);
    }

    public <T> void asyncRequest(String apiName, String apiVersion, Class<T> beanClass, ResultListener<T> listener) {
        new Thread(() -> {
            BusinessResponse response = new BusinessResponse();
            T bean;
            try {
                URL url = new URL(System.getProperty("calverex.api.url") + "?a=" + URLEncoder.encode(apiName, "UTF-8")
                        + "&v=" + URLEncoder.encode(apiVersion, "UTF-8"));
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject answer = JsonParser.parseReader(reader).getAsJsonObject();
                    response.success = answer.get("success").getAsBoolean();
                    bean = new Gson().fromJson(answer.get("result"), beanClass);
                }
            } catch (Exception e) {
                listener.onFailure(null, null, apiName);
                return;
            }
            if (response.success) {
                listener.onSuccess(response, bean, apiName);
            } else {
                listener.onFailure(response, bean, apiName);
            }
        }).start();
    }
}
