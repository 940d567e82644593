// Stand-in for the QQ connect SDK (com.tencent.tauth), which no registry serves: the result of a
// QQ screen.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError e);

    void onCancel();
}
