/*
 * Sends the prompt request under a fixed API name and version, and hands the answer, parsed into a
 * SecurityPromptBean, to the caller's listener.
 */
package com.calverex.security.prompt;

import com.calverex.smart.android.network.Business;

/**
 * Asks the cloud's prompt API for a SecurityPromptBean.
 */
public class SecurityPromptBusiness extends Business {

    private static final String API_SECURITY_PROMPT = "calverex.m.security.prompt";
    private static final String API_VERSION = "1.0";

    public void getPromptMessage(ResultListener<SecurityPromptBean> listener) {
        asyncRequest(API_SECURITY_PROMPT, API_VERSION, SecurityPromptBean.class, listener);
    }
}
