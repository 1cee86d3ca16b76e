package com.jalravel.duality.xray;

// No generated Android resources in this package.
public final class XrayResources {
    /**
     * Blocks instantiation, because the class has no members to use.
     */
    private XrayResources() {}
}
