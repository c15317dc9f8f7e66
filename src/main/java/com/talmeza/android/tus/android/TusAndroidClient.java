/*
 * Queues files for resumable upload and drives each one through the tus client on a single
 * scheduled thread. submitFileForUpload copies the stream and writes a properties record, and
 * register adds the upload to the in-memory map and queues attemptUpload. That attempt waits for
 * network, sends chunks, and on error counts the failure and reschedules with a doubling delay.
 * Each PendingUpload is also the tus URL store, so the server location it receives is saved and
 * reused on retry or after restore. Listeners and query callbacks get immutable snapshots of the
 * map, and the constructor's restore task runs before any other executor work.
 */
package com.talmeza.android.tus.android;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.common.util.NetworkUtil;
import com.talmeza.android.data.RwLog;

import org.joda.time.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.tus.java.client.TusClient;
import io.tus.java.client.TusURLStore;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

/**
 * Uploads files with the tus 1.0 resumable protocol (io.tus.java.client) in the background.
 * Each submitted stream is first copied under the storage directory, together with a small
 * properties file holding its metadata, headers and policy, so a queued upload survives the
 * process and is picked up again by the next client made on the same directory. A failed upload
 * is retried with growing delays until the policy's stop date, then dropped as FAILED. The local
 * copy is deleted once the upload finished or was dropped.
 * Uploads run one at a time on a single background thread; callbacks and listeners are called on
 * that thread.
 */
public class TusAndroidClient {

    private static final String TAG = "TusAndroidClient";

    /**
     * Each upload owns id.upload for its bytes and id.properties for its record; the .tmp file
     * exists only during a save.
     */
    private static final String DATA_SUFFIX = ".upload";
    private static final String INFO_SUFFIX = ".properties";
    private static final String TEMP_SUFFIX = ".tmp";

    private static final String KEY_STOP_DATE = "stop";
    private static final String KEY_CRITERIA = "criteria";
    private static final String KEY_FAILURES = "failures";
    private static final String KEY_REASON = "reason";
    private static final String KEY_DETAILS = "details";
    private static final String KEY_FINGERPRINT = "fingerprint";
    private static final String KEY_UPLOAD_URL = "url";
    /**
     * Metadata and headers are stored as one property per pair under these prefixes, e.g.
     * "meta.name" for metadata key "name".
     */
    private static final String METADATA_PREFIX = "meta.";
    private static final String HEADER_PREFIX = "header.";

    /**
     * The first retry follows 30 seconds after a failure; each further failure doubles the delay,
     * up to 5 hours.
     */
    private static final long FIRST_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.HOURS.toMillis(5);
    /**
     * While the upload criteria are not met, they are checked again after this delay. Waiting does
     * not count as a failure.
     */
    private static final long CRITERIA_RECHECK_DELAY_MS = TimeUnit.MINUTES.toMillis(1);

    private final Context mContext;
    private final Uri mUploadEndpoint;
    private final File mStorageDir;
    /**
     * Single thread: attempts never overlap, and a retry that comes due waits behind a running
     * upload.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    // by local id, in submission order; guarded by itself
    private final Map<String, PendingUpload> mUploads = new LinkedHashMap<>();
    /**
     * Copy-on-write, so listeners may be added from any thread while notifyListeners iterates.
     */
    private final List<PendingUploadChangeListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * @param uploadEndpoint tus creation URL (POST target)
     * @param storageDir     folder that keeps queued uploads; created when needed
     */
    public TusAndroidClient(@NonNull Context context, @NonNull Uri uploadEndpoint, @NonNull File storageDir) {
        // Only the application context is kept; the client uses it solely for the network check in
        // isMet.
        mContext = context.getApplicationContext();
        mUploadEndpoint = uploadEndpoint;
        mStorageDir = storageDir;
        // Uploads left by an earlier run are read back first, so queries queued later see them.
        mExecutor.execute(this::restorePendingUploads);
    }

