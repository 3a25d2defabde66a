/*
 * Stand-in for com.tbruyelle.rxpermissions3.Permission (RxPermissions, not served by the
 * registry): one permission's name and grant state.
 */
package com.tbruyelle.rxpermissions3;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
