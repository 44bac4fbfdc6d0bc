/*
 * Shows an about box whose text views are filled from a string resource and two raw text
 * resources. readRawText loads a raw resource and swaps a version placeholder for the installed
 * version name. onCreateDialog renders the info and translators texts through it as HTML. When
 * PurchaseCache reports the app unlocked, the icon is replaced with the alternate mipmap. The
 * instance is retained across configuration changes, and onDestroyView clears the dismiss message
 * so the retained dialog is not dismissed while its view is torn down.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

import app.billing.PurchaseCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends DialogFragment {
    public static String readRawText(int id) {
        InputStream inputStream = AppState.appContext.getResources().openRawResource(id);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            // Lines are appended with their line breaks dropped, so any line structure in the
            // resource must come from HTML tags once the text is rendered.
            while ((line = buf.readLine()) != null)
                text.append(line);
        } catch (IOException e) {
            // A read failure returns null, not partial text; both callers here pass the result
            // straight to Html.fromHtml.
            return null;
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped reader and the raw resource
                // stream.
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String ret = text.toString();

        try {
            // Every occurrence of the placeholder gets this app's versionName. If the package
            // lookup fails, the text is returned below without any replacement.
            return ret.replace("[VERSION_PLACEHOLDER]", AppState.appContext.getPackageManager().getPackageInfo(AppState.appContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.about, null);

        builder.setTitle(R.string.aboutDialog_aboutThisApp);
        builder.setView(layoutView);

        TextView tv = (TextView) layoutView.findViewById(R.id.legal_text);
        tv.setText(R.string.general_legal);

        TextView t = (TextView) layoutView.findViewById(R.id.info_text);
        // The info text goes through Html.fromHtml and then Linkify, so bare web URLs in it become
        // clickable as well as HTML links.
        t.setText(Html.fromHtml(readRawText(R.raw.info)));
        Linkify.addLinks(t, Linkify.WEB_URLS);

        TextView t1 = (TextView) layoutView.findViewById(R.id.translators_text);
        t1.setText(Html.fromHtml(readRawText(R.raw.translators)));

        if (PurchaseCache.isUnlocked()) {
            ((ImageView) layoutView.findViewById(R.id.iconImageView)).setImageDrawable(AppState.appContext.getResources().getDrawable(R.mipmap.app_icon_pro));
        }

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
