/*
 * Keeps a local SQLite cache of radio categories, stations and favourites behind one shared helper
 * from getInstance. Category and station lists arrive as model objects. saveStations and
 * saveStation open one transaction and pass its database to insertStation and
 * insertCategoryStation, which choose a single stream per station and link it to a category.
 * Update, favourite and count methods each open their own database handle, and clearAll empties
 * the cache but keeps favourites.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.norrirex.android.soundseeder.player.dirble.models.v2.Category;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Station;
import com.norrirex.android.soundseeder.player.dirble.models.v2.Stream;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/// This is the stations and categories cache.
///
public class StationDatabase extends SQLiteOpenHelper {

  /**
   * Compared once per helper; when true, insertStation skips streams whose content type is
   * "audio/aacp".
   */
  public final boolean isSamsung = "samsung".equals(Build.MANUFACTURER);

	public StationDatabase(Context context) {
		// Schema version 4; raising it makes the platform call onUpgrade on existing installs.
		super(context, "soundseeder_dirble.db", null, 4);
	}

	public static StationDatabase instance;

	/**
	 * Synchronized so concurrent first calls create one helper; it keeps the application context
	 * rather than the caller's.
	 */
	public static synchronized StationDatabase getInstance(Context context) {
		if(instance == null)
			instance = new StationDatabase(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create the tables
		db.execSQL("CREATE TABLE IF NOT EXISTS categories "
				+ "(id INTEGER PRIMARY KEY,"
				+ "name TEXT NOT NULL,"
				+ "description TEXT NOT NULL);");

		// One row per station id holding one chosen stream, not every stream the station offers.
		db.execSQL("CREATE TABLE IF NOT EXISTS stations "
				+ "(id INTEGER PRIMARY KEY,"
				+ "name TEXT NOT NULL,"
				+ "country TEXT NOT NULL,"
				+ "country_iso TEXT NOT NULL,"
				+ "status INTEGER NOT NULL,"
				+ "bitrate INTEGER NOT NULL,"
				+ "streamurl TEXT NOT NULL,"
				+ "website TEXT,"
				+ "image TEXT);");

		// No unique constraint on the pair, so linking the same station and category twice stores
		// two rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS categ_stat("
				+ "id INTEGER PRIMARY KEY,"
				+ "categ_id INTEGER,"
				+ "stat_id INTEGER)");

		// stat_id is the primary key, so a station can be a favourite at most once.
		db.execSQL("CREATE TABLE IF NOT EXISTS fav_stat(stat_id INTEGER PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Moving to version 4 drops only stations; onCreate then recreates it, and the other
		// tables survive because of IF NOT EXISTS.
		if(newVersion == 4) { // only drop the station table
			db.execSQL("DROP TABLE IF EXISTS stations");
		} else {
			db.execSQL("DROP TABLE IF EXISTS categories");
			db.execSQL("DROP TABLE IF EXISTS stations");
			db.execSQL("DROP TABLE IF EXISTS categ_stat");
			db.execSQL("DROP TABLE IF EXISTS fav_stat");
		}
		onCreate(db);
	}

	public int countStations() {
		// count(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even on
		// an empty table.
		Cursor cursor = getReadableDatabase().rawQuery("select count(*) from stations", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	public int countFavorites() {
		Cursor cursor = getReadableDatabase().rawQuery("select count(*) from fav_stat", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Favourites in fav_stat are kept, so they still list station ids after the cache is rebuilt.
	 */
	public void clearAll() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("categories", null, null);
			db.delete("categ_stat", null, null);
			db.delete("stations", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public int getMaxStationId() {
		try {
			Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(id) FROM stations", null);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		} catch(Exception ex) {
			return 0;
		}
	}

	public final void saveCategory(Long id, String title, String description) {
		// Incomplete categories are ignored silently.
		if(id == null || title == null || description == null)	return;

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(3);
		db.beginTransaction();
		try {
			values.put("id", id);
			values.put("name", title);
			values.put("description", description);

			String[] args = new String[] {String.valueOf(id)};
			// Delete then insert in one transaction acts as an upsert keyed by id.
			db.delete("categories", "id = ?", args);
			db.insert("categories", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void saveCategoryObject(Category category) {
		saveCategory(category.getId(), category.getTitle(), category.getDescription());
	}

	/**
	 * Runs on the caller's database without its own transaction, so it joins the transaction that
	 * saveStations or saveStation opened.
	 */
	public final void insertCategoryStation(SQLiteDatabase db, Integer stationId, Long categId) {
		ContentValues values = new ContentValues();
		values.put("stat_id", stationId);
		values.put("categ_id", categId);
		db.insert("categ_stat", null, values);
	}

	/**
	 * Returns false only for a null station or one without streams; when streams exist but none
	 * qualifies, the station row is deleted and true is still returned.
	 */
	public final boolean insertStation(SQLiteDatabase db, Station station) {
		if(station == null || station.getStreams() == null || station.getStreams().isEmpty())
			return false;

		ContentValues values = new ContentValues(9);
		List<Stream> streams = station.getStreamsSorted();

		// An empty language with the ISO country code lets getDisplayCountry return the country's
		// name in the device language.
		Locale locale = new Locale("", station.getCountry());
		String countryLong = locale.getDisplayCountry();
		if(countryLong == null || countryLong.length() == 0)
			countryLong = "<unknown>";

		boolean inserted = false;
		// First pass takes the first stream with a non-zero status, or any stream for names
		// beginning with the two prefixes below, skipping aacp streams when isSamsung is set.
		for(Stream stream : streams) {
			// wdr and einslive streams are kept even when marked as not working
			if(stream.getStatus() == 0 && !station.getName().toLowerCase().startsWith("wdr") && !station.getName().toLowerCase().startsWith("einslive"))
				continue;
			else if (isSamsung && "audio/aacp".equals(stream.getContentType()))
				continue;

			values.put("id", station.getId());
			values.put("name", station.getNameWithCapital());
			values.put("streamurl", stream.getStream());
			values.put("country", countryLong);
			values.put("country_iso", station.getCountry());
			values.put("bitrate", stream.getBitrate());
			values.put("status", stream.getStatus());
			values.put("website", station.getWebsite());
			values.put("image", station.getImage().getUrl());
			inserted = true;
			break;
		}
		// For example, with streams [status 0 mpeg 128, status 1 aacp] and isSamsung set, the
		// first pass skips both and this pass picks the 128 kbps mpeg stream.
		if(!inserted) { // any mpeg stream with at least 128 kbps
			for(Stream stream : streams) {
				if(stream.getBitrate() >= 128 && "audio/mpeg".equals(stream.getContentType())) {
					values.put("id", station.getId());
					values.put("name", station.getNameWithCapital());
					values.put("streamurl", stream.getStream());
					values.put("country", countryLong);
					values.put("country_iso", station.getCountry());
					values.put("bitrate", stream.getBitrate());
					values.put("status", stream.getStatus());
					values.put("website", station.getWebsite());
					values.put("image", station.getImage().getUrl());
					inserted = true;
					break;
				}
			}
		}
		// Last resort: the first stream in getStreamsSorted order, unless it is aacp and isSamsung
		// is set.
		if(!inserted && !streams.isEmpty()) {
			// fall back to the first stream
			if (!isSamsung || !"audio/aacp".equals(streams.get(0).getContentType())) {
				values.put("id", station.getId());
				values.put("name", station.getNameWithCapital());
				values.put("streamurl", streams.get(0).getStream());
				values.put("country", countryLong);
				values.put("country_iso", station.getCountry());
				values.put("bitrate", streams.get(0).getBitrate());
				values.put("status", streams.get(0).getStatus());
				values.put("website", station.getWebsite());
				values.put("image", station.getImage().getUrl());
				inserted = true;
			}
		}
		if(inserted) {
			// CONFLICT_REPLACE overwrites any existing row with the same id.
			db.insertWithOnConflict("stations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} else { // remove the station if it exists
			db.delete("stations", "id=" + station.getId(), null);
		}
		return true;
	}

	public void updateStationBitrate(Long stationId, int bitrate) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String id =  "id=" + stationId;
			ContentValues values = new ContentValues();
			// The input is in bits per second and is stored in kbps, so 128000 stores 128; a value
			// of 500 stores 0 yet still marks the station working.
			values.put("bitrate", bitrate / 1000);
			if(bitrate > 0) {
				values.put("status", 1);
			} else {
				values.put("status", 0);
			}
			db.update("stations", values, id, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void setStationStatus(Long stationId, boolean active) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String id =  "id=" + stationId;
			ContentValues values = new ContentValues();
			values.put("status", active ? 1 : 0);
			db.update("stations", values, id, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void removeCategoryStations(Long id) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("categ_stat", "categ_id = ?", new String[] {String.valueOf(id)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void saveStations(Station[] stations, Long categ) {
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			for(Station station : stations) {
				// Stations with a blank name are removed from the cache instead of saved.
				if(station.getName().trim().isEmpty() || !insertStation(db, station)) {
					db.delete("stations", "id=" + station.getId(), null);
				} else { // link the saved station to the category
					// Every link is written in the same transaction, so a failure part way through
					// leaves neither stations nor links from this batch.
					insertCategoryStation(db, station.getId(), categ);
				}
	    	}
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
	}

	public void saveStation(Station station, Long categ) {
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try {
			insertStation(db, station);
			// The category link is written even when insertStation stored no row.
			insertCategoryStation(db, station.getId(), categ);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void addFavorite(Long id) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(1);
			values.put("stat_id", id);
			// A second insert of the same id hits the primary key; SQLiteDatabase.insert returns
			// -1 rather than throwing.
			db.insert("fav_stat", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void removeFavorite(Long id) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			String[] args = new String[] {String.valueOf(id)};
			db.delete("fav_stat", "stat_id = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public boolean isFavorite(Long id) {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("Select * from fav_stat where stat_id = " + id, null);
		// Any matching row means the station is a favourite.
		if(cursor.getCount() <= 0){
		    cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}

}
