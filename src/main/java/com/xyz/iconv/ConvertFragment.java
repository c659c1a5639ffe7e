/*
 * Shows the state of the BatchConverter singleton: its log, progress and outcome.
 * onActivityCreated looks up the views, registers an onChange callback that redraws on the UI
 * thread, and loads an ad. onDestroyView removes the callback. The OK button, shown once the batch
 * is done, clears the selection and hides this view in MainActivity.
 */
package com.xyz.iconv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ConvertFragment extends Fragment {

    /**
     * These fields are null until onActivityCreated. updateViews dereferences them, which is why
     * onStart can call it: it runs after onActivityCreated.
     */
    TextView logView;
    TextView convertingText;
    TextView readyText;
    TextView failureText;

    View okBar;

    View okButton;

    ProgressBar progressBar;

    ScrollView logScroll;

    @Override
    public void onStart() {
        super.onStart();
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        Log.i("ConvertActivity", "onCreateView");


        return inflater.inflate(R.layout.fragment_convert, container, false);
    }

    /**
     * While the batch runs, the progress bar and converting text show. When it is done, either the
     * ready or the failure text shows, depending on bc.failed, along with the OK bar and button.
     * The log is scrolled to its end.
     */
    public void updateViews() {
        BatchConverter bc = BatchConverter.getInstance();
        logView.setText(bc.log);

        progressBar.setVisibility(bc.done ? View.GONE : View.VISIBLE);
        convertingText.setVisibility(bc.done ? View.GONE : View.VISIBLE);
        readyText.setVisibility(bc.done && !bc.failed ? View.VISIBLE : View.GONE);
        failureText.setVisibility(bc.done && bc.failed ? View.VISIBLE : View.GONE);
        progressBar.setProgress(bc.progress);

        okBar.setVisibility(bc.done ? View.VISIBLE : View.GONE);
        okButton.setVisibility(bc.done ? View.VISIBLE : View.GONE);

        logScroll.fullScroll(View.FOCUS_DOWN);
    }

    View findView(int id) {
        // getView is non-null only between onCreateView and onDestroyView.
        return getView().findViewById(id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logView = (TextView)findView(R.id.logView);
        convertingText = (TextView)findView(R.id.convertingText);
        readyText = (TextView)findView(R.id.readyText);
        failureText = (TextView)findView(R.id.failureText);
        progressBar = (ProgressBar)findView(R.id.progressBar1);
        okBar = findView(R.id.okBar);
        logScroll = (ScrollView)findView(R.id.logScroll);

        // Assigning replaces any earlier callback. The callback moves onto the UI thread itself,
        // so the converter may invoke it from any thread.
        BatchConverter.getInstance().onChange = new Runnable() {

            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        };

        okButton = findView(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After 150 ms, clears the selection first and then hides the convert view.
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        ((MainActivity)getActivity()).clearSelection();
                        ((MainActivity)getActivity()).hideConvert();
                    }
                }, 150);
            }
        });

        updateViews();



        AdView mAdView = (AdView) findView(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the converter from calling updateViews on views that no longer exist.
        BatchConverter.getInstance().onChange = null;
    }
}
