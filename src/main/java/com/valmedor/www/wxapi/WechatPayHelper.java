// Stand-in for the WeChat Pay helper: the WeChat payment service cannot be had here, so no order
// is sent and every payment is answered as unpaid, through the same event 8 a real WeChat answer
// takes. Only a test may set answerPaid.
package com.valmedor.www.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valmedor.www.GroupsBaseActivity;

public class WechatPayHelper {

    public interface WechatPayListener {
        void onPayResult(boolean success, String message);
    }

    public static boolean answerPaid = false;

    private final GroupsBaseActivity activity;
    private final WechatPayListener listener;

    public WechatPayHelper(GroupsBaseActivity activity, WechatPayListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void pay(String subject, String body, String price, String orderId) {
        PayResp resp = new PayResp();
        resp.extData = orderId;
        resp.errCode = answerPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM;
        if (listener != null) {
            listener.onPayResult(answerPaid, answerPaid ? "支付成功" : "支付失败");
        }
        activity.handleEvent(8, resp);
    }
}
