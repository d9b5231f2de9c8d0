/*
 * Holds three strings, ibKey, ibMessage and ibLink, with plain getters and setters. ConfigModel
 * keeps one instance. Each value stays null until set, since nothing here supplies a default.
 */
package com.welnera.radioworld.models;

public class IBModel {

    private String ibKey;
    private String ibMessage;


    private String ibLink;



    public String getIbKey() {
        return ibKey;
    }

    public void setIbKey(String ibKey) {
        this.ibKey = ibKey;
    }

    public String getIbMessage() {
        return ibMessage;
    }

    public void setIbMessage(String ibMessage) {
        this.ibMessage = ibMessage;
    }

    public String getIbLink() {
        return ibLink;
    }

    public void setIbLink(String ibLink) {
        this.ibLink = ibLink;
    }
}
