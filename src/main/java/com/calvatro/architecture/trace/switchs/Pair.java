/*
 * Holds two mutable booleans, a root switch value and a user switch value, with plain getters and
 * setters.
 */
package com.calvatro.architecture.trace.switchs;

public class Pair {
    boolean rootSwitch;
    boolean userSwitch;
    public boolean isRootSwitch() {
        return rootSwitch;
    }

    public void setRootSwitch(boolean rootSwitch) {
        this.rootSwitch = rootSwitch;
    }

    public boolean isUserSwitch() {
        return userSwitch;
    }

    public void setUserSwitch(boolean userSwitch) {
        this.userSwitch = userSwitch;
    }

}
