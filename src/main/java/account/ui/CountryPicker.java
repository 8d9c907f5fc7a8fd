/*
 * Fills a Spinner with countries read from a bundled JSON resource, each shown as its country name
 * in the current language followed by its dialing code, sorted by that name. populate tints the
 * spinner background, works out a default country, builds and sorts the list, installs an adapter
 * and attaches the caller's selection listener last. The chosen code is read back through
 * getSelectedCode, and saveSelection stores it in SignUpDialog. The next populate checks that
 * stored code first, so a saved choice wins over the SIM-derived default.
 */
package account.ui;

import com.fasterxml.jackson.core.type.TypeReference;
import app.util.FileUtils;
import org.apache.commons.io.IOUtils;
import app.utils.AssertHelper;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.utils.CountryCode;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.fenlerel.connect.client.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class CountryPicker {

    /**
     * Ordering compares names only, so two entries with the same name sort as equal whatever their
     * codes are.
     */
    static class CountryItem implements Comparable<CountryItem> {
        int phoneCode;
        private String countryName;

        CountryItem(int phoneCode, @NonNull String countryName) {
            this.phoneCode = phoneCode;
            this.countryName = countryName;
        }

        @Override
        public int compareTo(@NonNull CountryItem another) {
            return countryName.compareTo(another.countryName);
        }

        @Override
        public String toString() {
            // ArrayAdapter labels each row with this string, e.g. code 44 with name "United
            // Kingdom" shows as "United Kingdom (+44)".
            return countryName + " (+" + phoneCode + ")";
        }
    }

    private Context context;
    private Spinner spinner;

    CountryPicker(Context context, Spinner spinner) {
        this.context = context;
        this.spinner = spinner;
    }

    /**
     * Requires that populate has installed a non-empty list, so that the spinner has a selected
     * item to cast.
     */
    int getSelectedCode() {
        return ((CountryItem) spinner.getSelectedItem()).phoneCode;
    }

    void populate(AdapterView.OnItemSelectedListener itemSelectedListener) {
        // A new drawable built from the background's constant state is tinted and swapped in,
        // leaving the old drawable object untouched; with no constant state the background stays
        // untinted.
        Drawable.ConstantState constantState = spinner.getBackground().getConstantState();
        if (constantState != null) {
            Drawable background = constantState.newDrawable();
            background.setColorFilter(context.getResources().getColor(R.color.d), PorterDuff.Mode.SRC_ATOP);
            spinner.setBackground(background);
        }

        // get the current country iso code
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Upper-cased for the exact equals check against each entry's iso in the loop; an empty
        // SIM value falls back to the stored login source.
        String defaultCountryIso = tm.getSimCountryIso().toUpperCase();

        if (TextUtils.isEmpty(defaultCountryIso)) {
            String country = BaseApplication.getDataStore().getLoginSource();
            // If the login source is null too, defaultCountryIso stays empty, and only a stored
            // entered code can pick a default.
            if (country != null) {
                defaultCountryIso = country.toUpperCase();
            }
        }

        List<CountryItem> countryList = new ArrayList<>();
        CountryItem defaultItem = null;

        // get a list of all the countries associated with their country codes by iso code
        InputStream is = BaseApplication.getInstance().getResources().openRawResource(R.raw.a);
        try {
            List<CountryCode> countryCodes = FileUtils.getMapper().readValue(is, new TypeReference<ArrayList<CountryCode>>() {
            });
            int s = countryCodes.size();

            // A stored code of -1 makes the loop match by the SIM or login-source ISO; any other
            // value matches by dialing code alone.
            int enteredCountryCode = SignUpDialog.getEnteredCountryCode();
            for (int i = 0; i < s; i++) {
                CountryCode countryCode = countryCodes.get(i);
                String iso = countryCode.getIso();
                int phCode = countryCode.getCode();
                // Pairing the user's language with the entry's ISO country makes getDisplayCountry
                // return the name in that language.
                Locale l = new Locale(Locale.getDefault().getLanguage(), iso);
                String countryName = l.getDisplayCountry();
                CountryItem item = new CountryItem(phCode, countryName);

                countryList.add(item);

                // find the matching element
                if (enteredCountryCode == phCode || (enteredCountryCode == -1 && iso.equals(defaultCountryIso))) {
                    defaultItem = item;
                }
            }
        } catch (IOException e) {
            AssertHelper.logWarning(e);
        } finally {
            IOUtils.closeQuietly(is);
        }

        // Sorting after the loop keeps defaultItem findable, because indexOf falls back to object
        // identity when CountryItem has no equals override.
        Collections.sort(countryList);

        ArrayAdapter<CountryItem> adapter = new ArrayAdapter<>(context, R.layout.country_item,
                countryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // set the default selected
        if (defaultItem != null) {
            // Without a match the spinner keeps the adapter's default position.
            spinner.setSelection(countryList.indexOf(defaultItem));
        }

        spinner.invalidate();
        spinner.setOnItemSelectedListener(itemSelectedListener);
    }

    void saveSelection() {
        // Saving the code lets the next populate preselect this country by its dialing code.
        SignUpDialog.setEnteredCountryCode(getSelectedCode());
    }
}
