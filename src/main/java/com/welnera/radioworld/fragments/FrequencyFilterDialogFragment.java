/*
 * Shows a dialog for picking an FM frequency, either by scrolling a horizontal ruler of tenth-MHz
 * steps or by tapping a recent search, and passes the chosen text to the host activity. onAttach
 * casts the host to FrequencyCallBack. onCreateDialog loads the recent searches through
 * DataSource, builds the ruler with ListAdapter and a LinearSnapHelper, and updates the frequency
 * label on every scroll from the item snapped to the center. The ListAdapter constructor fills
 * mList, which onRecentSearchedItemClicked later scans to find the ruler position for a tapped
 * recent frequency.
 */
package com.welnera.radioworld.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnera.radioworld.R;
import com.welnera.radioworld.adapters.SearchRecentAdapter;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.helper.CustomRecyclerView;
import com.welnera.radioworld.interfaces.FrequencyCallBack;
import com.welnera.radioworld.models.RecentSearchModel;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FrequencyFilterDialogFragment extends DialogFragment implements View.OnClickListener, SearchRecentAdapter.ItemClickedListener {


    private TextView mFrequency_tv;
    /**
     * Frequencies in tenths of MHz, from 875 to 1080, with a -1 padding entry at each end; the
     * ListAdapter constructor rebuilds it each time.
     */
    private List<Integer> mList;
    private ImageButton mCloseDialog_ib;
    private RecyclerView mSearchedData_rv;
    private TextView mRecentSearchesHeading_tv;
    private DataSource mDataSource;
    private List<RecentSearchModel> mRecentSearchList;
    private SearchRecentAdapter mSearchRecentAdapter;

    private ListAdapter mFrequencyListAdapter;
    private CustomRecyclerView mListRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private SnapHelper mSnapHelper;
    private FrequencyCallBack mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement FrequencyCallBack; otherwise the ClassCastException is
            // rethrown with the host's description added.
            mCallback = (FrequencyCallBack) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_frequency_dialog, null);
        // The DataSource is created only once, so a dialog rebuilt on the same fragment instance
        // reuses it.
        if (mDataSource == null) {
            mDataSource = new DataSource(getActivity());
        }
        mCloseDialog_ib = (ImageButton) view.findViewById(R.id.close_dialog_ib);
        mSearchedData_rv = (RecyclerView) view.findViewById(R.id.recent_frequency_rv);
        mFrequency_tv = (TextView) view.findViewById(R.id.frequency_txt);
        mRecentSearchesHeading_tv = (TextView) view.findViewById(R.id.heading_recent_tv);
        // This must run after the recent-search views are found and mDataSource is set, because it
        // reads both.
        recentSearchViewInitialize();
        mListRecyclerView = (CustomRecyclerView) view.findViewById(R.id.frequency_list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mListRecyclerView.setLayoutManager(mLinearLayoutManager);
        mFrequencyListAdapter = new FrequencyFilterDialogFragment.ListAdapter();
        mListRecyclerView.setAdapter(mFrequencyListAdapter);
        // The snap helper settles each fling with one item's center on the list's center, so
        // findSnapView can return that item.
        mSnapHelper = new LinearSnapHelper();
        mSnapHelper.attachToRecyclerView(mListRecyclerView);
        mListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The label shows the centered item divided by ten, e.g. 985 gives "98.5"; a
                // padding slot or a position out of range gives -1, which shows as "-0.1".
                View centerView = mSnapHelper.findSnapView(mLinearLayoutManager);
                int pos = mListRecyclerView.getChildAdapterPosition(centerView);
                mFrequency_tv.setText(String.valueOf(mFrequencyListAdapter.getItem(pos) / 10.0f));
            }
        });

        TextView set_frequency_btn = (TextView) view.findViewById(R.id.set_frequency_btn);
        TextView dismiss_frequency_btn = (TextView) view.findViewById(R.id.dismiss_frequency_btn);
        set_frequency_btn.setOnClickListener(this);
        dismiss_frequency_btn.setOnClickListener(this);
        mCloseDialog_ib.setOnClickListener(this);
        // After 300 ms, the ruler scrolls back to its start, once the dialog has had time to lay
        // out.
        mListRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListRecyclerView.smoothScrollToPosition(0);
            }
        }, 300);

        builder.setView(view);
        return builder.create();
    }

    /**
     * Produces two row types: type 0 for frequency ticks and type 1 for the -1 padding rows, which
     * are sized so the first and last real ticks can reach the center.
     */
    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int width;

        public ListAdapter() {

            final Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // The full display width in pixels, used later to size the padding rows.
            width = outMetrics.widthPixels;


            mList = new ArrayList<>();
            // The leading -1, 206 values from 875 to 1080, and a trailing -1 make 208 rows;
            // position 1 is 875 and position 206 is 1080.
            mList.add(-1);
            for (int i = 875; i <= 1080; i++) {
                mList.add(i);
            }
            mList.add(-1);
        }

        /**
         * Positions out of range, such as -1, return -1, the same value as padding, instead of
         * throwing.
         */
        public Integer getItem(int pos) {
            if (pos < mList.size() && pos >= 0) {
                return mList.get(pos);
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.custom_frequency_item_list, parent, false);
                    return new ListViewHolder(view);
                case 1:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.custom_frequency_item_list, parent, false);
                    return new ListSideViewHolder(view);
            }
            // getItemViewType only returns 0 or 1, so this null is not reached by the list's own
            // rows.
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // The Integer is unboxed and widened to float, so this is true only for the -1 padding
            // entries.
            if (mList.get(position) == -1f) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            int value = mList.get(position);
            if (holder instanceof ListViewHolder) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((ListViewHolder) holder).inView.getLayoutParams();
                // These values are used directly as pixel heights: 120 for whole-MHz ticks and 42
                // for the others.
                final int dp75 = 120;
                final int dp36 = 42;
                // Multiples of ten are whole MHz and get a label; value/10 is integer division, so
                // 880 becomes 88 and shows as "88.0".
                if (value % 10 == 0) {
                    layoutParams.height = dp75;
                    ((ListViewHolder) holder).mTextView.setVisibility(View.VISIBLE);
                    ((ListViewHolder) holder).mTextView.setText(String.valueOf(Float.valueOf(value / 10)));
                } else {
                    layoutParams.height = dp36;
                    ((ListViewHolder) holder).mTextView.setVisibility(View.GONE);
                }
                ((ListViewHolder) holder).inView.setLayoutParams(layoutParams);
            } else if (holder instanceof ListSideViewHolder) {
                ((ListSideViewHolder) holder).mTextView.setText(String.valueOf(875));
                ((ListSideViewHolder) holder).mTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.LayoutParams widthBounds = (RecyclerView.LayoutParams) ((ListSideViewHolder) holder).itemView.getLayoutParams();
                        ((ListSideViewHolder) holder).inView.setVisibility(View.GONE);
                        widthBounds.width = (width / 2) - ((ListSideViewHolder) holder).mTextView.getWidth() / 2;
                        ((ListSideViewHolder) holder).mTextView.setVisibility(View.GONE);
                        ((ListSideViewHolder) holder).itemView.setLayoutParams(widthBounds);
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class ListViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;
            View inView;

            public ListViewHolder(View itemView) {
                super(itemView);
                inView = itemView.findViewById(R.id.in_view);
                mTextView = (TextView) itemView.findViewById(R.id.txt_view);
            }

        }

        class ListSideViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;
            View inView;

            public ListSideViewHolder(View itemView) {
                super(itemView);
                inView = itemView.findViewById(R.id.in_view);
                mTextView = (TextView) itemView.findViewById(R.id.txt_view);
                // Padding rows keep no visible tick.
                inView.setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    @Override
    public void onClick(View view) {
        // Set passes the displayed label, e.g. "98.5", to the host before closing; the other two
        // buttons only close.
        switch (view.getId()) {
            case R.id.set_frequency_btn:
                mCallback.onValueChanged(mFrequency_tv.getText().toString());
                dismiss();
                break;

            case R.id.dismiss_frequency_btn:
                dismiss();
                break;

            case R.id.close_dialog_ib:
                dismiss();
                break;
        }
    }

    @Override
    public void onRecentSearchedItemClicked(View view, int position) {
        // Removing the dot turns "98.5" into "985", the form stored in mList; Integer.parseInt
        // throws NumberFormatException if any other non-digit remains.
        String freq = mRecentSearchList.get(position).getItemName().replace(".", "");
        int indexr = 0;
        // The scan starts at 1 to skip the leading padding, and scrolls at every step until it
        // finds a match; the Integer is unboxed, so values are compared, not references.
        for (int i = 1; i < mList.size(); i++) {
            Logger.show(mFrequencyListAdapter.getItem(i) + "  " + Integer.parseInt(freq) + "  " + i);
            mListRecyclerView.smoothScrollToPosition(i);
            if (mFrequencyListAdapter.getItem(i) == Integer.parseInt(freq)) {
                indexr = i;
                break;
            }
        }
        // The last call wins, so the ruler ends on the match, or on position 0 when no entry
        // matches.
        mListRecyclerView.smoothScrollToPosition(indexr);
    }

    /**
     * Reads the stored recent frequency searches between open and close, then shows the list and
     * its heading only when there is at least one entry.
     */
    private void recentSearchViewInitialize() {
        mDataSource.open();
        mRecentSearchList = new ArrayList<>();

        mRecentSearchList = new ArrayList<>();
        mRecentSearchList.addAll(mDataSource.getRecentFrequencySearches());
        mDataSource.close();

        // The list is always created above, so only its size decides which branch runs.
        if (mRecentSearchList != null && mRecentSearchList.size() > 0) {
            mSearchedData_rv.setVisibility(View.VISIBLE);
            mSearchedData_rv.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            mSearchedData_rv.setLayoutManager(new LinearLayoutManager(getActivity()));
            mSearchRecentAdapter = new SearchRecentAdapter(getActivity(), mRecentSearchList);
            mSearchedData_rv.setAdapter(mSearchRecentAdapter);
            // Registering this fragment sends taps on recent items to onRecentSearchedItemClicked.
            mSearchRecentAdapter.setClickListener(this);
            mRecentSearchesHeading_tv.setVisibility(View.VISIBLE);

        } else {
            // With no recent searches, both the list and its heading are hidden.
            mSearchedData_rv.setVisibility(View.GONE);
            mRecentSearchesHeading_tv.setVisibility(View.GONE);
        }
    }
}
