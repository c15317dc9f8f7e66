package com.talmeza.android.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.common.tracking.CommonParameterInserter;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.util.ParamUtil;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.tus.android.TusAndroidClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;

/**
 * class to wrap up interactions with TusAndroidClient and related tus activities.
 */
@Instrumented
public class UploadPhotoManager {

    /**
     * Tag used for every RwLog entry written by this class.
     */
    private static final String TAG = "UploadPhotoManager";

    private static final String INTERNAL_FILES_FOLDER = "tus-uploads";

    private static UploadPhotoManager sInstance;
    /**
     * The decoder keeps one pixel in four along each side. A 4000x3000 photo decodes to 1000x750,
     * a sixteenth of the pixels.
     */
    private static final int BITMAP_SAMPLE_SIZE = 4;
    /**
     * The stop date is set when a batch starts. A batch handed off now is abandoned if it has not
     * finished six months later.
     */
    private static final int MONTHS_BEFORE_ABANDON_UPLOAD = 6;
    /**
     * Compression quality on a scale of 0 to 100. A low value trades image quality for upload
     * size.
     */
    private static final int JPEG_COMPRESSION_QUALITY = 20; // [0..100]

    @NonNull
    private final TusAndroidClient mTusAndroidClient;

    @Nullable
    private PhotoUploadStats mOnLaunchStats;

    @Nullable
    private PhotoUploadStats mLatestStats;

    /**
     * @param context needed for TusAndroidClient
     */
    private UploadPhotoManager(@NonNull Context context) {
        // Queued uploads are kept under the app's internal files directory, in the tus-uploads
        // subfolder.
        mTusAndroidClient = new TusAndroidClient(
                context,
                Uri.parse(RwConstants.TUS_UPLOAD_URL),
                new File(context.getFilesDir().getPath() + "/" + INTERNAL_FILES_FOLDER + "/")
        );
    }

    /**
     * @return singleton instance of UploadPhotoManager, created on first call.
     */
    public static UploadPhotoManager get(@NonNull Context context) {
        // Only the first context passed here is used. Later calls return the existing instance and
        // ignore their context.
        ParamUtil.validateParamsNotNull(context);
        if (sInstance == null) {
            sInstance = new UploadPhotoManager(context);
        }
        return sInstance;
    }

    /**
     * copy file (safe from continuing work of caller) and handoff to tus-android-client for upload.
     * @return id to identify this particular photo upload process.
     */
    public String submitForUpload(@NonNull File sourceFile,
                                  @NonNull PodMetadata podMetadata,
                                  @NonNull HandoffCallback callback) {
        // The single-file form wraps the file in a one-element list and returns that list's only
        // id.
        return submitForUpload(Collections.singletonList(sourceFile), podMetadata, callback).get(0);
    }

    /**
     * As above, but using List instead of singular. Handy for multiple signature captures.
     * @return List of unique upload id's in same order as sourceFiles.
     */
    public List<String> submitForUpload(@NonNull List<File> sourceFiles,
                                        @NonNull PodMetadata podMetadata,
                                        @NonNull HandoffCallback callback) {
        // This check runs before any id is generated or any work is queued, so a refusal leaves
        // nothing started.
        if (!acceptingUploads()) {
            throw new IllegalStateException("not accepting uploads");
        }

        // Ids are created here, on the caller's thread, so they can be returned before any file is
        // read. Index i always belongs to sourceFiles.get(i). An empty list gives an empty result,
        // but the callback still fires.
        List<String> generatedIDs = new ArrayList<>(sourceFiles.size());
        for (File ignored : sourceFiles) {
            // Every file gets its own random UUID in lowercase, even if the same File appears
            // twice in the list.
            String id = UUID.randomUUID().toString().toLowerCase();
            generatedIDs.add(id);
        }
            // This only queues the work. Source files are read on a background thread after this
            // returns, so they must stay readable at least until onHandoffComplete.
            copyFilesAndBeginUploads(sourceFiles, generatedIDs, podMetadata, callback);

        return generatedIDs;
    }

