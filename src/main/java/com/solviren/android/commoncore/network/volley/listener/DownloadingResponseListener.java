package com.solviren.android.commoncore.network.volley.listener;

import com.android.volley.Response;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.FileUtil;
import com.solviren.android.commoncore.util.ParamUtil;

import java.io.File;

/**
 * A String listener that downloads the result of a volley request to
 * a specified file.
 */
public class DownloadingResponseListener implements Response.Listener<String> {

    /**
     * Never null, since the constructor rejects null before assigning it.
     */
    private File mFile;

    /**
     * @param file The file that the response body will be saved to.
     */
    public DownloadingResponseListener(File file) {
        ParamUtil.validateParamNotNull("A file is needed to download the response body to.", file);
        mFile = file;
    }

    /**
     * Checks to see if the directories containing the file specified exist. Otherwise, it will attempt to create them.
     * @param file
     * @return True if they are already created or were successfully created. Otherwise, returns false if the directories
     * couldn't be successfully created.
     */
    protected boolean makeParentDirectories(final File file) {
        // Only the parent of the absolute path is created here; the file itself is created later,
        // when it is written.
        final File parentDirectory = mFile.getAbsoluteFile() == null ? null : mFile.getAbsoluteFile().getParentFile();
        // A path with no parent, or whose parent already exists, counts as success without
        // touching the file system.
        if (parentDirectory != null && !parentDirectory.exists()) {
            return parentDirectory.mkdirs();
        }
        return true;
    }

    /**
     * Writes the specified string to the file provided.
     * @param result
     * @param file
     */
    protected void writeFileStringToFile(String result, File file) {
        FileUtil.writeToFile(result, file, true);
    }

    @Override
    public void onResponse(String response) {
        // Directories must exist first because FileUtil.writeToFile does not create missing
        // folders.
        if (makeParentDirectories(mFile)) {
            // An existing file at this path is replaced, because overwrite is passed as true.
            writeFileStringToFile(response, mFile);
            onDownloadComplete(mFile);
        } else {
            L.e("Directory could not be created: " + mFile.getAbsolutePath());
        }
    }

    protected File getFile() {
        return mFile;
    }

    /**
     * This does nothing by default and runs right after the write call, in the same call as
     * onResponse.
     */
    public void onDownloadComplete(File downloadedFile) {
        // Subclasses can override as able to do other work.
    }

}