    /**
     * Copies the stream (then closes it) into the storage directory and queues its upload. Returns
     * once the copy is safe on disk; the upload itself runs later in the background.
     *
     * @param metadata sent as tus Upload-Metadata
     * @param headers  sent with every request of this upload
     * @throws FileSubmissionException if the copy cannot be written
     */
    public void submitFileForUpload(@NonNull InputStream inputStream,
                                    @NonNull Map<String, String> metadata,
                                    @NonNull Map<String, String> headers,
                                    @NonNull SubmissionPolicy submissionPolicy) throws FileSubmissionException {
        // The random id names both files, so separate submissions never share a file.
        final String id = UUID.randomUUID().toString();
        // Maps are copied, so later changes by the caller do not alter what is sent; no stop date
        // becomes Long.MAX_VALUE, which the time checks never reach.
        final PendingUpload upload = new PendingUpload(id, new HashMap<>(metadata), new HashMap<>(headers),
                submissionPolicy.uploadCriteria,
                submissionPolicy.stopDate == null ? Long.MAX_VALUE : submissionPolicy.stopDate.getMillis(),
                mStorageDir);
        try {
            // Both checks are needed: mkdirs returns false when the folder already exists, which
            // isDirectory rules out first.
            if (!mStorageDir.isDirectory() && !mStorageDir.mkdirs()) {
                throw new IOException("cannot create " + mStorageDir);
            }
            // try-with-resources also closes the caller's stream, on success and on error.
            try (InputStream in = inputStream; OutputStream out = new FileOutputStream(upload.dataFile)) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The info file is written after the data, so a restored upload always has all its bytes.
            upload.save();
        } catch (IOException e) {
            // Removes a partial copy or record before reporting, so a later restore never finds
            // it.
            upload.deleteFiles();
            throw new FileSubmissionException("unable to store upload " + id, e);
        }
        // Reached only after both files are complete, so a failed copy never enters the map or the
        // executor.
        register(upload);
    }

    /**
     * Reports the uploads this client knows of, once the uploads of earlier runs were read back.
     * Permanently failed uploads are reported for the rest of the process only.
     */
    public void getPendingUploadInfo(@NonNull PendingUploadInfoCallback callback) {
        // The snapshot is taken on the executor after earlier queued tasks; delayed retries that
        // are not yet due do not hold it back.
        mExecutor.execute(() -> callback.onPendingUploadInfo(snapshot()));
    }

    /**
     * The listener is called with the full list whenever an upload is added, starts, fails,
     * finishes or is dropped.
     */
    public void listenForPendingUploadChanges(@NonNull PendingUploadChangeListener listener) {
        mListeners.add(listener);
    }

    // ------------------------------------------------------------------ background work

    private void restorePendingUploads() {
        // Only records are listed, so a data file without its record is never restored; listFiles
        // gives null when the folder is missing or unreadable.
        final File[] infoFiles = mStorageDir.listFiles((dir, name) -> name.endsWith(INFO_SUFFIX));
        if (infoFiles == null) {
            return;
        }
        for (File infoFile : infoFiles) {
            final String name = infoFile.getName();
            // Example: "abc.properties" yields the id "abc".
            final String id = name.substring(0, name.length() - INFO_SUFFIX.length());
            final PendingUpload upload;
            try {
                upload = PendingUpload.load(mStorageDir, id);
            } catch (IOException | RuntimeException e) {
                RwLog.log(TAG, "dropping unreadable upload " + id, e, 1);
                // This object is built only to hold the two file paths so both can be deleted.
                new PendingUpload(mStorageDir, id).deleteFiles();
                continue;
            }
            // Uploads whose stop date passed while the app was not running are reported as failed
            // right away.
            if (System.currentTimeMillis() >= upload.stopDateMillis) {
                // It is still registered afterwards, so the failure stays listed until the process
                // ends, but register does not schedule it.
                markAbandoned(upload);
            }
            register(upload);
        }
    }

