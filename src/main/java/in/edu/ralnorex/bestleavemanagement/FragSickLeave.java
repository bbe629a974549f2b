/*
 * Builds and runs a sick-leave application form inside a fragment. onCreateView inflates the
 * layout, fills the spinners from resources and from the officer lists read via shared
 * preferences, and attaches listeners that store the current selections in fields. The submit
 * handler checks those fields and views in a fixed order, converts the picked dates, and passes
 * everything to LeaveService.applyLeave before swapping in the dashboard fragment. The half-day
 * spinner drives the rest of the form: it enables or disables the half type spinner and the
 * to-date field, and it limits the latest date the from-date picker accepts.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FragSickLeave extends Fragment {
    Context context;

    /**
     * Filled with two labels on each onCreateView call; the reason lists the form actually uses
     * come from the SLreason resource and the reason map.
     */
    ArrayList <String> Reason = new ArrayList<String>();
    Spinner Certificate, spnhd, spnhdt, spnreason, spnrecoff, spnsacoff;
    TextView specify;
    EditText other;
    EditText ToDateEdit,FromDateEdit;
    Button submit,back;
    /**
     * FromCalendar and ToCalendar keep the last date picked in each picker, so a reopened dialog
     * starts there; reset() leaves them as they are.
     */
    Calendar FromCalendar = Calendar.getInstance();
    Calendar ToCalendar = Calendar.getInstance();
    String myFormat;
    SimpleDateFormat sdf;
    Button reset;
    private FragmentActivity myContext;
    /**
     * Maps each reason code sent to the server to a label; the submit handler looks up reasoncd
     * here to decide whether the free-text reason is used.
     */
    HashMap<String, String> reason;
    /**
     * Filled by the spinner listeners (reasoncd, recoffs, sancoffs, hd) and by the submit handler;
     * hdt starts empty and changes only when the half type reads First or Second.
     */
    String recoffs,sancoffs,reasoncd,hd,hdt="",todate,fromdate,Sreason, checkno,userid;

    ArrayList<String> sancoff=new ArrayList<String>();
    ArrayList<String> recoff=new ArrayList<String>();
    Utility utls=new Utility();

    DatePickerDialog todpd;
    DatePickerDialog fromdpd=null;
