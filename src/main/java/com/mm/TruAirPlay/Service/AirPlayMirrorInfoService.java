/*
 * Empty interface with no methods, implemented by the mirroring service's binder.
 */
package com.mm.TruAirPlay.Service;

public interface AirPlayMirrorInfoService {
}
