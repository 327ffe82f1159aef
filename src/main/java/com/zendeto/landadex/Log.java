/*
 * A database-stored log entry that captures the websocket state as text when it is created:
 * "UNKNOWN" with no socket, or CLOSED if reading the state throws. It also gets a random UUID.
 */
package com.zendeto.landadex;

import com.neovisionaries.ws.client.WebSocketState;
import com.orm.SugarRecord;

import java.util.UUID;

public class Log extends SugarRecord {

    public String uuid;

    public String type;

    public String description;

    public long created;

    public String state = "UNKNOWN";

    public int gameId = 0;

    public Log(){
        //Add state
        if (NetworkFunctions.websocket != null){
            try{
                state = NetworkFunctions.getWebsocketState().toString();
            }
            catch (Exception ignore){
                state = WebSocketState.CLOSED.toString();
            }
        }

        uuid = UUID.randomUUID().toString();
    }
}
