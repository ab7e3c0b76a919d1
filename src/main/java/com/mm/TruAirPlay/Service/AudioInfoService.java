/*
 * Read-only audio playback state that AirTuneService's binder serves to bound clients.
 */
package com.mm.TruAirPlay.Service;

import android.graphics.Bitmap;

import com.mm.TruAirPlay.AirPlayLib.daap.DAAPEntry;

public interface AudioInfoService {
    public DAAPEntry getDaapMetadata ();

    public Bitmap getCoverArtwork ();

    public String getPlaybackProgress ();

    public long getPlaybackProgressNow ();
}
