/*
 * Runs TrajectoryUploader.flush as a JobScheduler job on its own thread, and asks for a retry
 * whenever flush returns false. enqueue schedules the job to need any network connection, with
 * exponential backoff starting at 30 seconds.
 */
package cn.torrebex.technician.trajectory;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrajectoryUploadJobService extends JobService {
  /**
   * A fixed ID means that scheduling again replaces the pending job instead of adding another.
   */
  private static final int JOB_ID = 7203;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public boolean onStartJob(JobParameters parameters) {
    executor.execute(() ->
        jobFinished(parameters, !TrajectoryUploader.flush(getApplicationContext())));
    // Returning true tells the system the work goes on asynchronously until jobFinished is called.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    // Asks the system to reschedule the job if it is stopped early, while the flush already
    // running keeps going on the executor.
    return true;
  }

  @Override
  public void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  static void enqueue(Context context) {
    Context appContext = context.getApplicationContext();
    JobInfo job = new JobInfo
        .Builder(JOB_ID, new ComponentName(appContext, TrajectoryUploadJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .build();
    JobScheduler scheduler = appContext.getSystemService(JobScheduler.class);
    if (scheduler != null) {
      scheduler.schedule(job);
    }
  }
}
