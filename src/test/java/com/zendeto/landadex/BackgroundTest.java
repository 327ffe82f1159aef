/*
 * Robolectric tests that sign in through a Host, drive the app against its test server, then check
 * what background work left behind: Log rows in Sugar ORM, job requests in JobManager, pending
 * jobs in the platform scheduler and the JSON the server received. Before each test, freshProcess
 * resets the job library's statics and registers the job creator again; each test builds its own
 * Host, which close shuts down. runJobs plays the scheduler's part, so uploads happen only when a
 * test asks for them. HostJobScheduler keeps enqueued work per job id so that dequeueWork in
 * runJobs can hand it back item by item.
 */
package com.zendeto.landadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmService;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.gson.JsonObject;
import com.zendeto.landadex.ingame.GameFunctions;
import com.orm.SugarRecord;
import com.pixplicity.easyprefs.library.Prefs;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Log rows and their upload job, the crash handler, game meta and the HTTP fallback for messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundTest.HostJobScheduler.class)
public class BackgroundTest {

    /** The phone's job scheduler keeps the work enqueued for a job until the job dequeues it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Work items per job id in enqueue order. The callback in runJobs reads the same map, so
         * both sides lock on it, and freshProcess empties it before each test.
         */
        static final Map<Integer, Deque<JobWorkItem>> work = new HashMap<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // enqueue and dequeueWork in runJobs both touch the map only under this lock.
            synchronized (work) {
                work.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(item);
            }
            // The item still goes on to the Robolectric scheduler, so the job is scheduled there
            // as well.
            return super.enqueue(job, item);
        }
    }

    private Host host;

    @After
    public void close() {
        // Each test assigns host as its first step.
        host.close();
    }

    @Before
    public void freshProcess() throws Exception {
        // android-job keeps its manager and proxies in statics; each test is a fresh start of the app's process.
        Field instance = JobManager.class.getDeclaredField("instance");
        // Clearing the static singleton makes JobManager.create below build a new manager for this
        // test instead of returning the previous test's one.
        instance.setAccessible(true);
        instance.set(null, null);
        // Proxies cached per JobApi, and JobIntentService's per-class enqueuers, are dropped too,
        // so nothing built for an earlier test is reused.
        for (JobApi api : JobApi.values()) api.invalidateCachedProxy();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Work left queued by an earlier test would otherwise be dequeued by this test's jobs.
        HostJobScheduler.work.clear();
        // Registers the job creator as LandadexApplication.onCreate does, so that tags such as
        // UPLOAD_LOGS can be run.
        JobManager.create(RuntimeEnvironment.getApplication()).addJobCreator(new LandadexJobCreator());
    }

    private static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs the pending jobs of the service as the job scheduler does: binds to it and starts each job. */
    private void runJobs(Class<? extends Service> service) throws Exception {
        // Only jobs whose service class matches are run. The tests pass PlatformJobService for the
        // periodic upload and PlatformAlarmService after a crash or a game.
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(service.getName())) continue;
            // One-off jobs are cancelled before they run so the scheduler no longer lists them;
            // periodic ones stay pending, as on a phone.
            if (!job.isPeriodic()) scheduler().cancel(job.getId());
            // Set by the callback once the job calls jobFinished or finds its queue empty; the
            // wait below polls it.
            AtomicBoolean finished = new AtomicBoolean();
            IJobCallback.Stub callback = new IJobCallback.Stub() {
                // The other callbacks only acknowledge; the job's end is read from dequeueWork and
                // jobFinished alone.
                public void acknowledgeGetTransferredDownloadBytesMessage(int id, int work, long bytes) { }
                public void acknowledgeGetTransferredUploadBytesMessage(int id, int work, long bytes) { }
                public void acknowledgeStartMessage(int id, boolean ongoing) { }
                public void acknowledgeStopMessage(int id, boolean reschedule) { }
                public JobWorkItem dequeueWork(int id) {  // no more work ends the job
                    synchronized (HostJobScheduler.work) {
                        Deque<JobWorkItem> queue = HostJobScheduler.work.get(id);
                        JobWorkItem item = queue == null ? null : queue.poll();
                        // A missing or empty queue returns null and marks the job finished; a
                        // returned item leaves the flag false.
                        finished.set(item == null);
                        return item;
                    }
                }
                public boolean completeWork(int id, int work) { return true; }
                public void jobFinished(int id, boolean reschedule) { finished.set(true); }
                public void updateEstimatedNetworkBytes(int id, JobWorkItem item, long down, long up) { }
                public void updateTransferredNetworkBytes(int id, JobWorkItem item, long down, long up) { }
                public void setNotification(int id, int nid, android.app.Notification n, int policy) { }
            };
            // The id and extras come from the pending JobInfo, so the service sees the job as it
            // was scheduled.
            JobParameters params = new JobParameters(callback, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null);
            // A new service instance per job, built by Robolectric so that its onCreate runs.
            Service s = Robolectric.buildService(service).create().get();
            // startJob goes through the binder interface that onBind returns, as the system
            // scheduler calls it.
            IJobService.Stub.asInterface(s.onBind(new Intent())).startJob(params);
            // A job counts as done when the callback saw its end or, for a platform JobService,
            // when the shadow records it finished; at most 20 s.
            assertTrue(host.waitFor(() -> finished.get() || s instanceof android.app.job.JobService
                    && shadowOf((android.app.job.JobService) s).getIsJobFinished(), 20000));
        }
    }

    private static List<Log> rows() {
        return SugarRecord.listAll(Log.class);
    }

    private Set<Long> uploadedIds() {
        // Ids of every row the server has received under logs, across all uploads so far.
        return host.server.received("logs").stream().map(l -> l.get("id").getAsLong()).collect(Collectors.toSet());
    }

    private void signIn() {
        // The welcome text with the free balance is taken as the sign that sign-in finished.
        host.launch(null);
        host.pickAccount("ann@example.com", "Ann Example");
        assertTrue(host.texts().toString(), host.waitForText("free UGX 500", 30000));
    }

    @Test
    public void logRowsFollowTheLogLevelAndTheUploadJobSendsAndDeletesThem() throws Exception {
        host = new Host();
        // log_level lists the row types to store, here info and sent.
        host.server.setSetting("log_level", "info,sent");
        signIn();
        // The level reaches the phone through the server's settings into Prefs; waiting for it
        // makes sure later rows are filtered.
        assertTrue(host.waitFor(() -> "info,sent".equals(Prefs.getString("log_level", "")), 10000));
        host.run(500);
        // Rows after this id were written under the new level.
        long last = rows().get(rows().size() - 1).getId();
        host.controller.pause().stop().destroy();  // a later start's menu sends 33 and 41
        host.launch(null);
        assertTrue(host.waitFor(() -> rows().stream().anyMatch(l -> "sent".equals(l.type) && l.description.contains("\"serverAction\":41")), 30000));
        List<Log> stored = rows();
        // Every row written after last has type info or sent.
        assertTrue(stored.stream().noneMatch(l -> l.getId() > last && !"info".equals(l.type) && !"sent".equals(l.type)));

        // The main menu scheduled the periodic upload with the platform's job scheduler.
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag("UPLOAD_LOGS");
        // The app was started twice, yet a single UPLOAD_LOGS request exists. It is periodic every
        // 30 minutes, and its id is both stored in Prefs and pending in the platform scheduler.
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        assertTrue(request.isPeriodic());
        assertEquals(TimeUnit.MINUTES.toMillis(30), request.getIntervalMs());
        assertEquals(request.getJobId(), Prefs.getInt("upload_logs_job_id", 0));
        assertTrue(scheduler().getPendingJob(request.getJobId()).isPeriodic());

        // Running the periodic job uploads every row stored so far and deletes each one it
        // uploaded.
        runJobs(PlatformJobService.class);
        Set<Long> uploaded = uploadedIds();
        for (Log l : stored) {
            assertTrue(uploaded.contains(l.getId()));
            assertNull(SugarRecord.findById(Log.class, l.getId()));
        }
    }

    @Test
    public void rowsTheServerDoesNotConfirmStayForTheNextRun() throws Exception {
        host = new Host();
        // The server takes the logs but does not confirm them, so the job has to keep the rows.
        host.server.confirmLogs(false);
        signIn();
        while (rows().size() < 30) NetworkFunctions.log("info", "Waiting");  // 25 or more
        // kept holds at least 30 rows, written before the job runs.
        List<Log> kept = rows();
        runJobs(PlatformJobService.class);
        // 50 is the logs_batch default read elsewhere in these tests. A count from 1 to 50 means
        // one batch went out and the unconfirmed rows were not retried in the same run.
        int sent = host.server.received("logs").size();
        assertTrue(sent > 0 && sent <= 50);  // one batch, not sent again
        // Each row from before the run is still stored.
        for (Log l : kept) assertNotNull(SugarRecord.findById(Log.class, l.getId()));
    }

    @Test
    public void aLogsBatchOfZeroStoresNothingAndTheJobDeletesWithoutUploading() throws Exception {
        host = new Host();
        // A logs_batch of 0 stops new rows from being stored and makes the job delete rows without
        // sending any.
        host.server.setSetting("logs_batch", 0);
        signIn();
        // 50 is the default when the setting is absent.
        assertTrue(host.waitFor(() -> Prefs.getInt("logs_batch", 50) == 0, 10000));
        long before = SugarRecord.count(Log.class);
        assertTrue(before > 0);  // stored before 11 came
        host.controller.pause().stop().destroy();  // a later start logs nothing
        host.launch(null);
        assertTrue(host.waitForText("AnnExample", 30000));
        // The second start added no rows.
        assertEquals(before, SugarRecord.count(Log.class));

        runJobs(PlatformJobService.class);
        // The table is empty, yet the server received no logs.
        assertEquals(0, SugarRecord.count(Log.class));
        assertTrue(host.server.received("logs").isEmpty());
    }

    @Test
    public void theCrashHandlerSchedulesTheUploadLogsTheCrashAndHandsItOn() throws Exception {
        host = new Host();
        signIn();
        IllegalStateException crash = new IllegalStateException("boom");
        // An exception thrown on a new thread, with no handler of its own, goes to the default
        // uncaught handler installed at startup.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        // The handler passed the same exception on, and it was collected in Host.crashes.
        assertTrue(Host.crashes.contains(crash));
        // The stored description holds the exception's class, its message and a source location in
        // this test file, where the lambda threw it.
        Log row = rows().stream().filter(l -> l.description.contains(
                "Crash -> class java.lang.IllegalStateException : boom -> BackgroundTest.java:")).findFirst().get();
        assertEquals("error", row.type);

        // Besides the periodic request, the crash added a one-off UPLOAD_LOGS request, which runs
        // through PlatformAlarmService.
        assertTrue(JobManager.instance().getAllJobRequestsForTag("UPLOAD_LOGS").stream().anyMatch(r -> !r.isPeriodic()));
        runJobs(PlatformAlarmService.class);
        assertTrue(uploadedIds().contains(row.getId()));
        assertNull(SugarRecord.findById(Log.class, row.getId()));
    }

    @Test
    public void aGamePostsItsMetaFallsBackToHttpAndUploadsItsLogsAfterwards() throws Exception {
        host = new Host();
        // Sent and received rows are stored too, and the upload runs right after a game.
        host.server.setSetting("log_level", "info,sent,received");
        host.server.setSetting("upload_logs_after_game", true);
        host.server.setSetting("http_message_threshold", 4);
        host.server.setSetting("timeout_threshold", 5);
        signIn();
        // The game must not start before these settings are in Prefs.
        assertTrue(host.waitFor(() -> Prefs.getInt("http_message_threshold", 0) == 4, 10000));
        host.tapText("CLOSE");
        // The phone is on a carrier's LTE network.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The type and subtype names are set directly because Connectivity.getNetworkSpeed reads
        // them.
        ReflectionHelpers.setField(lte, "mTypeName", "MOBILE");
        ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
        shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(lte);
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("MTN");
        // The bot challenges this player for a stake of 0, which the YES tap accepts.
        assertTrue(host.server.botSendGameRequest(Statistics.getNickname(), 0));
        assertTrue(host.texts().toString(), host.waitForText("YES", 10000));
        host.tapText("YES");
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.INGAME, 10000));

        // The game's start posts its meta.
        assertTrue(host.waitFor(() -> !host.server.received("meta").isEmpty(), 10000));
        JsonObject meta = host.server.received("meta").get(0);
        // Ids go as strings. The provider and speed are what Connectivity read from the shadowed
        // services; the speed is type plus subtype.
        assertEquals(String.valueOf(Statistics.getID()), meta.get("player_id").getAsString());
        assertEquals(String.valueOf(GameFunctions.gameId), meta.get("game_id").getAsString());
        assertEquals("MTN", meta.get("network_provider").getAsString());
        assertEquals("MOBILE LTE", meta.get("network_speed").getAsString());

        // WebSocket frames get lost: the move goes by HTTP, the bot's answer comes by the poll.
        assertTrue(host.waitFor(() -> LandadexScreen.turn == Turn.MYTURN, 15000));
        host.server.loseFrames(true);
        host.tap(695, 240);  // pick from the deck
        host.run(1000);
        if (LandadexScreen.turn == Turn.MYTURN) host.tap(400, 240);  // pass
        assertEquals(Turn.REMOTEPLAYER, LandadexScreen.turn);
        // With frames lost, the move reached the server through the HTTP messages endpoint.
        assertTrue(host.waitFor(() -> !host.server.received("messages").isEmpty(), 15000));
        assertTrue(host.waitFor(() -> LandadexScreen.turn == Turn.MYTURN, 15000));
        host.server.loseFrames(false);

        // Waiting out the turn ends the game (51); the upload then runs at once.
        assertTrue(host.waitFor(() -> LandadexScreen.getScreen() == ScreenType.GAME_OVER, 30000));
        // upload_logs_after_game added a one-off upload, run here through PlatformAlarmService.
        runJobs(PlatformAlarmService.class);
        // Each uploaded row reads as its type, a space, then its description.
        List<String> uploaded = host.server.received("logs").stream().map(l -> l.get("type").getAsString() + " "
                + l.get("description").getAsString()).collect(Collectors.toList());
        assertTrue(uploaded.toString(), uploaded.stream().anyMatch(d -> d.startsWith("sent {\"serverAction\":2,")));
        assertTrue(uploaded.stream().anyMatch(d -> d.startsWith("received {\"action\":46,")));
        // Rows matching these descriptions were not uploaded.
        assertTrue(uploaded.stream().noneMatch(d -> d.contains("\"action\":47") || d.contains("\"serverAction\":5,")));
    }
}
