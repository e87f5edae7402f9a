/*
 * Re-exports four network kind codes from the kinds package as constants, so callers can reach
 * them all through NetworkTypes.
 */
package net.calnovan;

import kinds.PrimaryKind;
import kinds.QuaternaryKind;
import kinds.SecondaryKinds;

public abstract class NetworkTypes
{
    public final static int KIND_PRIMARY    = PrimaryKind.PRIMARY_CODE;
    public final static int KIND_SECONDARY  = SecondaryKinds.SECONDARY_CODE;
    public final static int KIND_TERTIARY   = SecondaryKinds.TERTIARY_CODE;
    public final static int KIND_QUATERNARY = QuaternaryKind.QUATERNARY_CODE;
}
