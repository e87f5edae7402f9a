/*
 * Keeps a JSON object in a metadata.json file inside the directory held in z, mapping keys (file
 * names, when a list of c_2 files is removed) to JSON objects. Each change reads the whole file
 * through a(), edits the object in memory and writes it all back through C. k creates the file
 * holding an empty object the first time it is needed, so reads never start from a missing file.
 * Removals, replacements and merges are synchronized on the instance, so their read-modify-write
 * cycles do not interleave with each other.
 */
package com.ironsource.sdk.h;

import com.ironsource.sdk.utils.IronSourceStorageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class d_2 {
    public String z;

    public d_2(String file_dir_path) {
        z = file_dir_path;
    }

    /**
     * Serializes the whole object and overwrites the metadata file; returns true when saveFile
     * reports a non-zero result.
     */
    public final boolean C(JSONObject jsonObject) throws IOException{
        byte[] content = jsonObject.toString().getBytes();
        final c_2 metadataFile = k();
        final String filePath = metadataFile.getPath();
        return IronSourceStorageUtils.saveFile(content, filePath) != 0;
    }

    public final synchronized JSONObject a() throws IOException, JSONException {
        c_2 cacheFile = k();
        return new JSONObject(IronSourceStorageUtils.readFile(cacheFile));
    }

    // Creates an empty metadata file when it does not exist yet
    public final c_2 k() throws IOException {
        c_2 cacheFile = new c_2(z, "metadata.json");
        if (!cacheFile.exists()) {
            JSONObject jsonObject = new JSONObject();
            IronSourceStorageUtils.saveFile(jsonObject.toString().getBytes(),cacheFile.getPath());
        }
        return cacheFile;
    }

    /**
     * Removing a key that is absent counts as success and skips the write entirely.
     */
    synchronized public final boolean a(String key) throws IOException, JSONException {
        JSONObject jsonObject = a();
        if(!jsonObject.has(key)){
            return true;
        }
        jsonObject.remove(key);
        return C(jsonObject);
    }

    /**
     * Keeps going after a failed removal, so every file is tried; the result is false if any
     * single removal returned false, and an empty list yields true.
     */
    public final boolean a(ArrayList<c_2> files) throws IOException, JSONException {
        boolean result;
        boolean retVal = true;
        for (c_2 file: files) {
            result = a(file.getName());
            if (!result){
                retVal = result;
            }
        }
        return retVal;
    }

    /**
     * Replaces any existing value under key with data, whatever its type was.
     */
    synchronized public final boolean z(String key, JSONObject data) throws IOException, JSONException {

        JSONObject jsonObject = a();
        jsonObject.put(key, data);
        return C(jsonObject);
    }

    /**
     * When key already maps to an object, data's entries are copied into it one by one,
     * overwriting matching names and keeping the rest; for example, stored {a:1,b:2} merged with
     * {b:3} becomes {a:1,b:3}.
     */
    synchronized public final boolean b(String key, JSONObject data) throws IOException, JSONException {

        JSONObject jsonObject = a();
        JSONObject internalJSONObject = jsonObject.optJSONObject(key);
        if(internalJSONObject != null) {
            Iterator<String> keys = data.keys();
            while(keys.hasNext()) {
                String currKey = keys.next();
                internalJSONObject.putOpt(currKey, data.opt(currKey));
            }
        }
        else {
            // Reached when key is missing or its value is not an object, since optJSONObject
            // returns null in both cases; the old value is replaced.
            jsonObject.putOpt(key, data);
        }

        return C(jsonObject);
    }

}
