/*
 * Envelope of one network message with id, sender, receiver and send time; its message text is
 * JSON that wraps an encrypted payload.
 */
package com.landadex.champion;

import org.json.JSONObject;

public class NetworkMessage {
    public String uuid;
    public String message;
    public String from;
    public String to;
    public long sent;


    /**
     * Marked transient, so serializers that honour the modifier leave it out.
     */
    public transient JSONObject json;

    public NetworkMessage() {
    }

    public NetworkMessage(long sent) {
        this.sent = sent;
    }

    /**
     * Reads the data field of message and decrypts it; bad JSON or a decryption error yields an
     * empty string.
     */
    public String getPlainMessage(){
        String encryptedMessage = "";
        try {
            JSONObject msgData = new JSONObject(this.message);
            encryptedMessage = msgData.optString("data", "");
            return Utils.getDecrypted(encryptedMessage);
        }catch (Exception e){
            Utils.logE("Error getting plain message from Network message -> " + e.getMessage());
        }
        return "";
    }
}
