/*
 * Holds items with a parallel tick array; performClick edits a copy in a multi-choice dialog, and
 * only OK stores it, sets a one-row adapter of the ticked items joined by commas and reports
 * indices, then strings, to any listener.
 */
package com.guna.libmultispinner;

// Stand-in for the outside multi-select spinner library (no registry serves it).

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionSpinner extends Spinner {

	public interface OnMultipleItemsSelectedListener {
		void selectedIndices(List<Integer> indices);

		void selectedStrings(List<String> strings);
	}

	String[] items = new String[0];
	boolean[] selected = new boolean[0];
	OnMultipleItemsSelectedListener listener;

	public MultiSelectionSpinner(Context context) {
		super(context);
	}

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(List<String> list) {
		items = list.toArray(new String[list.size()]);
		selected = new boolean[items.length];
		showSelected();
	}

	public void setSelection(int[] indices) {
		selected = new boolean[items.length];
		for (int i : indices) {
			if (i >= 0 && i < items.length) {
				selected[i] = true;
			}
		}
		showSelected();
	}

	public void setListener(OnMultipleItemsSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		final boolean[] ticks = selected.clone();
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items, ticks, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						ticks[which] = isChecked;
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = ticks;
						showSelected();
						if (listener != null) {
							List<Integer> indices = new ArrayList<Integer>();
							List<String> strings = new ArrayList<String>();
							for (int i = 0; i < items.length; i++) {
								if (selected[i]) {
									indices.add(i);
									strings.add(items[i]);
								}
							}
							listener.selectedIndices(indices);
							listener.selectedStrings(strings);
						}
					}
				})
				.show();
		return true;
	}

	void showSelected() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (selected[i]) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(items[i]);
			}
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { sb.toString() }));
	}
}
