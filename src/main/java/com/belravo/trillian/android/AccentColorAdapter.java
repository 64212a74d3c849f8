/*
 * Builds the rows of the accent color picker dialog; each row shows a color's name next to a
 * swatch filled with that color.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class AccentColorAdapter extends ArrayAdapter<GlobalPersistentStorageOptions.AccentColorElement> {

	public final AccentColorClickListener parent;

	public AccentColorAdapter(AccentColorClickListener parent,Context context,GlobalPersistentStorageOptions.AccentColorElement[] objects){
		super(context,android.R.layout.select_dialog_singlechoice,objects);
		this.parent = parent;
	}

	@Override // android.widget.ArrayAdapter, android.widget.Adapter
	public View getView(int i,View view,ViewGroup viewGroup){
		// A recycled row is reused when given; otherwise settings_color_item is inflated through
		// the fragment's activity, so the layout passed to super is not what rows display.
		if(view==null){
			view = (ViewGroup) this.parent.fragment.getActivity().getLayoutInflater().inflate(com.belravo.trillian.android.R.layout.settings_color_item,viewGroup,false);
		}
		TextView textView = (TextView) view.findViewById(com.belravo.trillian.android.R.id.title);
		View colorcircle = view.findViewById(com.belravo.trillian.android.R.id.icon);
		GlobalPersistentStorageOptions.AccentColorElement accentcolor = this.getItem(i);
		textView.setText(accentcolor.name);
		colorcircle.setVisibility(View.VISIBLE);
		// A new drawable is made for every bind: a rectangle with 8dp corners in the element's
		// color, set as the swatch's background.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(accentcolor.color);
		drawable.setCornerRadius(DisplayUtils.getInstance().dpToPx(8.0f));
		colorcircle.setBackground(drawable);
		return view;
	}

}
