package com.calverex.security.prompt;

import androidx.annotation.Keep;

/**
 * <h2><b>SecurityPrompt</b></h2>
 */
@Keep
public interface ISecurityPrompt {
}
