/*
 * Callback that receives a MessageListVO result together with a Context.
 */
package com.dornetor.sdk.base.toolbar;

import android.content.Context;

import com.dornetor.sdk.pgbase.data.MessageListVO;

public interface OnTaskCompleted {
	void taskCompleted(MessageListVO response, Context context);
}
