/*
 * Lists App.showTypeNames as checkable rows, ticked from the stored visibility array, and writes
 * the whole array back after every tap. Row i stands for enum index App.showTypeValues[i], so row
 * order and stored order may differ. RESULT_OK is set at once, so leaving with back also reports
 * success.
 */
package cz.dornetix.tvprogram;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Ticks the show types that the programme grid colours; the choice is kept in storage.
 */
public class ActivitySelectTypes extends BaseActivity {
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, App.showTypeNames));
        boolean[] visible = App.dataMan.getShowTypeVisibility();
        for (int i = 0; i < App.showTypeNames.length; i++) {
            list.setItemChecked(i, visible[App.showTypeValues[i]]);
        }
        list.setOnItemClickListener((parent, view, position, id) -> save());
        setResult(RESULT_OK, new Intent());
    }

    private void save() {
        // Sized by the enum, so a type that has no row is saved as false.
        boolean[] visible = new boolean[Constants.ShowType.values().length];
        for (int i = 0; i < App.showTypeNames.length; i++) {
            visible[App.showTypeValues[i]] = list.isItemChecked(i);
        }
        App.dataMan.setShowTypeVisibility(visible);
    }
}
