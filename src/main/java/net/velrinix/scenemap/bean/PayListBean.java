/*
 * Gson target for one record in a user's payment list.
 */
package net.velrinix.scenemap.bean;

public class PayListBean {
    public int paytotal; // 金额，单位分
    public int status;   // 1: 支付成功
    public String pay_time;
    public String create_time;
}
