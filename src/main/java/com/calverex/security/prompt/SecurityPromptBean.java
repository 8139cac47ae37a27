/*
 * Response body with a success flag and message pieces.
 */
package com.calverex.security.prompt;

import java.util.List;

/**
 * 安全提示bean
 */

public class SecurityPromptBean {
    public boolean success;
    public List<String> validateMsg;
}
