/*
 * Lets list rows be reused. get() returns the holder stored as a recycled row's tag, or inflates a
 * new row tagged with a new holder. getView looks up each child id once and then serves it from
 * the SparseArray.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row holder for BaseAdapter.getView: inflates the row once, keeps itself as the row's tag and
 * caches every child looked up by id.
 */
public class ViewHolder {
    public final View convertView;
    public final SparseArray<View> views = new SparseArray<>();

    private ViewHolder(Context context, int layoutRes, ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and the list adds the row
        // itself.
        convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        convertView.setTag(this);
    }

    public static ViewHolder get(Context context, int layoutRes, View convertView, ViewGroup parent) {
        // The instanceof check skips rows tagged with anything else. A recycled row is reused
        // without checking that it came from the same layoutRes.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(context, layoutRes, parent);
    }

    public View getView(int id) {
        View view = views.get(id);
        // An id that is not found caches null, so it is searched for again on every call.
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public View getConvertView() {
        return convertView;
    }
}
