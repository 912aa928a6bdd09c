/*
 * Declares one callback that hands its implementer a boolean ready flag.
 */
package net.evravan.live_reporter_plus;

interface FlashInterfaceStatusCallback {

    void FlashInterfaceStatusCallback (final boolean readyStatus);

}
