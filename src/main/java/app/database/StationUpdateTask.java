/*
 * Fetches recently added stations from the remote API in pages of 30 and stores each one newer
 * than the highest stored station id, under every category it lists. The walk stops at the first
 * station whose id is already known, on an empty page, once the offset reaches 100, on a missing
 * resource, or on cancel. Progress is the count of stations examined; when the background work
 * returns, the UI thread posts an ImportFinishedEvent and dismisses the shared dialog.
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

import player.state.ImportFinishedEvent;
import task.ProgressTask;

public class StationUpdateTask extends AsyncTask<Void, Integer, Void> implements
        DialogInterface.OnCancelListener, ProgressTask {

    public Context context;

    public ProgressDialog dialog;

    public StationUpdateTask(Context ctx, ProgressDialog progressDialog) {
        this.context = ctx;
        this.dialog = progressDialog;
    }

    @Override
    public void attach(Context ctx, ProgressDialog dialog) {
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

    public Void updateStations(Void... nothing) {
        StationDatabase db = StationDatabase.getInstance(context);
        // Read once before paging, so stations saved during this run don't move the stop point.
        int currentId = db.getMaxStationId();
        // Counts stations examined across all pages, not pages.
        int page = 0;
        // With full pages of 30 the offsets 0, 30, 60 and 90 pass the limit, so at most four
        // requests and 120 stations are read.
        int offset = 0;
        boolean execute = true;
        // walk through the recently added stations until an already known one shows up
        while (execute && offset < 100) {

            if (isCancelled()) {
                Log.i("DirbleUpdateStationsTask", "Dirble import canceled");
                return null;
            }
            try {
                String url = System.getProperty("dirble.api", "https://api.dirble.com") + "/v2/stations/recent?token=YOUR_DIRBLE_TOKEN&per_page=30&offset="
                        + offset;
                String response = HttpUtil.fetch(url);
                Gson mapper = new Gson();
                Station[] stations = mapper.fromJson(response, Station[].class);
                if (stations.length == 0) {
                    break;
                }
                // Advanced by the actual count, so a short page of 12 moves the next offset by 12.
                offset += stations.length;
                for (Station station : stations) {
                    page++;
                    // Example: with currentId 500, a page starting 505, 499 saves 505, then stops
                    // at 499 after publishing 2; later entries on that page are not examined.
                    if (station.getId() <= currentId) {
                        execute = false;
                        publishProgress(page);
                        break;
                    } else {
                        publishProgress(page);
                        // A station listed in three categories is saved three times, once per
                        // category id.
                        for (Category cat : station.getCategories()) {
                            db.saveStation(station, cat.getId());
                        }
                    }
                }

            } catch (FileNotFoundException eex) {
                // A missing resource ends paging but keeps what was saved, and the finished event
                // is still posted.
                Log.i("DirbleUpdateStationsTask", "Site not available");
                break;
            } catch (Exception e) {
                // Any other error also returns normally, so onPostExecute still posts the event.
                Log.i("DirbleUpdateStationsTask", "Dirble import canceled");
                Log.w("DirbleUpdateStationsTask", e);
                return null;
            }

        }
        return null;
    }

    @Override
    public Void doInBackground(Void... nothing) {
        return updateStations(nothing);
    }

    public void updateProgress(Integer... progress) {
        // Both the bar and the message show the examined-station count, e.g. 2 after the example
        // above.
        dialog.setProgress(progress[0]);
        dialog.setMessage(context.getString(
                R.string.dirble_import_progress, progress[0]));
        super.onProgressUpdate(progress);
    }

    public void finishUpdate(Void v) {
        try {
            // Exceptions from posting the event or dismissing the dialog are ignored.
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
        finishUpdate(result);

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Registering here makes a dialog cancel stop this task rather than the task that created
        // the dialog.
        dialog.setOnCancelListener(this);
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

}
