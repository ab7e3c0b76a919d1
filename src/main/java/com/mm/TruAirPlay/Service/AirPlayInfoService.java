/*
 * Getters for video playback state and the current handler; AirPlayService's binder implements
 * them for bound clients.
 */
package com.mm.TruAirPlay.Service;

import com.mm.TruAirPlay.Handler.AirPlayHandler;

public interface AirPlayInfoService {
    public String getVideoUri ();

    public Long getSeekPosition ();

    public Float getSeekToStartPosition ();

    public AirPlayHandler getAirplayHandler ();

}