String URL="http://203.0.113.10:8084/LeaveMangement/webresources/addUserLeave/Sick";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getActionBar returns the framework action bar, which can be null when the activity shows
        // none, hence the check.
        ActionBar ab = getActivity().getActionBar();
        if(ab!=null)
            ab.setTitle("Apply Leave");

        reason = new HashMap<String,String>();
        Reason.add("Not Feeling Well");
        Reason.add("Other");
        // Kept so the date picker dialogs created later in click handlers have a context to use.
        context=inflater.getContext();

        View rootView = inflater.inflate(R.layout.fragment_frag_sick_leave, container, false);

        ToDateEdit = (EditText) rootView.findViewById(R.id.SLtoDateCal);
        spnhd = (Spinner)rootView.findViewById(R.id.hdspin);
        spnhdt = (Spinner)rootView.findViewById(R.id.hdtspin);
        spnreason = (Spinner)rootView.findViewById(R.id.reasonspin);
        spnrecoff = (Spinner)rootView.findViewById(R.id.recOffspin);
        spnsacoff = (Spinner)rootView.findViewById(R.id.sacOffspin);

        // Handles the to-date picker: it stores the chosen day in ToCalendar and writes it as
        // dd-MM-yyyy. monthOfYear is zero-based, and Calendar.MONTH is zero-based too, so it is
        // stored unchanged.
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

        ToDateEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // A new dialog is built on each click and seeded from ToCalendar, so it opens on
                // the last picked to-date or on today.
                todpd = new DatePickerDialog(context,date,ToCalendar.get(Calendar.YEAR),ToCalendar.get(Calendar.MONTH),ToCalendar.get(Calendar.DAY_OF_MONTH));

                Calendar c = Calendar.getInstance();
                long date_ship_millis = c.getTimeInMillis();
                // The to-date cannot be later than the current moment.
                todpd.getDatePicker().setMaxDate(date_ship_millis);
                todpd.show();
            }
        });
        FromDateEdit = (EditText) rootView.findViewById(R.id.SLfromDateCal);

        // Handles the from-date picker and writes the chosen day into both date fields, so the
        // to-date always starts equal to the from-date and, on a full-day leave, can then be
        // changed in its own picker.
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
                    ToDateEdit.setText(sdf.format(FromCalendar.getTime()));
                    FromDateEdit.setText(sdf.format(FromCalendar.getTime()));
                }

            }
        };

        FromDateEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                fromdpd = new DatePickerDialog(context,date2,FromCalendar.get(Calendar.YEAR),FromCalendar.get(Calendar.MONTH),FromCalendar.get(Calendar.DAY_OF_MONTH));

                Calendar c=Calendar.getInstance();
                // For a half day the latest allowed from-date is now. Otherwise c is moved back
                // one day, so the latest from-date is yesterday.
                if(spnhd.getSelectedItem().toString().equals("Yes")){
                    fromdpd.getDatePicker().setMaxDate(new Date().getTime());
                }else{
                    c.add(Calendar.DAY_OF_WEEK, -1);
                    long date_ship_millis = c.getTimeInMillis();
                    fromdpd.getDatePicker().setMaxDate(date_ship_millis);
                }
                fromdpd.show();
            }
        });
        submit=(Button)rootView.findViewById(R.id.SLsubmitbtn);
        back=(Button)rootView.findViewById(R.id.SLBack);
        Certificate=(Spinner)rootView.findViewById(R.id.SLCertificate);
        specify=(TextView)rootView.findViewById(R.id.Othertxt);
        other=(EditText)rootView.findViewById(R.id.Otherspn);

        // INVISIBLE keeps the space for the other-reason views; the reason listener and reset()
        // switch between GONE and VISIBLE.
        specify.setVisibility(View.INVISIBLE);
        other.setVisibility(View.INVISIBLE);

        // Keys are the reason codes that the reason spinner listener puts in reasoncd.
        reason.put("3","Not Feeling Well");
        reason.put("34","Others");

        submit=(Button)rootView.findViewById(R.id.SLsubmitbtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean Error = false;
                    // The checks run in order and only the first failure sets cMessage, so the
                    // user sees one problem at a time.
                    String cFromDate = FromDateEdit.getText().toString();
                    String CToDate = ToDateEdit.getText().toString();
                    String cMessage = "";
                    // Position 0 of the half-day spinner counts as no choice. Position 1 also
                    // needs a half type other than position 0.
                    if (Integer.toString(spnhd.getSelectedItemPosition()).equals("0")) {
                        cMessage = "Please select the half day..";
                        Error = true;
                    } else if (Integer.toString(spnhd.getSelectedItemPosition()).equals("1")
                            && Integer.toString(spnhdt.getSelectedItemPosition()).equals("0")) {
                        cMessage = "Please select the half..";
                        Error = true;
                    } else if (cFromDate.equals("")) {
                        cMessage = "Please select from date..";
                        Error = true;
                    } else if (CToDate.equals("")) {
                        cMessage = "Please select to date..";
                        Error = true;
                    } else if (Integer.toString(spnreason.getSelectedItemPosition()).equals("0")) {
                        cMessage = "Please select reason..";
                        Error = true;
                    } else if(spnreason.getSelectedItem().toString().equals("Others")){
                        if(other.getText().toString().equals("")){
                            cMessage = "Please enter other reason..";
                            Error = true;
                        }
                    }
                    if (Error) {
                        // Validation failures only show this dialog and return; nothing is sent.
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                        builder.setMessage(cMessage);
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        android.support.v7.app.AlertDialog alertDialog1 = builder.create();
                        alertDialog1.setCancelable(true);
                        alertDialog1.show();
                    }else {

                        // Each date field is read as dd-MM-yyyy and rewritten as yyyy-MM-dd, as
                        // the format strings passed show, before it is sent.
                        fromdate=utls.getDateByFormat(utls.getDateByFormat(cFromDate,"dd-MM-yyyy"),"yyyy-MM-dd");

                        todate=utls.getDateByFormat(utls.getDateByFormat(CToDate,"dd-MM-yyyy"),"yyyy-MM-dd");
                        if (spnhd.getSelectedItem().toString().equals("Yes")) {
                            hd = "Y";
                            // A half-day leave covers a single day, so the to-date sent is the
                            // from-date even if the to-date field differs.
                            todate=fromdate;
                        }
                        else {
                            hd = "N";
                        }
                        String hdtemp=spnhdt.getSelectedItem().toString();
                        if(hdtemp.equals("First")){
                            hdt="F";
                        }else if(hdtemp.equals("Second")){
                            hdt="S";
                        }

                        // reasoncd is set only by the reason spinner's listener, and the reason
                        // map has only the keys "3" and "34". If no code has been set, get returns
                        // null, the equals call throws, and the catch below shows the error, so
                        // nothing is submitted and no navigation happens.
                        if (reason.get(reasoncd).equals("Others")) {
                            // For Others, the typed text is sent as the reason. Otherwise the
                            // label of the selected reason spinner item is sent.
                            Sreason = other.getText().toString();
                        } else {
                            Sreason = spnreason.getSelectedItem().toString();
                        }

                        // The stored checkno is sent both as the applicant and as the user id.
                        checkno = BestlmsSharedPreferences.readSharedSetting(getContext(), "checkno", "");
                        userid = checkno;

                        LeaveService leas = new LeaveService();
                        // The leave type is fixed to "SL". recoffs and sancoffs hold whatever the
                        // officer spinner listeners last stored, and the three null arguments and
                        // the empty string fill slots this form does not collect.
                        leas.applyLeave(checkno, "SL", hd, hdt, fromdate, todate, "",reasoncd, Sreason, null, null, null, recoffs, sancoffs,userid,getContext());

                        // Navigation runs right after applyLeave returns; the shown code checks no
                        // result from it before leaving the form.
                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // Replace the contents of the container with the new fragment
                        transaction.replace(R.id.content_frame, new dashboard_main());
                        // Complete the changes added above
                        transaction.commit();

                    }
                }catch(Exception e) {
                    // Any exception raised during submit ends up here and its text is shown as a
                    // toast, so the form stays open.
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation, because leaving the form drops every value entered.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to go to Dashboard?\nChanges made wont be saved!!");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();

                        // Unlike the submit path, this path calls Dashboard.setDashboard and gives
                        // the new dashboard fragment a "refresh" argument of "1".
                        Dashboard.setDashboard();
                        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // Replace the contents of the container with the new fragment
                        dashboard_main dbm = new dashboard_main();
                        Bundle b = new Bundle();
                        b.putString("refresh","1");
                        dbm.setArguments(b);

                        transaction.replace(R.id.content_frame, dbm);
                        // Complete the changes added above
                        transaction.commit();
                    }
                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                android.support.v7.app.AlertDialog alertDialog1 = builder.create();
                alertDialog1.setCancelable(true);
                alertDialog1.show();
            }
        });

        // Each of these settings must already hold integer text. An empty or missing value makes
        // Integer.parseInt throw NumberFormatException here, inside onCreateView.
        String psid=BestlmsSharedPreferences.readSharedSetting(getContext(), "psid", "");
        String LFA_OFFs=BestlmsSharedPreferences.readSharedSetting(getContext(),"Leaveofficer","");
        Integer df_recoff=Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultrecofficer",""));
        Integer df_sancoff=Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultsancofficer",""));
        //get groupofficers
        recoff=utls.fillOfficerList(LFA_OFFs,psid,df_recoff,"R");
        sancoff=utls.fillOfficerList(LFA_OFFs,psid,df_sancoff,"S");

        // A result of -1 is skipped below, so the spinner then stays on its first entry.
        int rec_index=utls.getIndexFromOfficerList(recoff,df_recoff);
        int sanc_index=utls.getIndexFromOfficerList(sancoff,df_sancoff);

        ArrayAdapter adapter = ArrayAdapter.createFromResource(getContext(), R.array.halfday, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnhd.setAdapter(adapter);
        // "No" disables the half type spinner, sets it back to position 0 and lets the to-date be
        // picked. "Yes" enables the half type, locks the to-date and copies the from-date text
        // into it.
        spnhd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hd = parent.getItemAtPosition(position).toString();
                if (hd.equals("No")) {
                    spnhdt.setEnabled(false);
                    ToDateEdit.setEnabled(true);
                    spnhdt.setSelection(0);
                } else if (hd.equals("Yes")) {
                    spnhdt.setEnabled(true);
                    ToDateEdit.setEnabled(false);
                    ToDateEdit.setText(FromDateEdit.getText());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter adapter1 = ArrayAdapter.createFromResource(getContext(), R.array.halfdaytype, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnhdt.setAdapter(adapter1);

        ArrayAdapter adapter2 = ArrayAdapter.createFromResource(getContext(), R.array.Certificate, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        Certificate.setAdapter(adapter2);

        ArrayAdapter adapter3 = ArrayAdapter.createFromResource(getContext(), R.array.SLreason, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnreason.setAdapter(adapter3);
        // Position 1 is the starting reason; reset() goes back to the same position.
        spnreason.setSelection(1);
        spnreason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Sreason = parent.getItemAtPosition(position).toString();
                // The labels are matched exactly, case included. A label that matches neither case
                // leaves reasoncd and the other-reason views as they were.
                switch (Sreason) {
                    case "Not feeling well": {
                        reasoncd = "3";
                        // GONE frees the layout space the other-reason views held.
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                        break;
                    }
                    case "Others": {
                        other.setVisibility(View.VISIBLE);
                        specify.setVisibility(View.VISIBLE);
                        reasoncd = "34";
                        break;
                    }
                    default : {
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter ad1=new ArrayAdapter(getContext(),android.R.layout.simple_spinner_item,recoff);
        ad1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnrecoff.setAdapter(ad1);
        if(rec_index!=-1)
            spnrecoff.setSelection(rec_index);
        spnrecoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String temp=parent.getItemAtPosition(position).toString();
                // The officer id is taken as the first six characters, trimmed; for example, an
                // entry "12345 Name" gives "12345". An entry shorter than six characters makes
                // substring throw.
                recoffs=temp.substring(0,6).trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter ad2=new ArrayAdapter(getContext(),android.R.layout.simple_spinner_item,sancoff);
        ad2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnsacoff.setAdapter(ad2);
        if(sanc_index!=-1)
            spnsacoff.setSelection(sanc_index);
        spnsacoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String temp=parent.getItemAtPosition(position).toString();
                // Same six-character id rule as for the recommending officer.
                sancoffs=temp.substring(0,6).trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        reset = (Button) rootView.findViewById(R.id.Clear);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }

        });
 //Making Date fields focussable=false so that soft keyboard doesnot get opened by clicking the date fields
        ToDateEdit.setFocusable(false);
        FromDateEdit.setFocusable(false);
        // The half type stays disabled until the half-day spinner selects "Yes".
        spnhdt.setEnabled(false);
        return rootView;
    }
    /**
     * Clears the form by moving the half-day spinner to position 2, the half type to position 0
     * and the reason back to position 1, and by emptying both dates. The spinner listeners then
     * run for the new selections, but the calendars, officer choices and typed other-reason text
     * are kept.
     */
    void reset(){
        spnhd.setSelection(2);
        spnhdt.setSelection(0);
        spnreason.setSelection(1);
        FromDateEdit.setText("");
        ToDateEdit.setText("");
        specify.setVisibility(View.GONE);
        other.setVisibility(View.GONE);
    }
}
