/*
 * Declares two callbacks: one reports that an item changed, the other asks the receiver to focus
 * on a given profile.
 */
package com.torrorel.control;

import com.torrorel.model.Profile;

public interface CoreDelegate {
    public abstract void itemDidChanged();
    public abstract void focusToProfile(Profile prof);
}
