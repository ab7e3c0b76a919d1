package com.mm.TruAirPlay.network.UrlConnection.internal;

import java.io.IOException;
import java.net.URL;

/**
 * A class that implements <code>URLFilter</code> can be installed to have control over URL connections.
 *
 * @exclude
 */

public interface URLFilter {
    /**
     * Called for a connection before it is made. Throwing an IOException
     * rejects the URL.
     * 
     * @param url the URL for this connection.
     */
    public void checkURLPermitted(URL url) throws IOException;
}
