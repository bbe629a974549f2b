/*
 * Shows a form for applying for privilege leave. It collects a half-day flag and half, a from and
 * to date, a reason, and a recommending and sanctioning officer. The listeners set up in
 * onCreateView write shared fields: the two calendars, reasoncd, Sreason, recoffs and sancoffs.
 * The submit handler reads those fields, checks the inputs in a fixed order and then calls
 * LeaveService.applyLeave with type "PL". After that call it replaces the content frame with
 * dashboard_main. reset() uses the views found in onCreateView, so it can only run after the view
 * has been created.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class FragPrivilegeLeave extends Fragment {
    /**
     * Both calendars start at the current date, and each date picker opens at the last date chosen
     * for its own field.
     */
    Calendar FromCalendar = Calendar.getInstance();
    Calendar ToCalendar = Calendar.getInstance();
    /**
     * sdf and myFormat are rebuilt on every date pick, always as "dd-MM-yyyy" with Locale.US,
     * which is the pattern the submit handler parses back.
     */
    SimpleDateFormat sdf;

    /**
     * hdt starts as "" and is only changed at submit, to "F" or "S"; any other half selection
     * leaves its previous value.
     */
    String fromdate, todate, hd, hdt = "";

    EditText other;
    TextView specify;
    Context context;
    Button submit, reset, back;
    Spinner spnrecoff, spnsacoff;
    private FragmentActivity myContext;
    Spinner spnhd, spnreason, spnhdt;

    /**
     * Holds the code chosen by the reason listener; its values must match the keys put into the
     * reason map.
     */
    String reasoncd;
    String Sreason, checkno;
    String userid;

    ArrayList<String> sancoff = new ArrayList<>();
    ArrayList<String> recoff = new ArrayList<>();
    HashMap<String, String> reason = new HashMap<>();

    /**
     * Hold the trimmed first six characters of the selected officer entries, and stay null until a
     * selection is reported.
     */
    String recoffs,sancoffs;

    Utility utls = new Utility();
    DatePickerDialog dpd;
    EditText FromDateEdit;
    EditText ToDateEdit;
    String myFormat;

    public FragPrivilegeLeave() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater's context is kept because the date picker dialogs need it inside their
        // click listeners.
        context = inflater.getContext();
        View myview = inflater.inflate(R.layout.fragment_frag_privilege_leave, container, false);

        //Opens Date Picker Dialog for selecting the to date for privilege leave.
        ToDateEdit = (EditText) myview.findViewById(R.id.PrLtoDateCal);
        // Stores the picked day in ToCalendar so that the next opening of the picker starts there,
        // then shows it as day-month-year.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                ToCalendar.set(Calendar.YEAR, year);
                ToCalendar.set(Calendar.MONTH, monthOfYear);
                ToCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat = "dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                ToDateEdit.setText(sdf.format(ToCalendar.getTime()));
            }

        };
        ToDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at ToCalendar's current value, which is either today or the
                // last to date picked.
                dpd = new DatePickerDialog(context, date,
                        ToCalendar.get(Calendar.YEAR), ToCalendar.get(Calendar.MONTH),
                        ToCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        //Opens Date Picker Dialog for selecting the from date for privilege leave.
        FromDateEdit = (EditText) myview.findViewById(R.id.PrlfromDateCal);
        // Both branches write the picked day into both fields, so any from-date pick also
        // overwrites the to date, and the to date must be picked afterwards.
        final DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                FromCalendar.set(Calendar.YEAR, year);
                FromCalendar.set(Calendar.MONTH, monthOfYear);
                FromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat = "dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                if (spnhd.getSelectedItem().toString().equals("Yes")) {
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
            public void onClick(View view) {
                // Opens at FromCalendar's stored value, mirroring the to-date picker.
                new DatePickerDialog(context, date2,
                        FromCalendar.get(Calendar.YEAR), FromCalendar.get(Calendar.MONTH),
                        FromCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        //Spinner for getting the selection for Half Day
        spnhd = (Spinner) myview.findViewById(R.id.hdspin);
        //Spinner for getting the selection for Half First/Second
        spnhdt = (Spinner) myview.findViewById(R.id.hdtspin);
        //Spinner for getting the reason for availing privilege leave
        spnreason = (Spinner) myview.findViewById(R.id.reasonspin);
        //Spinner to get the recommending officer
        spnrecoff = (Spinner) myview.findViewById(R.id.recOffspin);
        //Spinner to get the sanctioning officer
        spnsacoff = (Spinner) myview.findViewById(R.id.PrLSacOffspin);
        //Text view if other reason is selected in spnReason
        specify = (TextView) myview.findViewById(R.id.Otherreason);
        //Edit text if other reason is selected in spnReson
        other = (EditText) myview.findViewById(R.id.EtxOtherreason);
        //Back button
        back = (Button) myview.findViewById(R.id.Back);

        String psid = BestlmsSharedPreferences.readSharedSetting(getContext(),"psid","");
        String leaveOfficer = BestlmsSharedPreferences.readSharedSetting(getContext(),"Leaveofficer","");
        // With no stored value the "" default makes parseInt throw NumberFormatException, which is
        // not caught here.
        Integer defaultrecofficer = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultrecofficer",""));
        Integer defaultsancofficer = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultsancofficer",""));
        recoff = utls.fillOfficerList(leaveOfficer, psid, defaultrecofficer, "R");
        sancoff = utls.fillOfficerList(leaveOfficer, psid, defaultsancofficer, "S");
        // A result of -1 is taken to mean the default officer is not in the list, and the
        // selection is then left as it is.
        int indexOfRecOff = utls.getIndexFromOfficerList(recoff,defaultrecofficer);
        int indexOfSanOff = utls.getIndexFromOfficerList(sancoff,defaultsancofficer);

        ArrayAdapter<CharSequence> adapterhd = ArrayAdapter.createFromResource(getContext(), R.array.halfday, android.R.layout.simple_spinner_item);
        adapterhd.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnhd.setAdapter(adapterhd);
        // "No" disables the half spinner, resets it to its first entry and unlocks the to date.
        // "Yes" enables the half spinner and locks the to date to the from date. Any other entry
        // changes nothing.
        spnhd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int
                    position, long id) {
                String hdstat = parent.getItemAtPosition(position).toString();
                if (hdstat.equals("No")) {
                    spnhdt.setEnabled(false);
                    ToDateEdit.setEnabled(true);
                    // Going back to position 0 means submit finds neither "First" nor "Second" for
                    // a full-day leave.
                    spnhdt.setSelection(0);
                } else if (hdstat.equals("Yes")) {
                    spnhdt.setEnabled(true);
                    // Copying the from date keeps the display to a single day; submit enforces
                    // this again by setting todate to fromdate.
                    ToDateEdit.setText(FromDateEdit.getText());
                    ToDateEdit.setEnabled(false);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        //Array adapter for filling details to screen
        ArrayAdapter<CharSequence> hdtype = ArrayAdapter.createFromResource(getContext(), R.array.halfdaytype, android.R.layout.simple_spinner_item);
        hdtype.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnhdt.setAdapter(hdtype);
        ArrayAdapter<CharSequence> adapterreason = ArrayAdapter.createFromResource(getContext(), R.array.PLreason, android.R.layout.simple_spinner_item);
        adapterreason.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnreason.setAdapter(adapterreason);
        // Maps each reason label to its code and shows the free-text field only for "Others". A
        // label not listed here leaves reasoncd unchanged.
        spnreason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int
                    position, long id) {
                Sreason = parent.getItemAtPosition(position).toString();
                switch (Sreason) {
                    case "Urgent Work":
                        reasoncd = "1";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                        break;
                    case "Domestic Work":
                        reasoncd = "2";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                        break;
                    case "Going to native place":
                        reasoncd = "4";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                        break;
                    case "Others":
                        other.setVisibility(View.VISIBLE);
                        specify.setVisibility(View.VISIBLE);
                        reasoncd = "34";
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        ArrayAdapter<String> recadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, recoff);
        recadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnrecoff.setAdapter(recadapter);
        // If the default officer is not found, the spinner keeps its initial position.
        if(indexOfRecOff!=-1){
            spnrecoff.setSelection(indexOfRecOff);
        }
        spnrecoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int
                    position, long id) {
                recoffs = parent.getItemAtPosition(position).toString();
                // Keeps the leading six characters without padding, so an entry shaped like "12345
                // Name" gives "12345". An entry shorter than six characters makes substring throw.
                recoffs = recoffs.substring(0, 6).trim();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        ArrayAdapter<String> sacadapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, sancoff);
        sacadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnsacoff.setAdapter(sacadapter);
        if(indexOfSanOff!=-1){
            spnsacoff.setSelection(indexOfSanOff);
        }
        spnsacoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int
                    position, long id) {
                sancoffs = parent.getItemAtPosition(position).toString();
                // Same six-character extraction as for the recommending officer.
                sancoffs = sancoffs.substring(0, 6).trim();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // This is the reverse of the reason listener's mapping; submit uses it to tell whether the
        // chosen code means "Others".
        reason.put("1", "Urgent Work");
        reason.put("2", "Domestic Work");
        reason.put("4", "Going to native place");
        reason.put("34", "Others");

        submit = (Button) myview.findViewById(R.id.PLsubmitbtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    String msgError = "";
                    // error is true when a check has failed. msgError then holds the message for
                    // the first failed check, in the order tested below.
                    boolean error = false;
                    String fromDateText = FromDateEdit.getText().toString();
                    String toDateText = ToDateEdit.getText().toString();

                    // Positions are compared as strings, so "0" means the first entry. The checks
                    // run in this order: half-day, half, from date, to date, reason, then other
                    // text.
                    if (Integer.toString(spnhd.getSelectedItemPosition()).equals("0")) {
                        error = true;
                        msgError = "Please select the half day..";
                    } else if (Integer.toString(spnhd.getSelectedItemPosition()).equals("1")
                            && Integer.toString(spnhdt.getSelectedItemPosition()).equals("0")) {
                        error = true;
                        msgError = "Please select the half..";
                    } else if (fromDateText.equals("")) {
                        error = true;
                        msgError = "Please select from date..";
                    } else if (toDateText.equals("")) {
                        error = true;
                        msgError = "Please select to date..";
                    } else if (Integer.toString(spnreason.getSelectedItemPosition()).equals("0")) {
                        error = true;
                        msgError = "Please select reason..";
                    } else {
                        // Only reached when every earlier check passed; "Others" also needs
                        // non-empty free text.
                        if (spnreason.getSelectedItem().toString().equals("Others")) {
                            if (other.getText().toString().equals("")) {
                                error = true;
                                msgError = "Please enter other reason..";
                            }
                        }
                    }
                    // On error only the dialog is shown. The form keeps its values and nothing is
                    // sent.
                    if (error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(msgError);
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                    } else {
                        // Parses the displayed day-month-year text and re-formats it as
                        // year-month-day before sending.
                        fromdate = utls.getDateByFormat(utls.getDateByFormat(fromDateText, "dd-MM-yyyy"), "yyyy-MM-dd");
                        todate = utls.getDateByFormat(utls.getDateByFormat(toDateText, "dd-MM-yyyy"), "yyyy-MM-dd");

                        // A half-day leave always covers one day, so todate is replaced with
                        // fromdate whatever the to field shows.
                        if (spnhd.getSelectedItem().toString().equals("Yes")) {
                            hd = "Y";
                            todate = fromdate;
                        } else {
                            hd = "N";
                        }
                        String type = spnhdt.getSelectedItem().toString();
                        if (type.equals("First")) {
                            hdt = "F";
                        } else if (type.equals("Second")) {
                            hdt = "S";
                        }
                        // Looks up the code last set by the reason listener. Position 0 is
                        // rejected above, so reasoncd should hold one of the keys put into reason.
                        // Any other value throws, and the catch below shows the error.
                        if (reason.get(reasoncd).equals("Others")) {
                            // For "Others" the typed text is sent as the reason. Otherwise the
                            // spinner label is sent.
                            Sreason = other.getText().toString();
                        } else {
                            Sreason = spnreason.getSelectedItem().toString();
                        }
                        // The stored check number is passed both as the applicant and as the user
                        // id.
                        checkno = BestlmsSharedPreferences.readSharedSetting(getContext(),"checkno","");
                        userid = checkno;
                        LeaveService ldt = new LeaveService();
                        // The dashboard is opened right after this call returns, with no check on
                        // its outcome in this code.
                        ldt.applyLeave(checkno, "PL", hd, hdt, fromdate, todate, "", reasoncd, Sreason, null, null, null,recoffs,sancoffs, userid, getContext());
                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                        FragmentTransaction fr = getFragmentManager().beginTransaction();
                        dashboard_main docfr = new dashboard_main();
                        Bundle arg = new Bundle();
                        // The "refresh" argument set to "1" is passed only on this path; the back
                        // button opens dashboard_main with no arguments.
                        arg.putString("refresh", "1");
                        docfr.setArguments(arg);

                        fr.replace(R.id.content_frame, docfr);
                        fr.commit();
                    }
                } catch (Exception e) {
                    // Any exception from parsing, the reason lookup or the service call is shown
                    // as a toast with the exception text, and no navigation happens.
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Asks for confirmation first. YES calls Dashboard.setDashboard and then replaces the
        // fragment, and NO only closes the dialog.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to go to Dashboard?\nChanges made wont be saved!!");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                        Dashboard.setDashboard();
                        FragmentTransaction fr = getFragmentManager().beginTransaction();
                        dashboard_main dm = new dashboard_main();
                        fr.replace(R.id.content_frame, dm);
                        fr.commit();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        // Because the fields are not focusable, taps go to the click listeners, so dates can only
        // be entered through the pickers.
        FromDateEdit.setFocusable(false);
        ToDateEdit.setFocusable(false);
        // The half spinner stays disabled until the half-day spinner reports "Yes".
        spnhdt.setEnabled(false);
        reset = (Button) myview.findViewById(R.id.Clear);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        // The free-text reason stays hidden until the reason listener sees "Others".
        other.setVisibility(View.GONE);
        specify.setVisibility(View.GONE);
        return myview;
    }

    /**
     * Selects set positions on the spinners and clears both dates. The spinner listeners then
     * report the new selections, so reasoncd and the enabled states follow the selected entries.
     * The other-reason text is hidden but not cleared.
     */
    void reset() {
        spnhd.setSelection(2);
        spnhdt.setSelection(0);
        spnreason.setSelection(1);
        FromDateEdit.setText("");
        ToDateEdit.setText("");
        specify.setVisibility(View.GONE);
        other.setVisibility(View.GONE);
    }
}
