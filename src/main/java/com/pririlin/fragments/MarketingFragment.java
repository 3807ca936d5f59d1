/*
 * Shows one icon and message picked by the position argument, with indexes mapped in reverse order
 * onto the four marketing resources.
 */
package com.pririlin.fragments;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlin.R;

public final class MarketingFragment extends android.support.v4.app.Fragment {

    private int position;

    public MarketingFragment() {
        // Required empty public constructor
    }

    public static MarketingFragment newInstance(int position) {
        MarketingFragment fragment = new MarketingFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final android.view.View onCreateView(LayoutInflater inflater,
                                     ViewGroup container, android.os.Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        android.view.View view = inflater.inflate(
                R.layout.fragment_marketing, container, false);
        if (getArguments() != null) {
            int idx = getArguments().getInt("position");
            // Positions are reversed, so index 0 shows message 4 and index 3 shows message 1.
            position = 4 - idx;
        }
        ImageView icon = (ImageView) view.findViewById(R.id.marketingIcon);
        TextView text = (TextView) view.findViewById(R.id.marketingText);

        // Set view(s) values
        switch (position) {
            case 1:
              icon.setBackgroundResource(R.drawable.ic_marketing_1);
              text.setText(R.string.marketing_message_1);
              break;
            case 2:
              icon.setBackgroundResource(R.drawable.ic_marketing_2);
              text.setText(R.string.marketing_message_2);
              break;
            case 3:
              icon.setBackgroundResource(R.drawable.ic_marketing_3);
              text.setText(R.string.marketing_message_3);
              break;
            case 4:
              icon.setBackgroundResource(R.drawable.ic_marketing_4);
              text.setText(R.string.marketing_message_4);
              break;
            // Without arguments position stays 0, and any index outside 0 to 3 also lands here,
            // leaving the icon and text as inflated.
            default:
                break;
        }

        return view;
    }

}
