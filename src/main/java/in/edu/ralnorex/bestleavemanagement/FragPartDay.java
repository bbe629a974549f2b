/*
 * Builds and submits a form for leave covering part of a single day. onCreateView binds the views
 * and wires a date picker and two 24-hour time pickers that write into read-only text fields. It
 * fills two officer spinners from stored settings and installs the submit, back and clear
 * handlers. Picker and spinner callbacks store their choices in instance fields, and the submit
 * handler reads them later, so a value it needs is set only after the matching view has reported a
 * choice. On valid input the handler computes the leave duration, calls LeaveService.applyLeave
 * and replaces the content frame with dashboard_main.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FragPartDay extends Fragment {

    /**
     * Created in the date callback with dd-MM-yyyy, the same pattern the submit handler passes to
     * getDateByFormat when it reads the date back, so the two must change together.
     */
    SimpleDateFormat sdf;
    EditText FromTimeEdit, ToTimeEdit;
    EditText PDDate;
    Spinner spnreason, spnrecoff, spnsacoff;
    EditText other;

    TextView specify;
    Context context;
    /**
     * FromCalendar and ToCalendar are read only to seed the time dialogs and no picker ever sets
     * them, so each time dialog opens at the time the fragment was created. DateCalender is
     * overwritten on each date pick, so the date dialog reopens at the last chosen date.
     */
    Calendar FromCalendar = Calendar.getInstance(),
             ToCalendar = Calendar.getInstance(), DateCalender = Calendar.getInstance();
    Button submit, reset, back;
    /**
     * leavetime holds the computed duration as HH:mm. hdt stays empty because the submit path
     * sends hd as N.
     */
    String myFormat, leavetime = null, fromdate, todate, fromtime, totime,
           hdt = "";

    /**
     * Display strings for the recommending (R) and sanctioning (S) officer spinners, replaced in
     * onCreateView by the lists from fillOfficerList.
     */
    ArrayList<String> sancoff = new ArrayList<>(), recoff = new ArrayList<>();
    /**
     * Officer codes cut from the selected spinner entries; they stay null until a spinner reports
     * a selection.
     */
    String sancoffs, recoffs;
    /**
     * reasoncd is the code sent with the request and the key into the reason map. Sreason first
     * holds the spinner text and, at submit, the text actually sent.
     */
    String Sreason, reasoncd, hd;
    String checkno, timefrom, timeto,userid;
    private FragmentActivity myContext;

    Utility utls=new Utility();
    /**
     * Maps each reason code the spinner listener can set back to its label; it is filled just
     * before the submit listener is installed.
     */
    HashMap<String, String> reason = new HashMap<>();

    public FragPartDay() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This inflater context is used for the picker dialogs, while the other calls use
        // getContext().
        context = inflater.getContext();
        final View rootView = inflater.inflate(
                R.layout.fragment_frag_part_day, container, false);
        ToTimeEdit = (EditText) rootView.findViewById(R.id.PDLToTime);

        final TimePickerDialog.OnTimeSetListener timeSetListener2 = new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The text is zero-padded HH:mm, for example 9:05 becomes 09:05; submit depends on
                // this fixed layout when it slices hours and minutes by position.
                totime = String.format(Locale.US, "%02d:%02d", view.getCurrentHour(), view.getCurrentMinute());
                ToTimeEdit.setText(String.format(Locale.US, "%02d:%02d", view.getCurrentHour(), view.getCurrentMinute()));

            }
        };

        ToTimeEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The final true asks for a 24-hour picker, so values run from 00:00 to 23:59 with
                // no AM/PM suffix in the text.
                new TimePickerDialog(context,
                        timeSetListener2, ToCalendar
                        .get(Calendar.HOUR_OF_DAY), ToCalendar
                        .get(Calendar.MINUTE), true).show();
            }
        });


        FromTimeEdit = (EditText) rootView.findViewById(R.id.PDLfromTime);

        final TimePickerDialog.OnTimeSetListener timeSetListener1 = new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                fromtime = String.format(Locale.US, "%02d:%02d", view.getCurrentHour(), view.getCurrentMinute());
                FromTimeEdit.setText(String.format(Locale.US, "%02d:%02d", view.getCurrentHour(), view.getCurrentMinute()));

            }
        };

        FromTimeEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                new TimePickerDialog(context,
                        timeSetListener1, FromCalendar
                        .get(Calendar.HOUR_OF_DAY), FromCalendar
                        .get(Calendar.MINUTE), true).show();
            }
        });

        PDDate = (EditText) rootView
                .findViewById(R.id.PDLdate);

        // for date picker going to select One date from calendar
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {

                // The picker's month is zero-based like Calendar.MONTH, so it is stored without
                // adjustment.
                DateCalender.set(Calendar.YEAR, year);
                DateCalender.set(Calendar.MONTH, monthOfYear);
                DateCalender.set(Calendar.DAY_OF_MONTH,
                        dayOfMonth);

                myFormat = "dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                PDDate.setText(sdf.format(DateCalender
                        .getTime()));
            }


        };

        PDDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                new DatePickerDialog(context,
                        date, DateCalender
                        .get(Calendar.YEAR), DateCalender
                        .get(Calendar.MONTH), DateCalender
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        spnreason = (Spinner) rootView.findViewById(R.id.reasonspin);
        spnrecoff = (Spinner) rootView.findViewById(R.id.recOffspin);
        spnsacoff = (Spinner) rootView.findViewById(R.id.sacOffspin);
        other = (EditText) rootView
                .findViewById(R.id.Otherreason);
        specify = (TextView) rootView.findViewById(R.id.Othertext);
        back = (Button) rootView.findViewById(R.id.Back);

        String psid, lstr_leaveOfficer;

        psid = BestlmsSharedPreferences.readSharedSetting(getContext(), "psid", "");
        lstr_leaveOfficer = BestlmsSharedPreferences.readSharedSetting(getContext(), "Leaveofficer", "");
        // Integer.parseInt throws NumberFormatException if the stored default officer setting is
        // empty or not a number, and this runs outside any try block, so the view is built only
        // when both settings hold numbers.
        final Integer lInt_defaultRecOffr = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(), "defaultrecofficer", ""));
        final Integer lInt_defaultSancOffr = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(), "defaultsancofficer", ""));

        // The letter argument picks which officer list is built, and the stored default officer is
        // passed along with the leave officer and psid settings.
        recoff = utls.fillOfficerList(lstr_leaveOfficer, psid, lInt_defaultRecOffr, "R");
        sancoff = utls.fillOfficerList(lstr_leaveOfficer, psid, lInt_defaultSancOffr, "S");

        // A result of -1 means the default officer is not in the list; the spinner then keeps its
        // first entry, as the checks below show.
        int lInt_defaultRecindex = utls.getIndexFromOfficerList(recoff, lInt_defaultRecOffr);
        int lInt_defaultSancindex = utls.getIndexFromOfficerList(sancoff, lInt_defaultSancOffr);


        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        ArrayAdapter<CharSequence> reasonadapter = ArrayAdapter
                .createFromResource(getContext(), R.array.PDreason,
                        android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        reasonadapter
                .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Apply the adapter to the spinner
        spnreason.setAdapter(reasonadapter);

        spnreason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Only the two labels below set a code; any other entry, including position 0,
                // leaves reasoncd and the Others field as they were.
                Sreason = parent.getItemAtPosition(pos).toString();

                switch (Sreason) {
                    case "Others":
                        other.setVisibility(View.VISIBLE);
                        specify.setVisibility(View.VISIBLE);
                        // Choosing Others reveals the free-text field and its label, because
                        // submit then requires typed text.
                        reasoncd = "34";
                        break;
                    case "Urgent Work":
                        reasoncd = "1";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                        break;

                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, recoff);
        // Specify the layout to use when the list of choices appears
        adapter1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Apply the adapter to the spinner
        spnrecoff.setAdapter(adapter1);

        if (lInt_defaultRecindex != -1) {
            spnrecoff.setSelection(lInt_defaultRecindex);
        }
        spnrecoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                recoffs = parent.getItemAtPosition(pos).toString();
                // The code is the entry's first six characters with surrounding spaces trimmed; an
                // entry shorter than six characters makes substring throw
                // StringIndexOutOfBoundsException.
                recoffs = recoffs.substring(0, 6).trim();

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, sancoff);
        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Apply the adapter to the spinner
        spnsacoff.setAdapter(adapter2);

        if (lInt_defaultSancindex != -1) {
            spnsacoff.setSelection(lInt_defaultSancindex);
        }


        spnsacoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                sancoffs = parent.getItemAtPosition(pos).toString();
                // Same six-character cut as for the recommending officer.
                sancoffs = sancoffs.substring(0, 6).trim();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // These keys match the codes set by the reason spinner listener; submit looks up reasoncd
        // here to decide whether to send the typed text.
        reason.put("1", "Urgent Work");
        reason.put("34", "Others");
        submit = (Button) rootView.findViewById(R.id.PDLsubmitbtn);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedview) {
                try {

                    String lstr_pddate = PDDate.getText().toString();
                    timefrom = FromTimeEdit.getText().toString();
                    timeto = ToTimeEdit.getText().toString();
                    String validationMsg = "";
                    // error is true when a check has failed; the alert is then shown instead of
                    // applying.
                    boolean error = false;

                    // Checks run in order and stop at the first failure, so only one message is
                    // shown at a time.
                    if (lstr_pddate.equals("")) {
                        error = true;
                        validationMsg = "Please select PD Date..";
                    } else if (FromTimeEdit.getText().toString().equals("")) {
                        error = true;
                        validationMsg ="Please select from time ..";
                    } else if (ToTimeEdit.getText().toString().equals("")) {
                        error = true;
                        validationMsg = "Please select to time ..";
                    } else if (Integer.toString(spnreason.getSelectedItemPosition()).equals("0")) {
                        error = true;
                        validationMsg = "Please select the reason ..";
                    } else if (spnreason.getSelectedItem().toString().equals("Others") && other.getText().toString().equals("")) {
                        error = true;
                        validationMsg = "Please enter other reason ..";
                    }

                    // The alert only dismisses; no request is sent and every field keeps its
                    // value.
                    if(error){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(validationMsg);
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert1 = builder.create();
                        alert1.setCancelable(true);
                        alert1.show();
                    }
                    else {

                        // The picked text goes through getDateByFormat twice, first with the
                        // dd-MM-yyyy pattern the date picker wrote, then with yyyy-MM-dd. From and
                        // to dates are the same value because the request covers one date.
                        fromdate = utls.getDateByFormat( utls.getDateByFormat(lstr_pddate,"dd-MM-yyyy"),"yyyy-MM-dd");
                        todate = utls.getDateByFormat(utls.getDateByFormat(lstr_pddate,"dd-MM-yyyy"),"yyyy-MM-dd");

                        // Positions 0-1 and 3-4 hold the hours and minutes of the HH:mm text
                        // written by the time pickers.
                        int starthrs = Integer.parseInt(timefrom.substring(0, 2));
                        int startmin = Integer.parseInt(timefrom.substring(3, 5));
                        int endhrs = Integer.parseInt(timeto.substring(0, 2));
                        int endmin = Integer.parseInt(timeto.substring(3, 5));
                        startmin = startmin + starthrs * 60;
                        // a late-evening start with an earlier end time runs past midnight
                        if (starthrs > endhrs) {
                            // Only a start hour of 21 or later is treated as overnight. For 22:30
                            // to 01:15, start is 30 + 22 * 60 = 1350, the end hour becomes 1 + 24
                            // = 25, end is 15 + 25 * 60 = 1515, giving 165 minutes.
                            if (starthrs >= 21)
                                endhrs = endhrs + 24;
                        }
                        endmin = endmin + endhrs * 60;

                        int leaveminutes = endmin - startmin;
                        // An end at or before the start is rejected. For example, 10:00 to 09:00
                        // gives 600 and 540 because 10 is below 21, and equal times give zero
                        // minutes.
                        if (startmin >= endmin) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage("Please check selected Times..");
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert1 = builder.create();
                            alert1.setCancelable(true);
                            alert1.show();

                        } else {

                            // Minutes are split into whole hours and the remainder, so 165 becomes
                            // 02:45.
                            leavetime = String.format("%02d", leaveminutes / 60)
                                    .concat(":");
                            leavetime = leavetime.concat(String.format("%02d",
                                    leaveminutes % 60));

                            hd = "N";
                            hdt = "";

                            // reason.get returns null when reasoncd is not one of the two mapped
                            // codes, and calling equals on that throws NullPointerException, which
                            // the catch below shows as a toast.
                            if (reason.get(reasoncd).equals("Others"))
                                Sreason = other.getText().toString();
                            else
                                Sreason = spnreason.getSelectedItem().toString();


                            // The stored check number is sent both as the applicant and as the
                            // user id.
                            checkno = BestlmsSharedPreferences.readSharedSetting(getContext(), "checkno", "");
                            userid = checkno;

                            LeaveService service =new LeaveService();
                            // Arguments are positional: type PD, hd N, empty hdt, the same from
                            // and to date, an empty string, then reason code and text, both times,
                            // the duration, both officer codes and the user id.
                            service.applyLeave(checkno,"PD",hd,hdt,fromdate,todate,"",reasoncd,Sreason,timefrom,timeto,leavetime,recoffs,sancoffs,userid,getContext());

                            Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                            // The dashboard replaces this fragment as soon as applyLeave returns;
                            // nothing here inspects a result from that call.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, new dashboard_main());
                            fragmentTransaction.commit();

                        }
                    }
                }catch (Exception e){
                    // Any exception on submit is shown, and the user stays on the form.
                    e.printStackTrace();
                    // e.toString includes the exception class name as well as its message.
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Asks for confirmation before leaving, because the values entered on the form are
                // not stored anywhere by this path.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to go to Dashboard?\nChanges made wont be saved!!");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                        // Unlike the submit path, going back calls Dashboard.setDashboard and
                        // passes refresh set to "1" in the dashboard's arguments.
                        Dashboard.setDashboard();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        dashboard_main kk = new dashboard_main();
                        Bundle args = new Bundle();
                        args.putString("refresh","1");
                        kk.setArguments(args);
                        fragmentTransaction.replace(R.id.content_frame, kk);
                        fragmentTransaction.commit();
                    }
                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //  Action for 'NO' Button
                        dialog.dismiss();

                    }
                });

                AlertDialog alert1 = builder.create();
                alert1.setCancelable(true);
                alert1.show();

            }
        });

        reset = (Button) rootView.findViewById(R.id.Clear);
        // Clear touches only the date, time and reason views; the officer spinners and the stored
        // officer codes stay as they are.
        reset.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                reset();

            }

        });

        // Non-focusable fields take no keyboard input, so a tap goes straight to the click
        // listener and their text comes only from the pickers.
        PDDate.setFocusable(false);
        FromTimeEdit.setFocusable(false);
        ToTimeEdit.setFocusable(false);
        // Hides the Others label at start; the Others text field is not hidden here, so its first
        // visibility comes from the layout.
        specify.setVisibility(View.GONE);

        return rootView;

    }


    /**
     * Empties the three picker fields, moves the reason spinner back to position 0 and hides the
     * Others field and label. Fields such as fromtime, reasoncd and recoffs keep their last
     * values, but submit validates the text fields, so a cleared form still fails validation.
     */
    void reset() {
        FromTimeEdit.setText("");
        ToTimeEdit.setText("");
        PDDate.setText("");
        spnreason.setSelection(0);
        specify.setVisibility(View.GONE);
        other.setVisibility(View.GONE);
    }



}
