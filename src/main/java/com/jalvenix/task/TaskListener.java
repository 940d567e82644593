/*
 * Callbacks from NetTask: onStart as a run begins, and onResult with the result, which can be
 * null.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;

public interface TaskListener {
	void onStart();

	void onResult(BaseContent result);
}
