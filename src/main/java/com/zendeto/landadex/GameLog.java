/*
 * Stores a game's log entries through Sugar ORM. addLog appends each Log as a JSON object tagged
 * with this record's uuid, and save serializes the collected array into content before storing it.
 */
package com.zendeto.landadex;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLog extends SugarRecord {

    // Unique identifier for this collection of game logs
    public String uuid;

    /**
     * Not stored as a column; only content reaches the table.
     */
    @Ignore
    public JSONArray logs = new JSONArray();
    public String content;

    public GameLog(){
        super();
        uuid = UUID.randomUUID().toString();
    }

    public void addLog(Log log){
        try {
            JSONObject json = new JSONObject();
            json.put("created", log.created);
            json.put("description", log.description);
            json.put("type", log.type);
            json.put("network_state", log.state);
            json.put("game_id", log.gameId);
            json.put("uuid", this.uuid);
            logs.put(json);

        }catch (JSONException e){
            Utils.logE("Error adding log -> "+e.getMessage());
        }
    }

    @Override
    public long save() {
        // Refreshing content here keeps the stored text in step with entries added since the last
        // save.
        this.content =  logs.toString();

        return super.save();
    }
}
