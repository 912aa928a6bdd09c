/*
 * Shared termination flag read by terminate, set by setTerminate.
 */
package net.evravan.live_reporter_plus;

interface RTSPAnnounceMainSignal
{
  boolean terminate();
  void setTerminate(boolean terminate);
}
