/*
 * Runs the first step of a station import in the background: it loads the bundled category list,
 * reports that stored stations are current, or signals that newer stations exist, then hands the
 * outcome to a child task on the UI thread. The string from loadCategories is the only channel
 * between the background and UI steps: empty means failure, "done" and "update" are markers, and
 * anything else is category JSON. One progress dialog is created in onPreExecute and passed on to
 * the child task; attach rebuilds it after a context change and forwards it to the child.
 */
package app.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Category;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Station;

import java.io.InputStream;

import app.streaming.DeviceUtils;
import task.ProgressTask;

public class CategoryTask extends AsyncTask<String, Integer, String> implements
        DialogInterface.OnCancelListener, ProgressTask {

    /**
     * Set by configureDialog when a full import runs and never reset in this class, so every
     * dialog later rebuilt by attach is also made non-cancelable.
     */
    public boolean cancelDisabled = false;
    public ProgressTask childTask;
    public Context context;
    public ProgressDialog dialog;

    public CategoryTask(Context context) {
        this.context = context;
    }

    @Override
    public void attach(Context newContext, ProgressDialog newDialog) {
        this.context = newContext;
        ProgressDialog currentDialog = newDialog;
        // A fresh dialog is built for the new context, and the old dialog's max and progress are
        // copied onto it, e.g. max 12 and progress 5 carry over, before the old one is dismissed.
        ProgressDialog taskDialog = configureDialog(new ProgressDialog(context));
        taskDialog.setMax(currentDialog.getMax());
        taskDialog.setProgress(currentDialog.getProgress());
        // The old dialog is dismissed only if it still has a window; an IllegalArgumentException
        // from dismissing is ignored so the reattach goes on.
        try {
            if (currentDialog.getWindow() != null)
                currentDialog.dismiss();
        } catch (IllegalArgumentException ie) {
        }
        if (this.cancelDisabled) {
            taskDialog.setCancelable(false);
        }
        this.dialog = taskDialog;
        // childTask is only set in handleResult, so it is null until a child task has started.
        if (this.childTask != null)
            this.childTask.attach(newContext, taskDialog);

    }

    /**
     * Styles, shows and returns the given dialog and registers this task as its cancel listener;
     * it also queries the station database, so it sets cancelDisabled as a side effect.
     */
    public final ProgressDialog configureDialog(ProgressDialog dialog) {
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // a full import (empty or outdated station list) cannot be cancelled
        if (StationDatabase.getInstance(context).countStations() == 0
                || 60000 > StationDatabase
                .getInstance(context).getMaxStationId()) {
            cancelDisabled = true;
            dialog.setCancelable(false);
            dialog.setMessage("");
        } else {
            dialog.setMessage(context.getString(R.string.dirble_import_msg));
        }
        dialog.setOnCancelListener(this);
        dialog.setTitle(context.getString(R.string.dirble_import_title));
        // A BadTokenException from show is ignored, so the task still runs even when the context
        // cannot host a visible dialog.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
        dialog.setTitle(context.getString(R.string.dirble_import_title));

        return dialog;
    }

    @Override
    public boolean isFinished() {
        // The whole import only counts as finished once the child task, if any, has finished too.
        return getStatus().equals(Status.FINISHED) && (childTask == null || childTask.isFinished());
    }

    public String loadCategories(String... fetchUrl) {
        try {

            // With no URL, or a highest stored id below 60000, the database is wiped and the
            // bundled category list is returned instead of being fetched from the network.
            if (fetchUrl.length == 0
                    || 60000 > StationDatabase
                    .getInstance(context).getMaxStationId()) {
                StationDatabase.getInstance(context).clearAll();
                InputStream is = context.getAssets().open(
                        "dirble/categories.json");
                return DeviceUtils.readStream(is, false);

            }
            try {
                // Asks the API for only the single most recent station: if its id is at most the
                // highest stored id, e.g. 4210 against 4300, nothing is new and "done" is
                // returned, while a newer id returns "update"; any other count, or any failure
                // here, falls through to fetching fetchUrl[0].
                int currentId = StationDatabase.getInstance(context)
                        .getMaxStationId();
                String url = System.getProperty("dirble.api", "https://api.dirble.com") + "/v2/stations/recent?token=YOUR_DIRBLE_TOKEN&per_page=1&offset=0";
                String response = HttpUtil.fetch(url);
                Gson mapper = new Gson();
                Station[] stations = mapper
                        .fromJson(response, Station[].class);
                if (stations.length == 1 && stations[0].getId() <= currentId) {
                    Log.i("DirbleCategoryTask", "Dirble Stations up to date");
                    return "done";
                } else if (stations.length == 1) {
                    return "update";
                }
            } catch (Exception e) {
                Log.w("DirbleCategoryTask",
                        "Dirble station amount comparison failed");
            }
            return HttpUtil.fetch(fetchUrl[0]);

        } catch (Exception e) {
            // Any failure, including opening the bundled asset or the final fetch, yields the
            // empty string that handleResult shows as a failed import.
            Log.i("DirbleCategoryTask", "Dirble import canceled");
            return "";
        }
    }

    @Override
    public String doInBackground(String... fetchUrl) {
        return loadCategories(fetchUrl);
    }

    public void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * Runs on the UI thread with the result of loadCategories and picks the next step from it; in
     * the failure, up-to-date and update cases the dialog becomes cancelable again.
     */
    public void handleResult(String result) {
        if (result.length() == 0) {
            dialog.setCancelable(true);
            dialog.setMessage(context.getString(R.string.dirble_import_failed));
        } else if ("done".equals(result)) {
            dialog.setProgress(100);
            dialog.setCancelable(true);
            dialog.setMessage(context.getString(R.string.dirble_import_uptodate));
        } else if ("update".equals(result)) {
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setMessage(context.getString(
                    R.string.dirble_import_progress, 0));
            // The update task reuses this dialog and becomes childTask, so isFinished and attach
            // reach it.
            StationUpdateTask updateTask = new StationUpdateTask(context, dialog);
            childTask = updateTask;
            updateTask.execute();
        } else {
            Gson mapper = new Gson();
            Category[] categories = mapper.fromJson(result,
                    Category[].class);

            // The dialog max is the category count, so with 12 categories the child's progress
            // values 0 to 11 are measured against 12.
            dialog.setMax(categories.length);
            StationImportTask importTask = new StationImportTask(context, dialog);
            childTask = importTask;
            importTask.execute(categories);
        }

    }

    @Override
    public void onCancel(DialogInterface progressDialog) {
        // Cancels with interruption; AsyncTask then skips onPostExecute, so handleResult never
        // runs and no child task is started.
        this.cancel(true);

    }

    @Override
    public void onPostExecute(String result) {
        handleResult(result);

    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists before any progress or
        // result arrives.
        this.dialog = configureDialog(new ProgressDialog(context));
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

}
