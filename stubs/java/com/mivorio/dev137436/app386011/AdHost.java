package com.mivorio.dev137436.app386011;

/** Stand-in for the ad network's host of a banner (none is rebuilt here): a type only. */
public interface AdHost {
}
