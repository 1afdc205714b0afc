/*
 * Manages the page title area at the top of a screen, showing either an image or a text title, and
 * offers addBars to place the header and connection bars in an activity's container.
 */
package com.almezo.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class HeaderBarFragment extends Fragment  {

    ImageView pageTitleImage;
    TextView pageTitleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.header_bar_fragment, container, false);


        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are found in the host activity rather than in the inflated fragment view, so
        // setPageTitle works only after this has run.
        pageTitleImage = (ImageView) getActivity().findViewById(R.id.pageTitleImage);
        pageTitleText = (TextView) getActivity().findViewById(R.id.pageTitleText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setPageTitle(int res, boolean isImage) {

        // res is a drawable resource when isImage is true and a string resource otherwise; the
        // other view is set to GONE so only one title shows.
        if(isImage) {
            pageTitleImage.setImageResource(res);
            pageTitleImage.setVisibility(View.VISIBLE);
            pageTitleText.setVisibility(View.GONE);
        } else {
            pageTitleText.setText(res);
            pageTitleText.setVisibility(View.VISIBLE);
            pageTitleImage.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the header and connection bars to the activity's container, unless a recreated activity
     * still holds them, and returns its header bar.
     */
    public static HeaderBarFragment addBars(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        HeaderBarFragment hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
        // Only the header tag is checked; both fragments are added in one transaction, so they
        // appear together.
        if (hFrag == null) {
            hFrag = new HeaderBarFragment();
            manager.beginTransaction()
                    .add(R.id.container, hFrag, "headerBar")
                    .add(R.id.container, new ConnectionBarFragment(), "connectionBar")
                    .commit();
        }
        return hFrag;
    }
}
