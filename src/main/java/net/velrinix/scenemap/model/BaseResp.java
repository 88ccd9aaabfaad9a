/*
 * Server reply that carries only a message text.
 */
package net.velrinix.scenemap.model;

public class BaseResp {
    public String msg;
}
