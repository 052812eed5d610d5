package com.norletor.kappprotocol;

/**
 * This class is a dummy holder of the resources' identifiers
 */
public final class R 
{
    public static final class string {
        public static final int app_name = 2131100117;
    }
}
