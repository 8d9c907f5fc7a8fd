/*
 * Holds one static reference to the article fragment that ArticlePagerAdapter last made primary;
 * only that adapter sets it.
 */
package com.fenlerel.ixbeto.viewer;

/**
 * The article page the pager shows now; articles loading on the pages beside it are not active.
 */
public class DownloadRegistry {
    private static ArticleFragment active;

    public static ArticleFragment getActive() {
        return active;
    }

    static void setActive(ArticleFragment fragment) {
        active = fragment;
    }
}
