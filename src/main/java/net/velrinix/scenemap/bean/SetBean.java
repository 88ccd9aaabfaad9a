/*
 * Pairs an icon resource id with a menu label.
 */
package net.velrinix.scenemap.bean;

public class SetBean {
    public int iconId;
    public String menuName;
}