    /**
     * boolean indicator of whether logged-in user is currently authorized to perform uploads.
     */
    public boolean acceptingUploads() {
        return true;
    }

    /**
     * Attempts compress file if it is a jpeg of supported dimensions and can be represented as
     * compressed Bitmap
     * Note: Bitmap object within android is essentially a wrapper around a native representation of
     * pixel data. All such objects must be explicitly cleaned up, hence final call to recycle()
     *
     * @return InputStream of compressed bitmap, or null if anything goes wrong
     */
    @Nullable
    private InputStream compress(File sourceFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = BITMAP_SAMPLE_SIZE;

        InputStream uncompressedSourceStream = openDirectFileInputStream(sourceFile);
        // A file that cannot be opened, or is not a decodable image, yields a null bitmap. That
        // leads to the uncompressed fallback.
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(uncompressedSourceStream, null, options);
        if (bitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG,
                    JPEG_COMPRESSION_QUALITY, outputStream);
            // Recycled before the result is checked, so native pixel memory is freed on both the
            // success and failure paths.
            bitmap.recycle();
            if (compressed) {
                return new ByteArrayInputStream(outputStream.toByteArray());
            }
        }
        return null;
    }

    private void copyFilesAndBeginUploads(
            @NonNull List<File> sourceFiles,
            @NonNull List<String> generatedIDs,
            @NonNull PodMetadata podMetadata,
            @NonNull HandoffCallback callback) {
        // AsyncTask.execute runs on the shared serial executor. Batches submitted one after
        // another are processed in submission order.
        AsyncTask.execute(() -> {
            TusAndroidClient.SubmissionPolicy submissionPolicy = new TusAndroidClient.SubmissionPolicy.Builder()
                    .withUploadCriteria(TusAndroidClient.SubmissionPolicy.UploadCriteria.ANY_NETWORK)
                    .withStopDate(DateTime.now().plusMonths(MONTHS_BEFORE_ABANDON_UPLOAD))
                    .build();

            for (int i=0; i<sourceFiles.size(); ++i) {
                final File sourceFile = sourceFiles.get(i);
                final String uniqueId = generatedIDs.get(i);
                // attempt compression first, automatically falling back to file stream if compression fails
                InputStream inputStream = compress(sourceFile);
                if (inputStream == null) {
                    RwLog.log(TAG,
                            "Unable to decode bitmap from file. Cannot compress photo. id:" + uniqueId,
                            0
                    );
                    // The file is reopened from the start. If it cannot be opened this is null,
                    // and uploadIfAble logs the file as lost.
                    inputStream = openDirectFileInputStream(sourceFile);
                }
                // Any failure for one file is logged inside uploadIfAble and never thrown, so the
                // loop always continues with the next file.
                uploadIfAble(inputStream, uniqueId, podMetadata, submissionPolicy);
            }
            // Runs on the background thread once every file has been handed to tus, whether or not
            // each handoff succeeded.
            callback.onHandoffComplete();
        });
    }

    @Nullable
    private InputStream openDirectFileInputStream(@NonNull File sourceFile) {
        try {
            return new FileInputStream(sourceFile);
        } catch (FileNotFoundException fnfe) {
            // callers treat a null stream as an unreadable file
            return null;
        }
    }

    private void uploadIfAble(@Nullable InputStream fileStream, @NonNull String uniqueId,
                              @NonNull PodMetadata podMetadata,
                              @NonNull TusAndroidClient.SubmissionPolicy submissionPolicy) {
        if (fileStream != null) {
            // Upload metadata and the auth header are both built per upload id, so each file is
            // authorized on its own.
            final Map<String, String> uploadMetadata = podMetadata.makeContext(uniqueId);
            final Map<String, String> authHeaders = Collections.singletonMap(
                    "Authorization", podMetadata.makeAuthHeader(uniqueId));

            try {
                mTusAndroidClient.submitFileForUpload(
                        fileStream,
                        uploadMetadata,
                        authHeaders,
                        submissionPolicy);
            } catch (TusAndroidClient.FileSubmissionException fse) {
                // The submission is not retried. The file is dropped and only this log entry
                // records it.
                RwLog.log(TAG,
                        "Tus unable to accept upload, file will be lost. id: " + uniqueId,
                        fse,
                        0
                );
            }
        } else {
            RwLog.log(TAG,
                      "unable to read file, file will be lost. id: " + uniqueId,
                    0
            );
        }
    }

    /**
     * To be called within Application launch flow. Will initiate background queries
     * of status of prior uploads and setup callbacks on registered listener for
     * various activities.
     */
    public void onApplicationLaunched() {

        // This query and the listener below both report asynchronously, in either order. Each
        // writes the stats fields when it fires.
        mTusAndroidClient.getPendingUploadInfo(pendingUploads -> {
            final PhotoUploadStats launchStats = new PhotoUploadStats(pendingUploads);
            // Replaces the launch baseline, even if the listener already filled it with its own
            // stats.
            mOnLaunchStats = launchStats;
            mLatestStats = launchStats;
            // True when there are no pending, retrying or permanently failed uploads. In that case
            // nothing is logged.
            final boolean unevenfulRun = !launchStats.hasUploadActivity();

            if (!unevenfulRun) {
                RwLog.log(TAG,
                        "tus stats: "
                                + mOnLaunchStats.pending.size()
                                + " pending, of that "
                                + mOnLaunchStats.failedWillRetry.size()
                                + " failed at least once before",
                        2);
                if (!mOnLaunchStats.failedWillRetry.isEmpty()) {
                    for (TusAndroidClient.PendingUploadInfo info : mOnLaunchStats.failedWillRetry) {
                        RwLog.log(TAG,
                                "temporary upload failure id: "
                                        + info.metadata.get("filename")
                                        + " reason: "
                                        + info.mostRecentFailureReasonIfAny
                                        + " details: "
                                        + info.mostRecentFailureDetailsIfAny,
                                1);
                    }
                }

                if (!mOnLaunchStats.permanentlyFailed.isEmpty()) {
                    RwLog.log(TAG,
                            "tus stats: "
                                    + mOnLaunchStats.permanentlyFailed.size()
                                    + " permanently failed and will not retry",
                            0);
                    for (TusAndroidClient.PendingUploadInfo info : mOnLaunchStats.permanentlyFailed) {
                        RwLog.log(TAG,
                                "permanent upload failure id: "
                                        + info.metadata.get("filename")
                                        + " reason: "
                                        + info.mostRecentFailureReasonIfAny
                                        + " details: "
                                        + info.mostRecentFailureDetailsIfAny,
                                1);
                    }
                }
            }
        });

        mTusAndroidClient.listenForPendingUploadChanges(pendingUploads -> {
            final PhotoUploadStats updatedStats = new PhotoUploadStats(pendingUploads);
            mLatestStats = updatedStats;
            // If the listener fires first, its own stats become the launch baseline until the
            // launch query reports.
            if (mOnLaunchStats == null) {
                // launch query has not reported yet, use latest as yardstick
                mOnLaunchStats = updatedStats;
            }
            // Compares against the launch baseline, which is not moved here. With 2 failures at
            // launch, updates showing 3 and then 3 again both log.
            final boolean logUpdate = updatedStats.permanentlyFailed.size() >
                                      mOnLaunchStats.permanentlyFailed.size();
            if (logUpdate) {
                RwLog.log(TAG,
                        "tus stats update: "
                                + mLatestStats.permanentlyFailed.size()
                                + " permanently failed and will not retry",
                        0);
            }
        });
    }

    /**
     * immutable description of last known results from tus regarding successes or failures.
     * Note: "failures" may still succeed eventually if retry is successful.
     */
    public static class PhotoUploadStats {
        // currently scheduled or actually running
        public final Collection<TusAndroidClient.PendingUploadInfo> pending;
        // pending uploads that have failed at least once
        public final Collection<TusAndroidClient.PendingUploadInfo> failedWillRetry;
        /**
         * Uploads in the FAILED state. They are never counted in pending or failedWillRetry.
         */
        public final Collection<TusAndroidClient.PendingUploadInfo> permanentlyFailed;

        public boolean hasUploadActivity() {
            // failedWillRetry is always a subset of pending. This is therefore true exactly when
            // pending or permanentlyFailed has an entry.
            return !(pending.isEmpty() && failedWillRetry.isEmpty() && permanentlyFailed.isEmpty());
        }

        private PhotoUploadStats(@NonNull List<TusAndroidClient.PendingUploadInfo> pendingUploadInfos) {
            // Only SCHEDULED and RUNNING count as pending. An upload in any other state, apart
            // from FAILED, appears in no collection.
            pending =
                    Collections.unmodifiableCollection(CollectionUtils.select(pendingUploadInfos,
                            info -> info.state.equals(TusAndroidClient.PendingUploadInfo.State.SCHEDULED) ||
                                            info.state.equals(TusAndroidClient.PendingUploadInfo.State.RUNNING)));

            // Filters pending, not the full list. A FAILED upload with a failure reason is counted
            // only as permanently failed.
            failedWillRetry =
                    Collections.unmodifiableCollection(CollectionUtils.select(pending,
                                    pendingFile -> pendingFile.mostRecentFailureReasonIfAny != null));

            permanentlyFailed =
                    Collections.unmodifiableCollection(CollectionUtils.select(pendingUploadInfos,
                            info -> info.state.equals(TusAndroidClient.PendingUploadInfo.State.FAILED)));
        }
    }

    /**
     * Simple interface for decoupling caller from UploadPhotoManager regarding how caller decides
     * to structure their logic flow. Client can commit to {do-nothing & proceed-forward} semantics
     * (or any other equivalent) simply by supplying a lambda, or can perform other operations by
     * passing in a strongly-typed, named class.
     */
    @FunctionalInterface
    public interface HandoffCallback {
        void onHandoffComplete();

    }

    /**
     * Adds upload counts to tracking events. Quiet runs, with no stats or no activity, add none of
     * these parameters.
     */
    public static class UploadStatsParameterInserter implements CommonParameterInserter {
        @Override
        public void addCommonParameters(@NonNull TrackingEvent.Builder eventBuilder,
                                        @Nullable Activity activity) {
            // Goes through get(), so calling this creates the manager if no instance exists yet.
            final UploadPhotoManager instance = UploadPhotoManager.get(RwApp.current.getApplicationContext());
            if ((instance.mOnLaunchStats != null) && (instance.mOnLaunchStats.hasUploadActivity())) {
                eventBuilder.data(RwEventData.RwEventParam.NUM_PERMANENTLY_FAILED_UPLOADS_ON_LAUNCH,
                                instance.mOnLaunchStats.permanentlyFailed.size())
                        .data(RwEventData.RwEventParam.NUM_TEMPORARILY_FAILED_UPLOADS_ON_LAUNCH,
                                instance.mOnLaunchStats.failedWillRetry.size())
                        .data(RwEventData.RwEventParam.NUM_PENDING_UPLOADS_ON_LAUNCH,
                                instance.mOnLaunchStats.pending.size());
            }
            // Current pending count comes from the newest stats. It is independent of whether the
            // launch stats had activity.
            if ((instance.mLatestStats != null) && (instance.mLatestStats.hasUploadActivity())) {
                eventBuilder.data(RwEventData.RwEventParam.NUM_CURRENT_PENDING_UPLOADS, instance.mLatestStats.pending.size());
            }
        }
    }
}
