/*
 * Stand-in data for downloads: not the real service. It adds the songs of stubs/data/downloads.json
 * (an exclusive track, exclusivity 11, which catalogue.json lacks) to the catalogue stand-in's
 * songs, so CatalogueApi answers their details, file links and audio as it does for its own.
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class DownloadSongs implements StubServer.Module {

    @Override
    public void register(StubServer server) {
        try {
            JSONArray songs = new JSONObject(new String(StubServer.readAll(
                    DownloadSongs.class.getResourceAsStream("/downloads.json")), StandardCharsets.UTF_8))
                    .getJSONArray("songs");
            for (StubServer.Module module : Modules.ALL) {
                for (int i = 0; module instanceof CatalogueApi && i < songs.length(); i++) {
                    ((CatalogueApi) module).songs.put(songs.getJSONObject(i).getLong("id"), songs.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("downloads.json: " + e, e);
        }
    }
}
