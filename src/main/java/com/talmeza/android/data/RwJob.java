/*
 * Runs the optimize or synchronize task as a JobScheduler job and reports the outcome to a
 * caller-supplied promise. optRequest and syncRequest go through startJob, which schedules a job
 * whose id is the RwJobType ordinal; onStartJob turns that id back into a type and posts the work
 * on a Handler. Static flags block a second schedule of the same type until the task's callback or
 * onStopJob clears them. The promise is held in a static field, so one slot is shared by every
 * job.
 */
package com.talmeza.android.data;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.Handler;

import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwPromise;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class RwJob extends JobService {

    public static JobScheduler mJobScheduler;
    private static final String TAG = "RwJob";
    /**
     * Set to true only after a successful schedule, and cleared in the task callbacks and in
     * onStopJob.
     */
    public static boolean isSyncing;
    public static boolean isOptimizing;

    /**
     * Only a successful schedule replaces this value, so a job that is already running reports to
     * whichever promise was stored most recently.
     */
    public static RwPromise promise;
    /**
     * Created on the thread that builds the service, so the posted worker runs on that thread's
     * looper.
     */
    final Handler workHandler = new Handler();

    int code = 0;
    boolean isSuccess = false;

    Runnable worker;

    /**
     * Only Opt and Sync are tracked; every other type reads as not scheduled and is never blocked.
     */
    static boolean getIsScheduled(RwJobType type) {
        boolean result = false;

        switch (type) {
            case Opt: {
                result = isOptimizing;
                break;
            }
            case Sync: {
                result = isSyncing;
                break;
            }
            default:
                result = false;
        }
        return result;
    }

    static void setIsScheduled(RwJobType type, boolean isScheduled) {
        switch (type) {
            case Opt: {
                isOptimizing = isScheduled;
                break;
            }
            case Sync: {
                isSyncing = isScheduled;
                break;
            }
            default:
        }
    }

    /**
     * The job id is the RwJobType ordinal, e.g. 3 gives Sync; an id outside 0..4 throws.
     */
    static void setIsScheduled(JobParameters parameters, boolean isScheduled) {
        int id = parameters.getJobId();
        RwJobType rtype = RwJobType.values()[id];

        setIsScheduled(rtype, isScheduled);
    }

    /**
     * Scheduled stores the promise and defers its callback to the job; a refused schedule returns
     * None and calls the promise with false and the scheduler's result code. A running job gives
     * InProcess (code 2) and an exception gives Exception (code 4), both passed to the promise.
     */
    static RwJobResp startJob(RwJobType type, RwPromise promise) {
        RwJobResp result = RwJobResp.None;
        try {
            if (!getIsScheduled(type)) {
                mJobScheduler = (JobScheduler) RwApp.current.getSystemService(JOB_SCHEDULER_SERVICE);
                ComponentName serviceName = new ComponentName(RwApp.current.getPackageName(),
                        RwJob.class.getName());

                JobInfo.Builder builder = new JobInfo.Builder(type.ordinal(), serviceName);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // With both the latency and the override deadline at 1 ms, the job runs almost at
                // once, even before the network requirement is met.
                builder.setMinimumLatency(1);
                builder.setOverrideDeadline(1);

                JobInfo myJobInfo = builder.build();
                int resultCode = mJobScheduler.schedule(myJobInfo);

                if (resultCode == JobScheduler.RESULT_SUCCESS) {
                    setIsScheduled(type, true);
                    result = RwJobResp.Scheduled;
                    RwJob.promise = promise;
                } else {
                    RwLog.log(TAG, "job not scheduled", null, 0);
                    if (promise != null) {
                        promise.onComplete(false, resultCode);
                    }
                }
            } else {
                result = RwJobResp.InProcess;
                if (promise != null) {
                    promise.onComplete(false, result.ordinal());
                }
            }
        } catch (Exception err) {
            result = RwJobResp.Exception;
            RwLog.log(TAG, "startJob", err, 0);
            if (promise != null) {
                promise.onComplete(false, result.ordinal());
            }
        }
        return result;
    }

    public static RwJobResp optRequest(RwPromise promise) {
        return startJob(RwJobType.Opt, promise);
    }

    public static RwJobResp syncRequest(RwPromise promise) {
        return startJob(RwJobType.Sync, promise);
    }

    void doWork(RwJobType type, JobParameters parameters) {
        switch (type) {
            case Opt: {
                optimize(parameters);
                break;
            }
            case Sync: {
                synchronize(parameters);
                break;
            }
            default:
                setIsScheduled(parameters, false);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters parameters) {

        // Reset for each run, so onStopJob never reports the result of an earlier job.
        code = 0;
        isSuccess = false;
        int id = parameters.getJobId();
        final RwJobType type = RwJobType.values()[id];

        worker = () -> {
            try {
                doWork(type, parameters);
            } catch (Exception err) {
                String message = String.format("job:%s, err:%s", type, err.toString());
                RwLog.log("RwJob.onStartJob", message, 0);
                if (promise != null) {
                    promise.onComplete(false, 0);
                }
            }
        };

        workHandler.post(worker);

        // Returning true tells the system the work continues until jobFinished is called from the
        // task callback.
        return true;
    }

    /**
     * Drops the worker if it has not started yet and reports the last recorded result, false and 0
     * if no callback came; returning false asks for no reschedule.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        setIsScheduled(params, false);
        workHandler.removeCallbacks(worker);
        if (promise != null) {
            promise.onComplete(isSuccess, code);
        }
        return false;
    }

    void optimize(final JobParameters parameters) {
        // The callback clears the scheduled flag before jobFinished, so a new request made from
        // the promise can be scheduled; passing false to jobFinished asks for no retry.
        RwTaskOptimize.optimize((isSuccess, code) -> {
            this.code = code;
            this.isSuccess = isSuccess;
            setIsScheduled(parameters, false);
            RwLog.log(TAG, "optimize complete isSuccess:" + isSuccess + ", code:" + code, (isSuccess) ? 2 : 1);
            jobFinished(parameters, false);
            if (promise != null) {
                promise.onComplete(this.isSuccess, this.code);
            }
        });
    }

    void synchronize(final JobParameters parameters) {
        // The same flow as optimize, without the completion log.
        RwTaskSynchronize.synchronize((isSuccess, code) -> {
            this.code = code;
            this.isSuccess = isSuccess;
            setIsScheduled(parameters, false);
            jobFinished(parameters, false);
            if (promise != null) {
                promise.onComplete(this.isSuccess, this.code);
            }
        });
    }

    /**
     * Ordinals serve as job ids: Opt is 2 and Sync is 3.
     */
    public enum RwJobType {
        None,
        OneMore,
        Opt,
        Sync,
        Log
    }

    /**
     * Ordinals are passed to promises as result codes.
     */
    public enum RwJobResp {
        None,
        Scheduled,
        InProcess,
        SchedError,
        Exception
    }
}
