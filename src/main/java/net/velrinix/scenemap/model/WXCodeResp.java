/*
 * Order reply whose fields are copied one to one into a WeChat PayReq; the JSON key package maps
 * to packageValue.
 */
package net.velrinix.scenemap.model;

import com.google.gson.annotations.SerializedName;

// 微信支付 PayReq 所需字段
public class WXCodeResp {
    public String msg;
    public String appid;
    public String partnerid;
    public String prepayid;
    @SerializedName("package")
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;
}
