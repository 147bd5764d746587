// Stand-in for the IronSource mediation SDK (an ad network, not rebuilt): only the members the
// plug-ins call.
package com.ironsource.mediationsdk.model;

/**
 * Empty here; IronSource's Placement holds the placement name and reward details.
 */
public class Placement {
}
