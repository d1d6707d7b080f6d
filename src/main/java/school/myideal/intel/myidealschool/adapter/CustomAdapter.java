/*
 * Forwards every RecyclerView.Adapter callback to one AdapterListener, so a screen supplies its
 * rows, view types and binding through an object instead of writing its own adapter subclass. The
 * adapter keeps no data of its own: counts and positions come straight from the listener on each
 * call, so the listener's data and what it reports must change together.
 */
package school.myideal.intel.myidealschool.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One adapter for every list: each call goes to the screen's listener, which owns the rows.
 */
public class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and reassignable; the next callback RecyclerView makes goes to whichever listener is
     * set at that moment.
     */
    public AdapterListener listener;

    public CustomAdapter(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return listener.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return listener.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        listener.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return listener.getItemCount();
    }

    /**
     * The adapter itself never calls filterData; a screen calls it on its listener directly.
     */
    public interface AdapterListener {
        int getItemViewType(int position);

        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        int getItemCount();

        void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

        // Narrows the shown rows to those matching the text; an empty text shows them all.
        void filterData(String text);
    }
}
