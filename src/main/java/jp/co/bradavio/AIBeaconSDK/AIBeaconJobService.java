package jp.co.bradavio.AIBeaconSDK;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic job that AIBeaconManager schedules: it brings the manager back after the process
 * was ended (restore, and monitoring again if it was started).
 */
public class AIBeaconJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        AILog.d("invoke");
        AIBeaconManager.startAiBeaconService(true, () -> jobFinished(params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AILog.d("invoke");
        return false;
    }
}
