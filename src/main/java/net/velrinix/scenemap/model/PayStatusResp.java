package net.velrinix.scenemap.model;

public class PayStatusResp {
    public int status; // 0: 未支付, 1: 已支付
}
