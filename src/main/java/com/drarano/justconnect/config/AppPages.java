/*
 * Serializable holder for three strings that Gson fills from a JSON object. Its getters return an
 * empty string in place of null, so callers never receive null.
 */
package com.drarano.justconnect.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppPages implements Serializable {
    /**
     * Gson maps the JSON key in the annotation, not the field name, so a renamed field keeps
     * reading "privacy_policy".
     */
    @SerializedName("privacy_policy")
    private String privacyPolicy;
    @SerializedName("term_of_use")
    private String termOfUse;
    @SerializedName("tutorial_aos")
    private String tutorialAos;

    public String getPrivacyPolicy() {
        String res;
        // A key absent from the JSON leaves the field null, and this branch then returns "".
        if(this.privacyPolicy == null) {
            res = "";
        }
        else {
            res = this.privacyPolicy;
        }

        return res;
    }

    public String getTermOfUse() {
        String res;
        if(this.termOfUse == null) {
            res = "";
        }
        else {
            res = this.termOfUse;
        }

        return res;
    }

    public String getTutorialAos() {
        String res;
        if(this.tutorialAos == null) {
            res = "";
        }
        else {
            res = this.tutorialAos;
        }

        return res;
    }

    /**
     * The setters store null unchanged, and the matching getter later reports it as "".
     */
    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public void setTermOfUse(String termOfUse) {
        this.termOfUse = termOfUse;
    }

    public void setTutorialAos(String tutorialAos) {
        this.tutorialAos = tutorialAos;
    }
}
