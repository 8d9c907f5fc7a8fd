/*
 * Removes the characters < > " / from a title field in place and shows a toast listing them when
 * any were found.
 */
package app.purchase2;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

public class TitleSymbolFilter {
    private static final String[] symbols = {"<", ">", "\"", "/"};

    private static String joinSymbols() {
        String result = "";
        for (String symbol : symbols) {
            result += symbol;
        }

        return result;
    }

    /**
     * Stops at the first listed symbol found, so an empty title passes.
     */
    private static boolean containsNoSymbols(String title) {
        boolean result = true;

        for (String symbol : symbols) {
            if (title.contains(symbol)) {
                result = false;
                break;
            }
        }

        return result;
    }

    private static String stripSymbols(String title) {
        String result = title;

        for (String symbol : symbols) {
            // None of these characters is a regex metacharacter, so replaceAll removes every
            // occurrence literally.
            result = result.replaceAll(symbol, "");
        }

        return result;
    }


    public static void validateTitle(Context context, EditText titleText) {
        String title = titleText.getText().toString();

        // For example, "a<b>" becomes "ab", the cursor moves to the end at 2, and the toast lists
        // <>"/ as joined by joinSymbols.
        if (!containsNoSymbols(title)) {
            String fixedTitle = stripSymbols(title);
            titleText.setText(fixedTitle);
            titleText.setSelection(fixedTitle.length());
            Toast.makeText(context, "Title can not contains symbols " + joinSymbols(), Toast.LENGTH_SHORT).show();
        }
    }
}