    private void register(@NonNull PendingUpload upload) {
        synchronized (mUploads) {
            if (mUploads.containsKey(upload.id)) {
                // already known: restored while its submission was still being written
                return;
            }
            mUploads.put(upload.id, upload);
        }
        // Called outside the lock; listeners hear of the upload before its first attempt.
        notifyListeners();
        // FAILED uploads are only listed, never attempted.
        if (upload.state != PendingUploadInfo.State.FAILED) {
            mExecutor.execute(() -> attemptUpload(upload));
        }
    }

    private void attemptUpload(@NonNull PendingUpload upload) {
        // Checked first on every attempt, so a retry that fires at the stop date drops the upload
        // instead of sending.
        if (System.currentTimeMillis() >= upload.stopDateMillis) {
            markAbandoned(upload);
            notifyListeners();
            return;
        }
        // No usable network: the upload waits and checks again, with neither failures nor state
        // changed.
        if (!upload.criteria.isMet(mContext)) {
            schedule(upload, CRITERIA_RECHECK_DELAY_MS);
            return;
        }
        // RUNNING is reported before any request goes out.
        setState(upload, PendingUploadInfo.State.RUNNING);

        TusUpload tusUpload = null;
        try {
            // A fresh client on each attempt; resuming depends only on the record, which
            // enableResuming makes the URL store.
            final TusClient client = new TusClient();
            client.setUploadCreationURL(new URL(mUploadEndpoint.toString()));
            // With this store, resumeOrCreateUpload first asks get() for a saved URL for the
            // file's fingerprint; otherwise it creates a new upload and calls set() with the new
            // location.
            client.enableResuming(upload);
            client.setHeaders(upload.headers);
            // TusUpload(File) opens a stream on the data file and takes the size and fingerprint
            // from it.
            tusUpload = new TusUpload(upload.dataFile);
            tusUpload.setMetadata(upload.metadata);
            final TusUploader uploader = client.resumeOrCreateUpload(tusUpload);
            // Each uploadChunk call sends one chunk and advances the offset; -1 means nothing is
            // left to send.
            while (uploader.uploadChunk() > -1) {
                // keep sending until the whole file is out
            }
            // finish ends the upload and closes its stream, so the success path needs no
            // closeQuietly.
            uploader.finish();
        } catch (Exception e) {
            // Closes the file stream the failed attempt left open; the next attempt opens a new
            // one.
            closeQuietly(tusUpload);
            upload.failures++;
            upload.reason = e.getClass().getSimpleName();
            upload.details = e.getMessage();
            // The failure count is written to the record, so a restored upload keeps its backoff.
            upload.saveQuietly();
            setState(upload, PendingUploadInfo.State.SCHEDULED);
            // Example: failures 1, 2, 3 wait 30 s, 60 s, 120 s; from the 11th failure 30 s doubled
            // ten times exceeds 5 h and the cap applies. The shift stops at 20, so the long never
            // overflows.
            final long delay = Math.min(MAX_RETRY_DELAY_MS,
                    FIRST_RETRY_DELAY_MS << Math.min(upload.failures - 1, 20));
            schedule(upload, delay);
            return;
        }
        // Files are deleted before the entry goes, so nothing is left for a later run to restore.
        upload.deleteFiles();
        synchronized (mUploads) {
            // A finished upload leaves the listing, unlike a FAILED one, which stays.
            mUploads.remove(upload.id);
        }
        notifyListeners();
    }

