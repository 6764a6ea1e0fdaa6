/*
 * Carries one search request between screens, a keyword string and a category index, and is sent
 * as JSON in an Intent under INENT_KEY_WEBVIEWDATA.
 */
package com.elbevo.android.app.search;

public class SearchData {
    public static final String INENT_KEY_WEBVIEWDATA = "SearchData.Intent";
    private String inputKeyword;
    private int searchIndex = -1;

    public SearchData(String inputKeyword, int searchIndex) {
        this.inputKeyword = inputKeyword;
        this.searchIndex = searchIndex;
    }

    public String getInputKeyword() {
        return inputKeyword;
    }

    public int getSearchIndex() {
        return searchIndex;
    }

}
