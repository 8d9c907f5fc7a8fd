/*
 * Provides one shared constant array holding a single URL string.
 */
package app.ui;

public class DictionaryUrls {
 public static final String[] MORE_DICTIONARIES_URLS = new String[] {
  "https://vendor.example/v3/more-dictionaries/"
 };
}
