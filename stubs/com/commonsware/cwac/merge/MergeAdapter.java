// Stand-in for CWAC's com.commonsware.cwac.merge.MergeAdapter (not served by any registry): one list adapter
// over views and adapters added in order. An added view is one row, shown as it is and not enabled; an added
// adapter's rows follow, and its changes are passed on.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
	private final List<Object> pieces = new ArrayList<Object>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addView(View view) {
		pieces.add(view);
		notifyDataSetChanged();
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : pieces) {
			count += piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		Object piece = pieces.get(at[0]);
		return piece instanceof View ? piece : ((ListAdapter) piece).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		int[] at = locate(position);
		Object piece = pieces.get(at[0]);
		return piece instanceof View ? position : ((ListAdapter) piece).getItemId(at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		Object piece = pieces.get(at[0]);
		return piece instanceof View ? (View) piece : ((ListAdapter) piece).getView(at[1], convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		Object piece = pieces.get(at[0]);
		return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(at[1]);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return Math.max(1, count);
	}

	@Override
	public int getItemViewType(int position) {
		// Added views are never recycled; each adapter's view types follow those of the adapters before it.
		int offset = 0;
		for (Object piece : pieces) {
			if (piece instanceof View) {
				if (position == 0) {
					return IGNORE_ITEM_VIEW_TYPE;
				}
				position--;
			} else {
				ListAdapter adapter = (ListAdapter) piece;
				if (position < adapter.getCount()) {
					int type = adapter.getItemViewType(position);
					return type < 0 ? type : offset + type;
				}
				position -= adapter.getCount();
				offset += adapter.getViewTypeCount();
			}
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	/** The index of the piece that shows a row, and the row's position within that piece. */
	private int[] locate(int position) {
		for (int i = 0; i < pieces.size(); i++) {
			Object piece = pieces.get(i);
			int size = piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
			if (position < size) {
				return new int[] { i, position };
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException("No row " + position);
	}
}
