package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom List item with an icon.
 */

public final class ListItemView extends LinearLayout {

	/** Common layout params for all list items. */
	private static final LayoutParams itemParams = 
		new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	
	/** Icon view. */
	private ImageView iconView;
	
    /** Text view instance. */
	private TextView labelView;

	
	/**
	 * Constructor.
	 */
	public ListItemView(final Context context, final ListItem obj) {
		// Icon and label are read only here; later changes to the ListItem need setIcon() or
		// setLabel().
		super(context);

		// Define lists orientation.
		this.setOrientation(LinearLayout.HORIZONTAL);

		iconView = new ImageView(context);
		// 5 pixels of padding on every side of the icon.
		iconView.setPadding(5, 5, 5, 5);
		iconView.setImageBitmap(obj.icon);

		labelView = new TextView(context);
		labelView.setText(obj.label);		

		// Add the icon and label to the view
		this.addView(iconView, itemParams);
		// Horizontal layout puts the label to the right of the icon, in the order the views are
		// added.
		this.addView(labelView, itemParams);

	}

	/**
	 * Icon modifier.
	 */
	public final void setIcon(Bitmap bitmap) {
		iconView.setImageBitmap(bitmap);
	}

	/**
	 * Label text modifier.
	 */
	public final void setLabel(String text) {
	    labelView.setText(text);
	}

}
