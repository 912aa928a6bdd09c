/*
 * Declares two no-argument callbacks that an implementing class must provide.
 */
package net.evravan.live_reporter_plus;

interface SessionAuthUsrIfaceCB {
    public void authUserIfaceCallback();
    public void checkAuthUserIfaceStatus();
}
