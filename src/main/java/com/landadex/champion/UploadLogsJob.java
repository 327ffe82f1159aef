/*
 * A background job that sends stored log rows to the server in batches and deletes the rows whose
 * ids the server sends back. Each run reads up to logs_batch rows and posts them as one JSON
 * object together with the player id. After a successful upload it may call itself again for the
 * next batch.
 */
package com.landadex.champion;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UploadLogsJob extends Job {
  public static final String TAG = "UPLOAD_LOGS";

  private Result uploadLogs() {
    Utils.log("uploadLogs()");
    // A batch size of zero or less turns uploading off: all stored logs are deleted and the run
    // counts as a success.
    int batchSize = Prefs.getInt("logs_batch", 50);

    if (batchSize <= 0) {
      SugarRecord.deleteAll(Log.class);
      return Result.SUCCESS;
    }

    // There is no ORDER BY, so the database decides which rows form the batch.
    List<com.landadex.champion.Log> logs = SugarRecord.findWithQuery(com.landadex.champion.Log.class, "SELECT * FROM log LIMIT " + batchSize);
    int size = logs.size();

    if (size == 0) {
      return Result.SUCCESS;
    }

    try {
      JSONObject object = new JSONObject();
      object.put("player_id", Statistics.getID());

      JSONArray jr = new JSONArray();

      for (Log log : logs) {
        JSONObject json = new JSONObject();
        json.put("id", log.getId());
        json.put("created", log.created);
        json.put("description", log.description);
        json.put("type", log.type);
        json.put("network_state", log.state);
        json.put("game_id", log.gameId);
        json.put("uuid", log.uuid);
        jr.put(json);
      }
      object.put("logs", jr);

      APIInterface apiInterface = APIClient.getClient(Constants.getPlainServerUrl()).create(APIInterface.class);
      Call<List<Integer>> call = apiInterface.uploadLogs(object.toString());
      // execute blocks until the server answers; the job library runs onRunJob on a background
      // thread.
      Response<List<Integer>> response = call.execute();
      if (response.isSuccessful()) {
        Prefs.putLong("logs_last_uploaded", System.currentTimeMillis());
        uploadLogsResponse(response.body());
        return Result.SUCCESS;
      } else {
        return Result.FAILURE;
      }
    } catch (Exception e) {
      Utils.logE("Error uploading logs -> " + e.getMessage());
    }

    return Result.FAILURE;
  }

  private void uploadLogsResponse(List<Integer> ids) {
    // Counting before and after shows whether the returned ids removed anything; without that
    // check, an answer that deletes nothing could send the same batch again and again. Example:
    // with 120 rows and 50 confirmed, 70 remain, so the next batch is sent at once.
    long before = SugarRecord.count(com.landadex.champion.Log.class);
    Iterator<Integer> iterator = ids.iterator();
    while (iterator.hasNext()) {
      com.landadex.champion.Log match = SugarRecord.findById(com.landadex.champion.Log.class, iterator.next());
      if (match != null) match.delete();
    }

    long count = SugarRecord.count(com.landadex.champion.Log.class);

    // Once the server confirmed some logs, sends the next batch at once if 25 or more logs remain,
    // or if any remain and the last success was over 5 minutes ago. Logs the server leaves out
    // wait for the next run. The recursion's result is ignored, so a later failure still reports
    // SUCCESS.
    if (count < before && (count >= 25 ||
      (count > 0 && (System.currentTimeMillis() - Prefs.getLong("logs_last_uploaded", 0) > TimeUnit.MINUTES.toMillis(5))))) {
      uploadLogs();
    }
  }

  @NonNull
  @Override
  protected Result onRunJob(@NonNull Params params) {
    return uploadLogs();
  }
}