    /**
     * Runs the next attempt after the delay, or at the stop date if that comes first (the attempt
     * then drops the upload).
     */
    private void schedule(@NonNull PendingUpload upload, long delayMs) {
        // Example: a 60 s delay with 10 s left to the stop date runs in 10 s; a passed stop date
        // gives a negative value, clamped to 0.
        final long untilStop = upload.stopDateMillis - System.currentTimeMillis();
        mExecutor.schedule(() -> attemptUpload(upload), Math.max(0, Math.min(delayMs, untilStop)),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Drops the local copy. The upload stays listed as FAILED for the rest of the process, with
     * its most recent failure, or the passed stop date if it never failed.
     */
    private static void markAbandoned(@NonNull PendingUpload upload) {
        // Changes only fields and files; notifying listeners is left to the caller.
        upload.deleteFiles();
        if (upload.reason == null) {
            upload.reason = "StopDatePassed";
            upload.details = "stop date " + new DateTime(upload.stopDateMillis) + " passed before the upload finished";
        }
        upload.state = PendingUploadInfo.State.FAILED;
    }

    private void setState(@NonNull PendingUpload upload, @NonNull PendingUploadInfo.State state) {
        // state is volatile, so a snapshot taken on another thread sees the new value.
        upload.state = state;
        notifyListeners();
    }

    private void notifyListeners() {
        // With no listeners, no snapshot is built.
        if (mListeners.isEmpty()) {
            return;
        }
        // One shared immutable list goes to every listener.
        final List<PendingUploadInfo> infos = snapshot();
        for (PendingUploadChangeListener listener : mListeners) {
            listener.onPendingUploadsChanged(infos);
        }
    }

    @NonNull
    private List<PendingUploadInfo> snapshot() {
        final List<PendingUploadInfo> infos = new ArrayList<>();
        // Copied under the lock because register and attemptUpload change the map from different
        // threads.
        synchronized (mUploads) {
            for (PendingUpload upload : mUploads.values()) {
                infos.add(new PendingUploadInfo(upload));
            }
        }
        return Collections.unmodifiableList(infos);
    }

    private static void closeQuietly(@Nullable TusUpload tusUpload) {
        // tusUpload is null when the failure happened before or during its construction.
        if (tusUpload != null && tusUpload.getInputStream() != null) {
            try {
                tusUpload.getInputStream().close();
            } catch (IOException ignored) {
                // the stream was only read
            }
        }
    }

    /**
     * One queued upload: its files under the storage directory and what is needed to send it.
     * It is also the tus URL store of its own upload, so a started upload resumes where it stopped,
     * even after a restart.
     */
    private static final class PendingUpload implements TusURLStore {
        final String id;
        final File dataFile;
        final File infoFile;
        final Map<String, String> metadata;
        final Map<String, String> headers;
        final SubmissionPolicy.UploadCriteria criteria;
        final long stopDateMillis;
        /**
         * These fields change after creation and are read by snapshot on other threads, hence
         * volatile.
         */
        volatile PendingUploadInfo.State state = PendingUploadInfo.State.SCHEDULED;
        volatile int failures;
        volatile String reason;
        volatile String details;
        /**
         * fingerprint and uploadUrl form the tus store entry; both stay null until the server has
         * created the upload.
         */
        volatile String fingerprint;
        volatile String uploadUrl;

        PendingUpload(String id, Map<String, String> metadata, Map<String, String> headers,
                      SubmissionPolicy.UploadCriteria criteria, long stopDateMillis, File storageDir) {
            this.id = id;
            this.dataFile = new File(storageDir, id + DATA_SUFFIX);
            this.infoFile = new File(storageDir, id + INFO_SUFFIX);
            this.metadata = metadata;
            this.headers = headers;
            this.criteria = criteria;
            this.stopDateMillis = stopDateMillis;
        }

        /** Only to delete the files of an unreadable upload. */
        PendingUpload(File storageDir, String id) {
            this(id, Collections.emptyMap(), Collections.emptyMap(),
                    SubmissionPolicy.UploadCriteria.ANY_NETWORK, Long.MAX_VALUE, storageDir);
        }

        static PendingUpload load(File storageDir, String id) throws IOException {
            final Properties p = new Properties();
            // The UTF-8 reader matches save's UTF-8 writer; Properties reads ISO-8859-1 when
            // loading from a bare byte stream.
            try (InputStreamReader reader = new InputStreamReader(
                    new FileInputStream(new File(storageDir, id + INFO_SUFFIX)), StandardCharsets.UTF_8)) {
                p.load(reader);
            }
            final Map<String, String> metadata = new HashMap<>();
            final Map<String, String> headers = new HashMap<>();
            // Example: "header.X-Id" becomes header "X-Id"; keys with neither prefix are the fixed
            // entries read below.
            for (String key : p.stringPropertyNames()) {
                if (key.startsWith(METADATA_PREFIX)) {
                    metadata.put(key.substring(METADATA_PREFIX.length()), p.getProperty(key));
                } else if (key.startsWith(HEADER_PREFIX)) {
                    headers.put(key.substring(HEADER_PREFIX.length()), p.getProperty(key));
                }
            }
            // A missing criteria or stop date throws here, which restore treats as an unreadable
            // record.
            final PendingUpload upload = new PendingUpload(id, metadata, headers,
                    SubmissionPolicy.UploadCriteria.valueOf(p.getProperty(KEY_CRITERIA)),
                    Long.parseLong(p.getProperty(KEY_STOP_DATE)), storageDir);
            // Failures default to 0; optional text fields stay null when absent.
            upload.failures = Integer.parseInt(p.getProperty(KEY_FAILURES, "0"));
            upload.reason = p.getProperty(KEY_REASON);
            upload.details = p.getProperty(KEY_DETAILS);
            upload.fingerprint = p.getProperty(KEY_FINGERPRINT);
            upload.uploadUrl = p.getProperty(KEY_UPLOAD_URL);
            return upload;
        }

        /** Writes the info file through a temporary file, so a reader never sees half of it. */
        synchronized void save() throws IOException {
            // The method lock keeps the submitting thread and the executor from writing the same
            // temporary file at once.
            final Properties p = new Properties();
            for (Map.Entry<String, String> e : metadata.entrySet()) {
                p.setProperty(METADATA_PREFIX + e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : headers.entrySet()) {
                p.setProperty(HEADER_PREFIX + e.getKey(), e.getValue());
            }
            p.setProperty(KEY_CRITERIA, criteria.name());
            p.setProperty(KEY_STOP_DATE, Long.toString(stopDateMillis));
            p.setProperty(KEY_FAILURES, Integer.toString(failures));
            // Properties rejects null values, so unset fields are left out and load reads them
            // back as null.
            putIfSet(p, KEY_REASON, reason);
            putIfSet(p, KEY_DETAILS, details);
            putIfSet(p, KEY_FINGERPRINT, fingerprint);
            putIfSet(p, KEY_UPLOAD_URL, uploadUrl);
            final File temp = new File(infoFile.getPath() + TEMP_SUFFIX);
            // store escapes keys and values, so text containing '=' or ':' reads back unchanged.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                p.store(writer, null);
            }
            // On POSIX file systems renameTo replaces the old record in one step; if it fails, the
            // temp file is removed and the old record stays.
            if (!temp.renameTo(infoFile)) {
                temp.delete();
                throw new IOException("cannot write " + infoFile);
            }
        }

        void saveQuietly() {
            try {
                save();
            } catch (IOException e) {
                // the record in memory stays in force for this run
                RwLog.log(TAG, "unable to update upload " + id, e, 1);
            }
        }

        void deleteFiles() {
            // Return values are ignored: a file that is already gone is the wanted end state.
            dataFile.delete();
            infoFile.delete();
        }

        private static void putIfSet(Properties p, String key, @Nullable String value) {
            if (value != null) {
                p.setProperty(key, value);
            }
        }

        @Override
        public void set(String fingerprint, URL url) {
            // The tus client calls this after creating the upload; saving at once lets a restart
            // resume at the same URL.
            this.fingerprint = fingerprint;
            this.uploadUrl = url.toString();
            saveQuietly();
        }

        @Override
        public URL get(String fingerprint) {
            // No saved URL, or a different fingerprint, returns null, so resumeOrCreateUpload
            // creates a new upload.
            if (uploadUrl == null || !fingerprint.equals(this.fingerprint)) {
                return null;
            }
            try {
                return new URL(uploadUrl);
            } catch (MalformedURLException e) {
                // An unparsable saved URL is treated as none.
                return null;
            }
        }

        @Override
        public void remove(String fingerprint) {
            // Clears the entry only when it belongs to this fingerprint.
            if (fingerprint.equals(this.fingerprint)) {
                this.fingerprint = null;
                this.uploadUrl = null;
                saveQuietly();
            }
        }
    }

    /**
     * When and under which conditions a submitted upload may run.
     */
    public static class SubmissionPolicy {
        @NonNull
        private final UploadCriteria uploadCriteria;
        @Nullable
        private final DateTime stopDate;

        private SubmissionPolicy(@NonNull UploadCriteria uploadCriteria, @Nullable DateTime stopDate) {
            this.uploadCriteria = uploadCriteria;
            this.stopDate = stopDate;
        }

        /**
         * Stored by name in the record, so renaming a constant makes older records unreadable, and
         * restore deletes them.
         */
        public enum UploadCriteria {
            // any connected network, metered or not
            ANY_NETWORK;

            boolean isMet(@NonNull Context context) {
                // Checked on the executor before each attempt; a false result only delays the
                // attempt by the recheck interval.
                return NetworkUtil.isNetworkConnected(NetworkUtil.activeNetworkInfo(context));
            }
        }

        public static class Builder {
            /**
             * ANY_NETWORK is the default and the only criterion.
             */
            private UploadCriteria mUploadCriteria = UploadCriteria.ANY_NETWORK;
            @Nullable
            private DateTime mStopDate;

            public Builder withUploadCriteria(@NonNull UploadCriteria uploadCriteria) {
                mUploadCriteria = uploadCriteria;
                return this;
            }

            /**
             * An upload not finished by this date is dropped. Without a stop date it is retried
             * for as long as it fails.
             */
            public Builder withStopDate(@NonNull DateTime stopDate) {
                mStopDate = stopDate;
                return this;
            }

            /**
             * Without withStopDate the date stays null, which submitFileForUpload maps to no
             * limit.
             */
            public SubmissionPolicy build() {
                return new SubmissionPolicy(mUploadCriteria, mStopDate);
            }
        }
    }

    /**
     * Immutable view of one upload at the time it was reported.
     */
    public static class PendingUploadInfo {
        /**
         * State is not written to the record: a restored upload starts as SCHEDULED unless its
         * stop date has passed.
         */
        public enum State {
            // waiting for its first attempt or for a retry
            SCHEDULED,
            RUNNING,
            // dropped at the stop date; will not retry
            FAILED
        }

        @NonNull
        public final Map<String, String> metadata;
        @NonNull
        public final State state;
        @Nullable
        public final String mostRecentFailureReasonIfAny;
        @Nullable
        public final String mostRecentFailureDetailsIfAny;

        private PendingUploadInfo(@NonNull PendingUpload upload) {
            // Wraps the upload's own map, which no code changes after the upload is built.
            metadata = Collections.unmodifiableMap(upload.metadata);
            // Read once, so the info keeps the state of that moment while the upload moves on.
            state = upload.state;
            mostRecentFailureReasonIfAny = upload.reason;
            mostRecentFailureDetailsIfAny = upload.details;
        }
    }

    @FunctionalInterface
    public interface PendingUploadInfoCallback {
        void onPendingUploadInfo(@NonNull List<PendingUploadInfo> pendingUploads);
    }

    @FunctionalInterface
    public interface PendingUploadChangeListener {
        void onPendingUploadsChanged(@NonNull List<PendingUploadInfo> pendingUploads);
    }

    /**
     * The stream could not be stored for upload; nothing was queued.
     */
    public static class FileSubmissionException extends Exception {
        public FileSubmissionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
