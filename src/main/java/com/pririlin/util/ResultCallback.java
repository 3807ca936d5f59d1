/*
 * Callback interface that hands one ChatMessage result back to its caller.
 */
package com.pririlin.util;

import com.pririlin.data.model.ChatMessage;

public interface ResultCallback {
    void onResult(ChatMessage result);
}
