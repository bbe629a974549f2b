/*
 * Builds a casual-leave application form and submits it. The user picks a half-day flag and half,
 * from and to dates through date dialogs, a reason with free text for Others, and recommending and
 * sanctioning officers loaded from shared preferences. Spinner and date listeners write their
 * choices into shared fields (reasoncd, Sreason, recoffs, sancoffs, hdt) that the submit handler
 * reads later, so submit relies on those listeners having fired. Submit validates in a fixed
 * order, converts the dates and sends the request through LeaveService as CL, then swaps the
 * content frame to the dashboard.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FragCasualLeave extends Fragment {

    /**
     * Both calendars start at the current moment and keep the last picked day; only year, month
     * and day are ever set, so the time of day stays as created.
     */
    Calendar FromCalendar = Calendar.getInstance();
    Calendar ToCalendar = Calendar.getInstance();
    /**
     * Shared state written by listeners and read on submit: reasoncd is the reason code, Sreason
     * the reason text, and recoffs and sancoffs the officer identifiers. hd and hdt hold the
     * half-day flag and half (F or S, or empty when none was chosen), and fromdate and todate hold
     * the converted dates.
     */
    String myFormat, hdt = "", fromdate, todate, hd, reasoncd, Sreason, userid, checkno,recoffs,sancoffs;
    Spinner spnhd, spnhdt, spnreason, spnrecoff,spnsacoff;
    Context context;
    EditText other;
    TextView specify;
    Button submit, reset,back;
    EditText FromDateEdit, ToDateEdit;
    Utility utls = new Utility();
    SimpleDateFormat sdf;
    DatePickerDialog todpd;
    private FragmentActivity myContext;
    /**
     * Maps reason codes to the labels shown in the reason spinner; submit looks up reasoncd here
     * to decide whether the typed text replaces the label.
     */
    HashMap<String,String> reason = new HashMap<>();
    /**
     * Officer entries built by utls.fillOfficerList and shown as spinner items; the first six
     * characters of an entry are used as the officer identifier.
     */
    ArrayList<String> sancoff = new ArrayList<>();
    ArrayList<String> recoff = new ArrayList<>();

    public FragCasualLeave() {
    }

    /**
     * Finds every view, attaches every listener and fills the spinners; the form's state then
     * lives in this instance's fields until submit, reset or back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // The framework action bar may be null here, so the title is set only when one exists.
        ActionBar ac = getActivity().getActionBar();
        if(ac!=null)
            ac.setTitle("Apply Leave");

        context = inflater.getContext();
        View v = inflater.inflate(R.layout.fragment_frag_casual_leave, container, false);
        final DatePickerDialog.OnDateSetListener date;
        final DatePickerDialog.OnDateSetListener date2;

        ToDateEdit = (EditText)v.findViewById(R.id.CLtoDateCal);
        submit = (Button)v.findViewById(R.id.submitbtn);
        spnhd = (Spinner)v.findViewById(R.id.hdspin);
        spnhdt = (Spinner)v.findViewById(R.id.hdtspin);
        spnreason = (Spinner)v.findViewById(R.id.reasonspin);
        spnrecoff = (Spinner)v.findViewById(R.id.recOffspin);
        spnsacoff = (Spinner)v.findViewById(R.id.sacOffspin);
        submit = (Button)v.findViewById(R.id.submitbtn);
        other = (EditText) v.findViewById(R.id.Othereasontxt);
        specify = (TextView) v.findViewById(R.id.Othereason);
        back = (Button)v.findViewById(R.id.Back);

        // The free-text reason and its label stay hidden until the reason spinner selects Others.
        other.setVisibility(View.GONE);
        specify.setVisibility(View.GONE);

        // Keys match the reasoncd values assigned in the reason spinner listener below; a code
        // with no entry here would make the lookup at submit return null.
        reason.put("1","Urgent Work");
        reason.put("2","Domestic Work");
        reason.put("4","Going to native place");
        reason.put("34","Others");

        // Listener for the to-date dialog: stores the picked day in ToCalendar and shows it as
        // dd-MM-yyyy, the same pattern submit parses.
        date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                ToCalendar.set(Calendar.YEAR, year);
                ToCalendar.set(Calendar.MONTH, monthOfYear);
                ToCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat="dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);

                ToDateEdit.setText(sdf.format(ToCalendar.getTime()));

            }

        };

        // Built once, so it first opens on the day ToCalendar held at creation and afterwards on
        // its own last picked date; it does not follow later changes to FromCalendar.
        todpd = new DatePickerDialog(context, date, ToCalendar
                .get(Calendar.YEAR), ToCalendar.get(Calendar.MONTH),
                ToCalendar.get(Calendar.DAY_OF_MONTH));

        FromDateEdit = (EditText)v.findViewById(R.id.CLfromDateCal);

        date2 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                FromCalendar.set(Calendar.YEAR, year);
                FromCalendar.set(Calendar.MONTH, monthOfYear);
                FromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat="dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                String hdtype = spnhd.getSelectedItem().toString();

                // Both branches write the same value to both fields, so picking a from date always
                // resets the to date to that same day; a longer leave needs a later to date picked
                // afterwards.
                if(hdtype.equals("Yes")) {
                    ToDateEdit.setText(sdf.format(FromCalendar.getTime()));
                    FromDateEdit.setText(sdf.format(FromCalendar.getTime()));
                } else {
                    FromDateEdit.setText(sdf.format(FromCalendar.getTime()));
                    ToDateEdit.setText(sdf.format(FromCalendar.getTime()));
                }

            }

        };

        FromDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new dialog is built on each click from FromCalendar's current values, so it
                // reopens on the last chosen from date.
                new DatePickerDialog(context, date2, FromCalendar
                        .get(Calendar.YEAR), FromCalendar.get(Calendar.MONTH),
                        FromCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        ToDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                todpd.show();

            }
        });

        // Not focusable, so a tap runs the click listener and opens a picker instead of the
        // keyboard; dates enter only through the dialogs.
        ToDateEdit.setFocusable(false);
        FromDateEdit.setFocusable(false);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    boolean error = false;
                    String errorMSG = "";

                    String strfromdate = FromDateEdit.getText().toString();
                    String strtodate = ToDateEdit.getText().toString();

                    // Checks run in order and stop at the first failure, so only one message is
                    // shown. Position 0 of each spinner counts as no choice, and half-day position
                    // 1 also needs a half chosen.
                    if (Integer.toString(spnhd.getSelectedItemPosition()).equals("0")) {
                        error = true;
                        errorMSG = "Please select the half day..";
                    } else if (Integer.toString(spnhd.getSelectedItemPosition()).equals("1")
                            && Integer.toString(spnhdt.getSelectedItemPosition()).equals("0")) {
                        error = true;
                        errorMSG = "Please select the half..";
                    } else if (strfromdate.equals("")) {
                        error = true;
                        errorMSG = "Please select from date..";
                    } else if (strtodate.equals("")) {
                        error = true;
                        errorMSG = "Please select to date..";
                    } else if (Integer.toString(spnreason.getSelectedItemPosition()).equals("0")) {
                        error = true;
                        errorMSG = "Please select reason..";
                    } else if (spnreason.getSelectedItem().toString().equals("Others")) {
                        if (other.getText().toString().equals("")) {
                            error = true;
                            errorMSG = "Please enter other reason..";
                        }
                    }

                    if (error) {

                        AlertDialog.Builder adbuilder = new AlertDialog.Builder(getContext());
                        adbuilder.setMessage(errorMSG);
                        adbuilder.setTitle("Alert");
                        adbuilder.setIcon(R.drawable.ic_report_red_24dp);
                        adbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog ad = adbuilder.create();
                        ad.setCancelable(true);
                        ad.show();
                    } else {
                        // Each date goes through utls.getDateByFormat twice, first with the
                        // display pattern dd-MM-yyyy and then with yyyy-MM-dd, the form sent to
                        // the service.
                        fromdate = utls.getDateByFormat(utls.getDateByFormat(strfromdate, "dd-MM-yyyy"), "yyyy-MM-dd");
                        todate = utls.getDateByFormat(utls.getDateByFormat(strtodate, "dd-MM-yyyy"), "yyyy-MM-dd");

                        String hdtype = spnhd.getSelectedItem().toString();

                        // For a half day the to date is forced equal to the from date, whatever
                        // the to field holds.
                        if (hdtype.equals("Yes")) {
                            hd = "Y";
                            todate = fromdate;
                        } else {
                            hd = "N";
                        }
                        // hdt is a field kept across submits that starts empty; it changes only
                        // when First or Second is chosen.
                        String hdttype = spnhdt.getSelectedItem().toString();
                        if (hdttype.equals("First")) {
                            hdt = "F";
                        } else if (hdttype.equals("Second")) {
                            hdt = "S";
                        }
                        // Example: choosing Others sets reasoncd to 34, reason.get("34") is
                        // Others, and the typed text is sent; choosing Urgent Work sets reasoncd
                        // to 1 and sends the label itself.
                        if(reason.get(reasoncd).equals("Others")){
                            Sreason = other.getText().toString();
                        }else{
                            Sreason = spnreason.getSelectedItem().toString();
                        }

                        // The applicant's check number from shared preferences is also sent as the
                        // user id.
                        checkno = BestlmsSharedPreferences.readSharedSetting(getContext(), "checkno", "");
                        userid = checkno;

                        LeaveService applyLeave = new LeaveService();
                        // Arguments are positional: CL marks casual leave, recoffs and sancoffs
                        // come from the officer spinner listeners, and the null slots are passed
                        // as-is for this form.
                        applyLeave.applyLeave(checkno, "CL", hd, hdt, fromdate, todate, null, reasoncd, Sreason, null, null, null, recoffs, sancoffs, userid, getContext());

                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        dashboard_main f = new dashboard_main();
                        // A refresh argument of 1 is handed to the dashboard fragment; the back
                        // path below replaces the frame without it.
                        Bundle b = new Bundle();
                        b.putString("refresh", "1");
                        f.setArguments(b);
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Leaving discards the entered form, so back asks first; YES calls Dashboard.setDashboard
        // and shows the dashboard, NO only closes the dialog.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adbuilder = new AlertDialog.Builder(getContext());
                adbuilder.setMessage("Are you sure you want to go to Dashboard?\nChanges made wont be saved!!");
                adbuilder.setTitle("Alert");
                adbuilder.setIcon(R.drawable.ic_report_red_24dp);
                adbuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                        Dashboard.setDashboard();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        dashboard_main f = new dashboard_main();
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    }
                });
                adbuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog ad = adbuilder.create();
                ad.setCancelable(true);
                ad.show();
            }
        });

        String psid = BestlmsSharedPreferences.readSharedSetting(getContext(), "psid", "");
        String leaveofficer = BestlmsSharedPreferences.readSharedSetting(getContext(),"Leaveofficer","");
        // Both preferences must hold integer text; with the empty default, parseInt throws
        // NumberFormatException and the view is never returned.
        Integer defrecoff = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultrecofficer",""));
        Integer defsacoff = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultsancofficer",""));
        // The same leave-officer setting and psid build both lists, R for the recommending spinner
        // and S for the sanctioning one; the indexes of the defaults are then looked up for
        // preselection.
        recoff = utls.fillOfficerList(leaveofficer,psid,defrecoff,"R");
        sancoff = utls.fillOfficerList(leaveofficer,psid,defsacoff,"S");
        int defrecin = utls.getIndexFromOfficerList(recoff,defrecoff);
        int defsacin = utls.getIndexFromOfficerList(sancoff,defsacoff);

        ArrayAdapter<CharSequence> hdadapter = ArrayAdapter.createFromResource(getContext(),
                R.array.halfday, android.R.layout.simple_spinner_item);

        hdadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnhd.setAdapter(hdadapter);
        // No disables the half choice and resets it to position 0, so a stale half is not kept.
        // Yes enables it, copies the from date into the to date and disables the to field, which
        // keeps a half day to one date.
        spnhd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                String sel = parent.getItemAtPosition(position).toString();

                if(sel.equals("No")){
                    spnhdt.setEnabled(false);
                    ToDateEdit.setEnabled(true);
                    spnhdt.setSelection(0);
                }else if(sel.equals("Yes")){
                    spnhdt.setEnabled(true);
                    ToDateEdit.setText(FromDateEdit.getText());
                    ToDateEdit.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> hdadapter2 = ArrayAdapter.createFromResource(getContext(),
                R.array.halfdaytype, android.R.layout.simple_spinner_item);

        hdadapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnhdt.setAdapter(hdadapter2);

        ArrayAdapter<CharSequence> readapter = ArrayAdapter.createFromResource(getContext(),
                R.array.CLreason, android.R.layout.simple_spinner_item);

        readapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnreason.setAdapter(readapter);
        // Sets reasoncd from the chosen label and shows the free-text field only for Others. A
        // label not in the switch, such as the entry at position 0, leaves reasoncd and the
        // field's visibility as they were.
        spnreason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                Sreason = parent.getItemAtPosition(position).toString();
                switch (Sreason) {
                    case "Urgent Work": {
                        reasoncd = "1";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                    }break;
                    case "Domestic Work": {
                        reasoncd = "2";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                    }break;
                    case "Going to native place": {
                        reasoncd = "4";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                    }break;
                    case "Others": {
                        other.setVisibility(View.VISIBLE);
                        specify.setVisibility(View.VISIBLE);
                        reasoncd = "34";
                    }break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> recadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, recoff);
        recadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnrecoff.setAdapter(recadapter);
        // A result of -1 means the default officer was not found, and the spinner keeps its first
        // entry.
        if(defrecin != -1)
            spnrecoff.setSelection(defrecin);

        spnrecoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // recoffs is set only here, from the initial selection or a later choice: the
                // entry's first six characters, trimmed. An entry shorter than six characters
                // makes substring throw.
                recoffs = parent.getItemAtPosition(position).toString();
                recoffs = recoffs.substring(0,6).trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> sacadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, sancoff);
        sacadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnsacoff.setAdapter(sacadapter);
        if(defsacin != -1)
            spnsacoff.setSelection(defsacin);

        spnsacoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // Same rule as the recommending spinner: sancoffs holds the entry's first six
                // characters, trimmed.
                sancoffs = parent.getItemAtPosition(position).toString();
                sancoffs = sancoffs.substring(0,6).trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        reset = (Button) v.findViewById(R.id.Clear);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reset();


            }
        });

        // The half choice starts disabled and is enabled only when the half-day spinner reports
        // Yes.
        spnhdt.setEnabled(false);

        return v;
    }

    /**
     * Clears the form: half-day to position 2, half to 0, reason to 1, both date fields blank and
     * the free-text reason hidden. A changed selection fires that spinner's listener, which
     * reapplies its enable and visibility rules. FromCalendar and ToCalendar are not cleared, so
     * the pickers still open on the last days chosen.
     */
    void reset()
    {


        spnhd.setSelection(2);
        spnhdt.setSelection(0);
        spnreason.setSelection(1);
        FromDateEdit.setText("");
        ToDateEdit.setText("");
        specify.setVisibility(View.GONE);
        other.setVisibility(View.GONE);

    }

    @Override
    public void onDestroy() {
        // Cancels any pending post of Dashboard.mrunnable on Dashboard.mhandler before this
        // fragment is destroyed.
        Dashboard.mhandler.removeCallbacks(Dashboard.mrunnable);
        super.onDestroy();
    }
}
