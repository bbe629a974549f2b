/*
 * Builds a substitute-off leave form in which the user picks a from date and an in-lieu date, a
 * reason, and recommending and sanctioning officers, then sends it through LeaveService and
 * returns to the dashboard fragment. onCreateView inflates the layout and wires date pickers that
 * write into two Calendar fields. It fills the officer spinners from shared-preference settings
 * via Utility and attaches listeners that store the chosen reason code and officer codes in
 * fields. The submit handler validates the form, formats the calendars and passes those stored
 * fields to applyLeave. reset() runs only after other and specify are bound, since it touches
 * both.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class FragSubstituteLeave extends Fragment {

    /**
     * Display strings for recommending (recoff) and sanctioning (sancoff) officers; both are
     * replaced in onCreateView by the lists Utility builds, and they then back the two officer
     * spinners.
     */
    ArrayList<String> sancoff = new ArrayList<String>(),
            recoff = new ArrayList<String>() ;

    EditText other;
    TextView specify;
    Spinner spnreason;
    Spinner spnrecoff;
    Spinner spnsacOff;
    Button submit;
    Button reset, back;
    Spinner SubLhd;
    Spinner SubLhdt;
    String fromdate;
    String todate;
    /**
     * Half-day flag and half-day type sent with the application; submit always sets them to "N"
     * and empty.
     */
    String hd = "", hdt = "";
    /**
     * Reason code set by the reason spinner listener: "5" for Substitute off, "34" for Others; any
     * other label leaves the previous value in place.
     */
    String reasoncd;
    /**
     * Officer codes taken from the first six characters of the selected spinner entries.
     */
    String recoffs;
    String sancoffs;
    String Sreason;
    String inlieudate;
    SimpleDateFormat sdf;
    String myFormat;
    EditText FromDateEdit;
    EditText InlieuDateEdit;
    /**
     * Both calendars start at the current time. Submit reads these calendars, not the text fields,
     * so the text fields serve only as the not-empty check.
     */
    Calendar FromCalendar = Calendar.getInstance();
    Calendar InlieuCalendar = Calendar.getInstance();
    String checkno;
    String userid;
    private FragmentActivity myContext;
    Context context;
    Utility utls = new Utility();
    HashMap<String, String> reason = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        context=inflater.getContext();
        final View view = inflater.inflate(R.layout.fragment_frag_substitute_leave, container, false);

        InlieuDateEdit = (EditText) view.findViewById(R.id.toDateCal);

        final DatePickerDialog.OnDateSetListener inlieuDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar.MONTH is zero-based like the picker's monthOfYear, so the value is
                // stored unchanged.
                InlieuCalendar.set(Calendar.YEAR, year);
                InlieuCalendar.set(Calendar.MONTH, monthOfYear);
                InlieuCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat = "dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                InlieuDateEdit.setText(sdf.format(InlieuCalendar.getTime()));
            }
        };
        InlieuDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date InlieuCalendar currently holds, so reopening it
                // shows the last pick.
                new DatePickerDialog(context, inlieuDateListener, InlieuCalendar
                        .get(Calendar.YEAR), InlieuCalendar.get(Calendar.MONTH),
                        InlieuCalendar.get(Calendar.DAY_OF_MONTH )).show();
            }
        });

        FromDateEdit = (EditText) view.findViewById(R.id.fromDateCal);

        final DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                FromCalendar.set(Calendar.YEAR, year);
                FromCalendar.set(Calendar.MONTH, monthOfYear);
                FromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat = "dd-MM-yyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                FromDateEdit.setText(sdf.format(FromCalendar.getTime()));

                // The in-lieu date defaults to the chosen from date
                InlieuCalendar.setTime(FromCalendar.getTime());
                // setTime copies the moment rather than sharing the calendar, so a later in-lieu
                // pick does not move the from date.
                InlieuDateEdit.setText(sdf.format(FromCalendar.getTime()));
            }
        };
        FromDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Opens on the last chosen from date, or on today before any pick.
                final DatePickerDialog dialog = new DatePickerDialog(context, fromDateListener, FromCalendar
                        .get(Calendar.YEAR), FromCalendar.get(Calendar.MONTH),
                        FromCalendar.get(Calendar.DAY_OF_MONTH));
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MONTH, -6);
                dialog.show();
            }

        });

        spnreason = (Spinner) view.findViewById(R.id.reasonspin);
        spnrecoff = (Spinner) view.findViewById(R.id.recspin);
        spnsacOff = (Spinner) view.findViewById(R.id.sacspin);

        InlieuDateEdit = (EditText) view.findViewById(R.id.toDateCal);
        FromDateEdit = (EditText) view.findViewById(R.id.fromDateCal);
        specify = (TextView) view.findViewById(R.id.Otherreason);

        back = (Button) view.findViewById(R.id.back);

        // parseInt throws NumberFormatException when a default officer setting is empty or not a
        // number, so these keys must hold integers before this fragment is shown.
        String psid = BestlmsSharedPreferences.readSharedSetting(getContext(), "psid", "");
        String lvplcofficer = BestlmsSharedPreferences.readSharedSetting(getContext(), "Leaveofficer", "");
        Integer defrecoff = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(), "defaultrecofficer", ""));
        Integer defsancoff = Integer.parseInt(BestlmsSharedPreferences.readSharedSetting(getContext(), "defaultsancofficer", ""));

        // Build the recommending ("R") and sanctioning ("S") lists, then find each default
        // officer's position; -1 means not found, and the spinner then keeps its first entry.
        recoff = utls.fillOfficerList(lvplcofficer, psid, defrecoff,"R");
        sancoff = utls.fillOfficerList(lvplcofficer, psid, defsancoff,"S");

        int r = utls.getIndexFromOfficerList(recoff, defrecoff) ;

        int s= utls.getIndexFromOfficerList(sancoff, defsancoff) ;

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.SOreason, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnreason.setAdapter(adapter);

        spnreason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Sreason = arg0.getItemAtPosition(arg2).toString();

                // Switch on the label text; position 0 and any other label leave reasoncd
                // unchanged and keep the other-reason views as they are.
                switch (Sreason) {

                    case "Substitute off":
                        reasoncd = "5";
                        other.setVisibility(View.GONE);
                        specify.setVisibility(View.GONE);
                        break;
                    case "Others":
                        // Others shows the free-text box, whose text replaces Sreason at submit.
                        other.setVisibility(View.VISIBLE);
                        specify.setVisibility(View.VISIBLE);
                        reasoncd = "34";
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        ArrayAdapter recadp = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,recoff);
        recadp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnrecoff.setAdapter(recadp);
        // Preselect the default recommending officer when it was found in the list.
        if(r!=-1){
            spnrecoff.setSelection(r);
        }

        spnrecoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                recoffs = arg0.getItemAtPosition(arg2).toString();
                // Entries must be at least six characters long or substring throws; trim drops
                // padding, so an entry like "1234  Name" gives "1234".
                recoffs=recoffs.substring(0,6).trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        ArrayAdapter sacadp = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,sancoff);
        sacadp.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnsacOff.setAdapter(sacadp);
        // Preselect the default sanctioning officer when it was found in the list.
        if(s!=-1){
            spnsacOff.setSelection(s);
        }

        spnsacOff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                sancoffs = arg0.getItemAtPosition(arg2).toString();
                // Same six-character rule as the recommending spinner.
                sancoffs=sancoffs.substring(0,6).trim();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        reason.put("Substitute off", "5");
        reason.put("Others", "34");

        other = (EditText) view.findViewById(R.id.Otherreasontxt);
        other.setVisibility(View.GONE);

        submit = (Button) view.findViewById(R.id.SOsubmitbtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = "";

                // Checks run in order and stop at the first failure, so only one message shows:
                // from date, in-lieu date, a real reason (position 0 counts as none), then
                // other-reason text when Others is chosen.
                boolean error = false;

                if (FromDateEdit.getText().toString().equals("")) {
                    text = "Please select from date..";
                    error = true;
                } else if (InlieuDateEdit.getText().toString().equals("")) {
                    text = "Please select In-lieu date..";
                    error = true;
                } else if (spnreason.getSelectedItemPosition() == 0) {
                    text = "Please select reason..";
                    error = true;
                } else if (spnreason.getSelectedItem().toString().equals("Others")) {
                    if (other.getText().toString().equals("")) {
                        text = "Please enter other reason..";
                        error = true;
                    }
                }

                if (error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(text);
                    builder.setTitle("Alert");
                    builder.setIcon(R.drawable.ic_report_red_24dp);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();

                    alertDialog.setCancelable(true);

                    alertDialog.show();
                } else {
                    // Reformat the calendars as yyyy-MM-dd; from and to dates both come from
                    // FromCalendar, so the application covers a single day.
                    myFormat = "yyyy-MM-dd";
                    sdf = new SimpleDateFormat(myFormat, Locale.US);
                    fromdate = sdf.format(FromCalendar.getTime());
                    todate = sdf.format(FromCalendar.getTime());
                    inlieudate = sdf.format(InlieuCalendar.getTime()) ;
                    hd = "N";
                    hdt = "";
                    // The stored check number serves as both the applicant and the user id.
                    checkno= BestlmsSharedPreferences.readSharedSetting(getContext(),"checkno","");

                    userid = checkno;

                    // For Others the typed text is sent as the reason, while reasoncd still
                    // carries 34.
                    if (spnreason.getSelectedItem().toString().equals("Others"))
                        Sreason = other.getText().toString();
                    LeaveService ls = new LeaveService();
                    // The application goes out as type "SO" with the stored reason and officer
                    // codes; navigation to the dashboard follows as soon as this call returns.
                    ls.applyLeave(
                            checkno,"SO",hd,hdt,fromdate,todate,inlieudate,reasoncd,Sreason,null,
                            null,null,recoffs,sancoffs,userid,
                            getContext());
                    Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                    android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
                    android.support.v4.app.FragmentTransaction fragmentTransaction =
                            fragmentManager.beginTransaction();
                    // This dashboard gets no arguments, unlike the one the back button opens with
                    // refresh set to "1".
                    dashboard_main myFragment = new dashboard_main();
                    fragmentTransaction.replace(R.id.content_frame, myFragment);
                    fragmentTransaction.commit();
                }
            }
        });

        // Back asks for confirmation first, because leaving discards everything entered in the
        // form.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to go to Dashboard?\nChanges made wont be saved!!");
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);

                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                        // Dashboard.setDashboard() runs before the fragment swap, and the new
                        // dashboard receives refresh = "1" in its arguments.
                        Dashboard.setDashboard();
                        android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
                        android.support.v4.app.FragmentTransaction fragmentTransaction =
                                fragmentManager.beginTransaction();
                        dashboard_main frg = new dashboard_main();
                        Bundle args = new Bundle();
                        args.putString("refresh", "1");
                        frg.setArguments(args);

                        fragmentTransaction.replace(R.id.content_frame, frg);
                        fragmentTransaction.commit();
                    }
                });

                // NO only closes the dialog and leaves the form as it was.
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();

                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        reset = (Button) view.findViewById(R.id.Clear);

        // Clear runs the same reset used when the view is first built.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        // Non-focusable fields take no typed text, so a tap goes to the click listeners and opens
        // the pickers.
        InlieuDateEdit.setFocusable(false);
        FromDateEdit.setFocusable(false);
        specify.setVisibility(View.INVISIBLE);

        // Start from a cleared form with no reason chosen.
        reset();
            return view;
    }

    /**
     * Clears both date texts, leaves the reason spinner at position 0, which submit treats as no
     * reason chosen, and hides the other-reason views. The calendars keep their values, but the
     * empty texts still block submit until new dates are picked.
     */
    void reset()
    {

        spnreason.setSelection(1);
        FromDateEdit.setText("");
        InlieuDateEdit.setText("");
        spnreason.setSelection(0);
        specify.setVisibility(View.GONE);
        other.setVisibility(View.GONE);
    }



}
