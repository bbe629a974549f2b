/*
 * Shows month and year spinners for a search, with years running from the user's joining year to
 * 2018. The Search button only closes the screen and passes nothing back.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

public class SearchDialog extends AppCompatActivity {
    Spinner monthdial, yeardial;
    ArrayList<String> years =new ArrayList<>();
    Button search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_dialog);
        monthdial = (Spinner) findViewById(R.id.monthdial);
        yeardial = (Spinner) findViewById(R.id.yeardial);
        search = (Button) findViewById(R.id.search);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.months,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        monthdial.setAdapter(adapter);

        // Years from the joining year up to 2018
        String sessionYear = BestlmsSharedPreferences.readSharedSetting(getApplicationContext(),
                "joindate", "").substring(0, 4);
        final int joinYear = Integer.parseInt(sessionYear);

        // A blank first entry means no year is selected at first. With join year 2012 the list is
        // "", 2012 up to 2018, eight entries; a join year after 2018 leaves only the blank.
        years.add("");
        for (int year = joinYear; year <= 2018; year++) {
            years.add(Integer.toString(year));
        }
        ArrayAdapter<String> yearadapter = new ArrayAdapter<>(getApplicationContext(),
                android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, years);
        yearadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        yeardial.setAdapter(yearadapter);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


}
