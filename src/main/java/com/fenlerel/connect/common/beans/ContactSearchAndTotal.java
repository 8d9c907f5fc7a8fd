/*
 * Pairs a page of contact search results with the total result count used for pagination.
 */
package com.fenlerel.connect.common.beans;

public class ContactSearchAndTotal {

    /**
     * {@link ContactSearchAndTotal#getResults()}
     */
    private PaginatedResults<ContactSearchResult> results;

    /**
     * {@link ContactSearchAndTotal#getTotal()}
     */
    private int total;

    public ContactSearchAndTotal() {
    }

    /**
     * @return {@link ContactSearchResult}
     */
    public PaginatedResults<ContactSearchResult> getResults() {
        return results;
    }

    /**
     * @return total number of results (for the pagination)
     */
    public int getTotal() {
        return total;
    }

    public void setResults(PaginatedResults<ContactSearchResult> results) {
        this.results = results;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Leaves results null and total 0, whatever string is passed.
     */
    public ContactSearchAndTotal(String s) {
    }

    /**
     * total is stored as given and is not compared with the size of the page.
     */
    public ContactSearchAndTotal(PaginatedResults<ContactSearchResult> results, int total) {
        this.results = results;
        this.total = total;
    }
}
