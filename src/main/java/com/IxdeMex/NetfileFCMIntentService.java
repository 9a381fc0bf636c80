package com.IxdeMex;

import com.google.firebase.iid.r;

/**
 * Declares no members; all behaviour comes from the superclass.
 */
public class NetfileFCMIntentService extends r {
}
