/*
 * Background job that uploads stored Log records in batches, with the player id attached. It then
 * deletes the records whose ids the server returns as accepted, and may start another batch at
 * once. The batch size comes from the logs_batch preference, default 50. A size of zero or below
 * deletes every stored log without sending any. The job's result reflects the first batch only,
 * because the result of a follow-up upload is ignored.
 */
package com.zendeto.landadex;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class UploadLogsJob extends Job {
    public static final String TAG = "UPLOAD_LOGS";
    /**
     * Returns SUCCESS when there is nothing to send or the server accepts the request. Returns
     * FAILURE on an unsuccessful HTTP response or any exception.
     */
    private  Result uploadLogs() {
        Utils.log("uploadLogs()");
        int limit = Prefs.getInt("logs_batch", 50);

        if (limit <= 0) {
            SugarRecord.deleteAll(Log.class);
            return Result.SUCCESS;
        }

        // Takes up to limit rows, for example 50 of 120 stored.
        List<Log> logs = SugarRecord.findWithQuery(Log.class, "SELECT * FROM log LIMIT " + limit);
        if (logs.size() == 0) {
            return Result.SUCCESS;
        }

        try {
            // The body is a JSON object with player_id and a logs array, where each entry carries
            // the record's local id and fields.
            JSONObject payload = new JSONObject();
            payload.put("player_id", Statistics.getID());

            JSONArray logsArray = new JSONArray();
            for (Log log:logs) {
                JSONObject arrayObj = new JSONObject();
                arrayObj.put("id", log.getId());
                arrayObj.put("created", log.created);
                arrayObj.put("description", log.description);
                arrayObj.put("type", log.type);
                arrayObj.put("network_state", log.state);
                arrayObj.put("game_id", log.gameId);
                arrayObj.put("uuid", log.uuid);
                logsArray.put(arrayObj);
            }

            payload.put("logs", logsArray);

            // execute() blocks until the server answers; onRunJob runs off the UI thread.
            Response<List<Integer>> response = APIClient.getClient(Constants.getPlainServerUrl()).
                    create(APIInterface.class).uploadLogs(payload.toString()).execute();
            if (response.isSuccessful()) {
                // The time is stored before the response is processed, which is what makes the
                // 5-minute test in uploadLogsResponse false right after a success.
                Prefs.putLong("logs_last_uploaded", System.currentTimeMillis());
                uploadLogsResponse(response.body());
                return Result.SUCCESS;
            } else {
                return Result.FAILURE;
            }
        } catch (Exception ex) {
            // JSON and network errors both land here and end in FAILURE.
            Utils.logE("Error uploading logs -> " + ex.getMessage());
        }

        return  Result.FAILURE;
    }

    /**
     * Deletes each log whose id the server returned and skips ids that no longer exist. Example:
     * 120 stored and 50 confirmed leaves 70, which is at least 25, so another batch goes out. If
     * that one confirms 50, 20 remain, and after a fresh success the upload stops.
     */
    private void uploadLogsResponse(List<Integer> response) {
        long before = SugarRecord.count(Log.class);
        for (Integer id:response) {
            Log log = SugarRecord.findById(Log.class, id);
            if (log != null) {
                log.delete();
            }
        }

        long count = SugarRecord.count(Log.class);

        // Uploads again straight away once the server confirmed some logs, while 25 or more remain,
        // or any remain and the last success was over 5 minutes ago; right after a success that
        // second test is false. Logs the server leaves out wait for the next run.
        if (count < before && (count >= 25 || (count > 0 && System.currentTimeMillis() - Prefs.getLong("logs_last_uploaded", 0) >  TimeUnit.MINUTES.toMillis(5)))) {
            uploadLogs();
        }
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        return uploadLogs();
    }
}
