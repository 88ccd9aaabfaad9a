/*
 * Reply of the payment list call; PayActivity skips it when list is null.
 */
package net.velrinix.scenemap.model;

import java.util.List;

import net.velrinix.scenemap.bean.PayListBean;

public class PayListResp {
    public List<PayListBean> list;
}
