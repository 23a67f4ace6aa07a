/*
 * Write-only body carrying the picked tags; the list is stored as passed, not copied.
 */
package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Body of app/addInterest: the chosen interest tags.
 */
public class UploadMyInterestRequest {

    private List<String> tags;

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
