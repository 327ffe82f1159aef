/*
 * Plain holder for a message exchanged over the network, with its sender, recipient, id and send
 * time. getPlainMessage parses message as JSON, takes its "data" field and passes it through
 * Utils.getDecrypted.
 */
package com.zendeto.landadex;

import org.json.JSONObject;

public class NetworkMessage {
    /**
     * The transient keyword keeps this parsed form out of Java serialization.
     */
    public transient JSONObject json;
    public String message, uuid, to, from;
    public long sent;

    public NetworkMessage() {
    }

    public String getPlainMessage() {
        String plainMessage = "";

        try {
            // If message is not valid JSON or decryption throws, an empty string is returned.
            JSONObject jsonMessage = new JSONObject(message);
            plainMessage = jsonMessage.optString("data", "");
            plainMessage = Utils.getDecrypted(plainMessage);
        } catch (Exception e) {
            Utils.logE("Error getting plain message from Network message -> " + e.getMessage());
        }

        return plainMessage;
    }

    public NetworkMessage(long sent) {
        this.sent = sent;
    }
}
