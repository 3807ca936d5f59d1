/*
 * Lists plain name strings, one row each, and forwards row taps to a listener supplied by the
 * caller. When no listener is given, rows get a distinct background colour and no click handling,
 * so the same adapter serves both a tappable list and a read-only one.
 */
package com.pririlin.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;

import java.util.List;

public final class MyTutorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private List<String> names;
    private Context context;
    private MyProfile profile;
    private View.OnClickListener clickListener;

    public class MyTutorViewHolder extends RecyclerView.ViewHolder {
	public View itemView;
	public TextView nameView;

	public MyTutorViewHolder(View v) {
	    super(v);
	    itemView = v;
	    nameView = (TextView) v.findViewById(R.id.item_name);
	}
    }

    public MyTutorAdapter(Context context, List<String> names, View.OnClickListener clickListener) {
	this.context = context;
	this.profile = PririlinProviderDao.getProfile(context);
	this.names = names;
	this.clickListener = clickListener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rv, int position) {
	MyTutorAdapter.MyTutorViewHolder holder = (MyTutorAdapter.MyTutorViewHolder) rv;
	holder.nameView.setText(names.get(position));
	// Rows are made clickable only when a listener exists; the tapped view, not a position, is
	// forwarded.
	if (clickListener != null) {
	    holder.itemView.setOnClickListener(this);
	}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_tutor, null);

	// Set background color
	if (clickListener == null) {
	    v.setBackgroundColor(ContextCompat.getColor(context, R.color.row_user_background));
	}
	// Fixed row height from resources, set by hand because inflating without a parent drops the
	// layout's own size.
	int height = (int) context.getResources().getDimension(R.dimen.recycler_view_item_height);
	v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
	return new MyTutorViewHolder(v);
    }

    @Override
    public void onClick(View view) {
	if (clickListener != null)
	    clickListener.onClick(view);
    }

    @Override
    public int getItemCount() {
	// Sized from the given list, so later edits to that list show only after the adapter is
	// notified.
	return names.size();
    }
}
