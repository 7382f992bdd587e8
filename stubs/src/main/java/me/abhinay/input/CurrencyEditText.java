/*
 * A stand-in for CurrencyEditText of the me.abhinay.input library (not served by Maven Central), written from
 * its callers (SpecialVoucherDialog, OpenNonExistItemDialog): an EditText for money amounts. The text is kept as
 * typed; the currency symbol, separator, spacing and decimals settings are only remembered, and
 * getCleanDoubleValue() reads the amount back without the currency symbol and thousands separators.
 */
package me.abhinay.input;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CurrencyEditText extends AppCompatEditText {
    private String currency = "";
    private String separator = ",";
    private boolean decimals = true;
    private boolean spacing = false;

    public CurrencyEditText(Context context) {
        super(context);
    }

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrencyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCurrency(String currency) {
        this.currency = currency == null ? "" : currency;
    }

    public void setSeparator(String separator) {
        this.separator = separator == null ? "" : separator;
    }

    public void setDecimals(boolean decimals) {
        this.decimals = decimals;
    }

    public void setSpacing(boolean spacing) {
        this.spacing = spacing;
    }

    /** The amount typed, 0 when there is none. */
    public double getCleanDoubleValue() {
        String text = getText() == null ? "" : getText().toString();
        if (!currency.isEmpty()) {
            text = text.replace(currency, "");
        }
        if (!separator.isEmpty() && !separator.equals(".")) {
            text = text.replace(separator, "");
        }
        text = text.replace(" ", "");
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
