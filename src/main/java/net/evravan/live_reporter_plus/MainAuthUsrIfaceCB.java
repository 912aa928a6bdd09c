/*
 * Declares two argument-less void callbacks for an implementer to provide.
 */
package net.evravan.live_reporter_plus;

interface MainAuthUsrIfaceCB {

    void checkAuthUserIfaceStatus();
    void authUserIfaceCallback();

}
