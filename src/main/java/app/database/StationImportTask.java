/*
 * Imports the stations of each given category from bundled assets into the station database in the
 * background, one category at a time, and reports progress to the shared dialog. For each category
 * it saves the category, replaces its stored stations with those parsed from its asset, and
 * publishes progress once before and once after parsing. When the loop ends or stops on an error,
 * the UI thread posts an ImportFinishedEvent and dismisses the dialog; a cancel from the dialog
 * stops the loop at the next category and skips that step.
 */
package app.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import com.norrirex.android.soundseeder.player.R;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Category;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Station;

import java.io.FileNotFoundException;
import java.io.InputStream;

import app.streaming.DeviceUtils;
import player.state.ImportFinishedEvent;
import task.ProgressTask;

public class StationImportTask extends AsyncTask<Category, Integer, Void> implements
        DialogInterface.OnCancelListener, ProgressTask {

    /**
     * Kept so updateProgress on the UI thread can look up a category title by the index it
     * publishes.
     */
    public Category[] categories;
    public Context context;
    public ProgressDialog dialog;

    public StationImportTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.dialog = progressDialog;
    }

    @Override
    public void attach(Context ctx, ProgressDialog dialog) {
        // Switches to a new context and dialog after a configuration change and re-registers as
        // that dialog's cancel listener.
        this.context = ctx;
        this.dialog = dialog;
        dialog.setOnCancelListener(this);

    }

    public void handleCancelled(Void v) {
        super.onCancelled(v);
    }

    @Override
    public boolean isFinished() {
        return getStatus().equals(Status.FINISHED);
    }

    @Override
    public void onCancelled(Void v) {
        handleCancelled(v);
    }

    public Void importCategories(Category... categories) {
        this.categories = categories;
        StationDatabase db = StationDatabase.getInstance(context);
        for (int i = 0; i < categories.length; i++) {

            // Cancellation is checked only between categories, so a category already in progress
            // is finished first.
            if (isCancelled()) {
                Log.i("DirbleStationsTask", "Dirble import canceled");
                return null;
            }
            try {
                db.saveCategoryObject(categories[i]);
                publishProgress(i);
                // stations of each category are bundled as an asset
                InputStream stream = context.getAssets().open(
                        "dirble/cat" + categories[i].getId() + ".drbl");
                String data = DeviceUtils.readStream(stream, true);
                Gson mapper = new Gson();

                // Old stations of the category are removed only after its asset was opened and
                // read, so a missing asset leaves them in place.
                db.removeCategoryStations(categories[i].getId());

                Station[] stations = mapper.fromJson(data, Station[].class);
                publishProgress(i, stations.length);
                db.saveStations(stations, categories[i].getId());

            } catch (FileNotFoundException eex) {
                // A missing asset skips only this category; the category row saved by
                // saveCategoryObject stays.
                Log.i("DirbleStationsTask",
                        "Category not found: " + categories[i].getId());
            } catch (Exception e) {
                // Any other error ends the whole import, but returning normally still lets
                // onPostExecute post the finished event.
                Log.i("DirbleStationsTask", "Dirble import canceled");
                Log.w("DirbleStationsTask", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public Void doInBackground(Category... categories) {
        return importCategories(categories);
    }

    public void updateProgress(Integer... progress) {
        // Runs on the UI thread: one value is the category index, and a second adds the station
        // count, e.g. (3, 45) shows the fourth category's title and a progress line with 45.
        dialog.setProgress(progress[0]);
        if (progress.length == 1) {
            dialog.setMessage(
                    context.getString(R.string.dirble_import_import) + ": "
                            + categories[progress[0]].getTitle() + "\n");
        } else if (progress.length == 2) {
            dialog.setMessage(
                    context.getString(R.string.dirble_import_import) + ": "
                            + categories[progress[0]].getTitle() + "\n"
                            + context.getString(R.string.dirble_import_progress,
                            progress[1]));
        }
        super.onProgressUpdate(progress);
    }

    public void finishImport(Void v) {
        try {
            // Any exception from posting the event or dismissing the dialog is ignored.
            EventBus.getDefault().post(new ImportFinishedEvent());
            dialog.dismiss();

        } catch (Exception e) {
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.cancel(true);
    }

    @Override
    public void onPostExecute(Void result) {
        finishImport(result);

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // A dialog holds one cancel listener, so registering here makes a cancel stop this task
        // rather than the task that created the dialog.
        dialog.setOnCancelListener(this);
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

}
