/*
 * Gives tab pages the same helpers as BaseActivity by reaching through the host activity. The host
 * must be a BaseActivity, and a MainActivity for getMainActivity, or the cast fails. loadData and
 * reloadData are empty hooks for the pages to override.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's tab pages.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    public View findViewById(int id) {
        // Valid only while the page has a view; getView is null before onCreateView and after
        // onDestroyView.
        return getView().findViewById(id);
    }

    public void setClickListenerById(int id) {
        findViewById(id).setOnClickListener(this);
    }

    public View getProgressView() {
        return null;
    }

    /** May be called from any thread. */
    public void setProgressVisible(final boolean visible) {
        // Reads the view on the calling thread and posts only the change to its queue, unlike
        // BaseActivity, which reads it inside the UI-thread task.
        View progress = getProgressView();
        if (progress != null) {
            progress.post(() -> progress.setVisibility(visible ? View.VISIBLE : View.GONE));
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /** The activity's own preferences, where MainActivity reads the night mode from. */
    public SharedPreferences getPreferences() {
        // Scoped to the host activity's class, so every page of the same activity shares these
        // values.
        return getActivity().getPreferences(Context.MODE_PRIVATE);
    }

    public void showSnackbarRes(int textId, ViewGroup parent) {
        getBaseActivity().showSnackbarRes(textId, parent);
    }

    public void showMessageRes(int textId) {
        Tools.showMessage(null, getString(textId), getActivity());
    }

    public void showKeyboard(View view) {
        getBaseActivity().showKeyboard(view);
    }

    void loadData() {
    }

    void reloadData() {
    }
}
