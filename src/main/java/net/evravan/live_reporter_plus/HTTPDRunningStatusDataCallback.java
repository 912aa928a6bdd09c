/*
 * Declares one no-argument call that returns a string-keyed map of status data.
 */
package net.evravan.live_reporter_plus;

import java.util.Map;

interface HTTPDRunningStatusDataCallback {

    Map<String,Object> HTTPDRunningStatusDataCallback();

}
