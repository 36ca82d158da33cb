/*
 * Job service whose only effect is scheduling itself: onCreate registers a periodic job with id 1
 * aimed at this same class, and the job callbacks do no work and return false.
 */
package com.seltevo.wenat;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TargetApi only tells lint that the JobScheduler calls here are meant for Lollipop and later; it
 * adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TabService extends JobService{

    private final Logger logger = LoggerFactory.getLogger(TabService.class);



    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning false reports no work still running, so the job counts as finished at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule when the job is stopped early.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.error("TabService is oncreate");
        startJobSheduler();
        logger.error("startJobSheduler is start");
    }

    public void startJobSheduler() {
        try {
            int id = 1;
            // Scheduling again with the same id 1 replaces the earlier job rather than adding a
            // second.
            JobInfo.Builder builder = new JobInfo.Builder(id,
                    new ComponentName(getPackageName(), TabService.class.getName()));
            // 间隔500ms
            builder.setPeriodic(500);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Exception ex) {
            // Failures are only printed, and onCreate still goes on.
            ex.printStackTrace();
        }
    }
}
