/*
 * Declares two calls that take a string-keyed argument map, one returning a status map and one
 * returning a boolean.
 */
package net.evravan.live_reporter_plus;

import java.util.Map;

interface HTTPDRunningControlCallback {

    Map<String,Object> HTTPDRunningControlStatusData (final Map<String,Object> argMap);
    boolean HTTPDRunningControl (final Map<String,Object> argMap);

}
