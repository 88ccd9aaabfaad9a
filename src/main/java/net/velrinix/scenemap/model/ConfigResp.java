/*
 * Server config reply; its inner Config is what BaseApplication.config holds.
 */
package net.velrinix.scenemap.model;

public class ConfigResp {
    public Config config;

    public static class Config {
        public String menu; // “我的”页第一行的名称
        public int vip;     // 1: VIP会员
    }
}
