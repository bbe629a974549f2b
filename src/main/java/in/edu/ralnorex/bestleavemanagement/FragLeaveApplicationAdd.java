/*
 * Builds and runs the screen where a user fills in and submits a leave application. onCreateView
 * binds the widgets, reads default officer codes from shared preferences, and wires listeners. The
 * two-letter prefix of the chosen leave type decides which date, half-day and time fields are
 * shown, and later which of them submit validates. Date and time pickers write formatted text into
 * the fields, and submit reads that text back, checks it, converts it into the values the fields
 * hold, and passes them to LeaveService before switching to the dashboard. The view button fetches
 * that day's punch times in the background and shows them in a reusable dialog.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in package-visible fields because the anonymous listeners created in
 * onCreateView read and write them: pickers write calendars and time strings, spinners write
 * reason and officer codes, and submit reads all of these.
 */
public class FragLeaveApplicationAdd extends Fragment {
    Button btn_back,btn_reset,btn_submit,btn_view;
    Spinner spin_lvtypeid,spin_halfdaymark,spin_half,spin_reasoncd,spin_recofficer,spin_sancofficer;
    TextView txtview_halfdaymark,txtview_half,txtview_pdmessage,txtview_inlieudate,txtview_otherreason,txtview_todate;
    TextView txtview_timefrom,txtview_timeto;
    EditText edittxt_fromdate,edittxt_todate,edittxt_inlieudate,edittxt_timefrom,edittxt_timeto,edittxt_otherreason;
    /**
     * Each picker has its own Calendar that keeps the last picked value, so reopening a dialog
     * starts at the previous choice rather than today. Only the year, month and day of the date
     * calendars, and the hour and minute of the time calendars, are ever set.
     */
    Calendar FromDtCalendar = Calendar.getInstance(),ToDtCalendar = Calendar.getInstance(),InlieuDtCalendar = Calendar.getInstance();
    Calendar TimeFromCalendar = Calendar.getInstance(),TimeToCalendar = Calendar.getInstance();
    SimpleDateFormat sdf;
    Context context;
    /**
     * These strings are the values passed to LeaveService on submit. Some are filled by listeners
     * as the user works, such as strReasoncd, strTimefrom and strRecofficer, and the rest are
     * filled inside the submit handler just before the service call.
     */
    String myFormat,strLvtypeid,strHalfdaymark,strHalf,strFromdate,strTodate,strInlieudate,strReasoncd,strReason;
    String strTimefrom,strTimeto,strLeavetime,strRecofficer,strSancofficer,strUserid,strCheckno;
    /**
     * Display entries for the sanction officer spinner; replaced in onCreateView by the list built
     * from shared preferences, and the spinner adapter wraps that replacement list.
     */
    ArrayList<String> sancoff = new ArrayList<String>();
    ArrayList<String> recoff = new ArrayList<String>();
    View DialogView;
    private FragmentActivity myContext;
    /**
     * Gate between the CL count check and applyLeave in the submit handler; it is reset to false
     * at the start of each accepted submit.
     */
    boolean allowtoinsertleave = false;
    /**
     * Maps reason code back to its label; filled near the end of onCreateView and read on submit
     * to decide whether the reason text comes from the free-text field.
     */
    HashMap<String, String> reasoncdHashmap= new HashMap<String, String>();
    Utility utls = new Utility();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflater's context is kept because the picker dialogs and the punch fetch are
        // created later inside listeners, where it is used as their context.
        context = inflater.getContext();
        View rootView = inflater.inflate(R.layout.fragment_leave_application_add, container, false);
        // Inflated once with no parent and reused each time punch data is shown, so FetchPunchData
        // has to detach it from any earlier dialog before attaching it again.
        DialogView = inflater.inflate(R.layout.activity_report_daily_punch_monthly_item_details, container, false);
        spin_lvtypeid=rootView.findViewById(R.id.spin_lvtypeid);
        txtview_halfdaymark=rootView.findViewById(R.id.txtview_halfdaymark);
        spin_halfdaymark=rootView.findViewById(R.id.spin_halfdaymark);
        txtview_half=rootView.findViewById(R.id.txtview_half);
        spin_half=rootView.findViewById(R.id.spin_half);
        edittxt_fromdate=rootView.findViewById(R.id.edittxt_fromdate);
        txtview_todate=rootView.findViewById(R.id.txtview_todate);
        edittxt_todate=rootView.findViewById(R.id.edittxt_todate);
        txtview_inlieudate=rootView.findViewById(R.id.txtview_inlieudate);
        edittxt_inlieudate=rootView.findViewById(R.id.edittxt_inlieudate);
        txtview_pdmessage=rootView.findViewById(R.id.txtview_pdmessage);
        txtview_timefrom=rootView.findViewById(R.id.txtview_timefrom);
        edittxt_timefrom=rootView.findViewById(R.id.edittxt_timefrom);
        txtview_timeto=rootView.findViewById(R.id.txtview_timeto);
        edittxt_timeto=rootView.findViewById(R.id.edittxt_timeto);
        spin_reasoncd=rootView.findViewById(R.id.spin_reasoncd);
        spin_recofficer=rootView.findViewById(R.id.spin_recofficer);
        spin_sancofficer=rootView.findViewById(R.id.spin_sancofficer);
        txtview_otherreason=rootView.findViewById(R.id.txtview_otherreason);
        edittxt_otherreason=rootView.findViewById(R.id.edittxt_otherreason);
        btn_back=rootView.findViewById(R.id.btn_back);
        btn_reset=rootView.findViewById(R.id.btn_reset);
        btn_view=rootView.findViewById(R.id.btn_view);

        // Leave type entries come from a resource array; only their first two characters are used
        // as the type code here and on submit.
        ArrayAdapter<CharSequence> lvtypeidadapter = ArrayAdapter.createFromResource(getContext(), R.array.lvtypeid, android.R.layout.simple_spinner_item);
        lvtypeidadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spin_lvtypeid.setAdapter(lvtypeidadapter);
        // Android also calls this for the spinner's initial selection once it is laid out, so
        // resetPart runs when the screen first appears as well as on every change.
        spin_lvtypeid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reset must come first: it hides every optional field and clears the typed
                // values, so each branch below only turns on what its type needs and nothing from
                // the previous type stays visible or filled.
                resetPart();
                String selected = parent.getItemAtPosition(pos).toString();
                // The first two characters pick the layout. CL and PL keep the reset layout with
                // from date, to date and half-day; SL only preselects a reason. SO shows the
                // in-lieu date in place of the to date, PD shows the time range and the punch view
                // button, and TO shows both the in-lieu date and the time range.
                String str2 = selected.substring(0, 2);
                if (str2.equals("CL")) {

                } else if (str2.equals("PL")) {

                } else if (str2.equals("SL")) {
                    // Preselects reason position 4 in the reason spinner; its listener then sets
                    // strReasoncd from whatever label sits at that position.
                    spin_reasoncd.setSelection(4);
                } else if (str2.equals("SO")) {
                    spin_reasoncd.setSelection(5);
                    txtview_todate.setVisibility(View.GONE);
                    edittxt_todate.setVisibility(View.GONE);
                    txtview_halfdaymark.setVisibility(View.GONE);
                    spin_halfdaymark.setVisibility(View.GONE);
                    txtview_inlieudate.setVisibility(View.VISIBLE);
                    edittxt_inlieudate.setVisibility(View.VISIBLE);
                } else if (str2.equals("PD")) {
                    spin_reasoncd.setSelection(1);
                    txtview_todate.setVisibility(View.GONE);
                    edittxt_todate.setVisibility(View.GONE);
                    txtview_halfdaymark.setVisibility(View.GONE);
                    spin_halfdaymark.setVisibility(View.GONE);
                    txtview_pdmessage.setVisibility(View.VISIBLE);
                    txtview_timefrom.setVisibility(View.VISIBLE);
                    edittxt_timefrom.setVisibility(View.VISIBLE);
                    txtview_timeto.setVisibility(View.VISIBLE);
                    edittxt_timeto.setVisibility(View.VISIBLE);
                    btn_view.setVisibility(View.VISIBLE);
                } else if (str2.equals("TO")) {
                    spin_reasoncd.setSelection(1);
                    txtview_todate.setVisibility(View.GONE);
                    edittxt_todate.setVisibility(View.GONE);
                    txtview_halfdaymark.setVisibility(View.GONE);
                    spin_halfdaymark.setVisibility(View.GONE);
                    txtview_inlieudate.setVisibility(View.VISIBLE);
                    edittxt_inlieudate.setVisibility(View.VISIBLE);
                    txtview_pdmessage.setVisibility(View.VISIBLE);
                    txtview_timefrom.setVisibility(View.VISIBLE);
                    edittxt_timefrom.setVisibility(View.VISIBLE);
                    txtview_timeto.setVisibility(View.VISIBLE);
                    edittxt_timeto.setVisibility(View.VISIBLE);
                    btn_view.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Each from date pick also writes the same text into the to date field in both half-day
        // branches, so a single-day leave needs only one pick and the to date can then be changed
        // separately.
        DatePickerDialog.OnDateSetListener fromdate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                FromDtCalendar.set(Calendar.YEAR, year);
                FromDtCalendar.set(Calendar.MONTH, monthOfYear);
                FromDtCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The display format dd-MM-yyyy is the format submit and the view button expect
                // when they parse this text back; Locale.US keeps the digits as plain ASCII.
                myFormat = "dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                // Reads the half-day spinner's text; if that spinner has no adapter items this
                // would fail, but its adapter is set later in onCreateView, before any date can be
                // picked.
                String halfdaymkselected=spin_halfdaymark.getSelectedItem().toString();
                if(halfdaymkselected.equals("Yes"))
                {
                    edittxt_todate.setText(sdf.format(FromDtCalendar.getTime()));
                    edittxt_fromdate.setText(sdf.format(FromDtCalendar.getTime()));
                }
                else
                {
                    edittxt_fromdate.setText(sdf.format(FromDtCalendar.getTime()));
                    edittxt_todate.setText(sdf.format(FromDtCalendar.getTime()));
                }
            }

        };

        edittxt_fromdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the picker at the date last stored in FromDtCalendar; the listener above
                // updates that calendar, so the next opening starts there.
                new DatePickerDialog(context, fromdate, FromDtCalendar
                        .get(Calendar.YEAR), FromDtCalendar.get(Calendar.MONTH),
                        FromDtCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Sets only the to date field and ToDtCalendar; the from date is untouched, so a to date
        // earlier than the from date is not checked here.
        DatePickerDialog.OnDateSetListener todate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                ToDtCalendar.set(Calendar.YEAR, year);
                ToDtCalendar.set(Calendar.MONTH, monthOfYear);
                ToDtCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat = "dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                edittxt_todate.setText(sdf.format(ToDtCalendar.getTime()));
            }

        };

        edittxt_todate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(context, todate, ToDtCalendar
                        .get(Calendar.YEAR), ToDtCalendar.get(Calendar.MONTH),
                        ToDtCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The in-lieu date is used by SO and TO; it is also the date whose punches the view button
        // fetches for TO.
        DatePickerDialog.OnDateSetListener inlieudate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                InlieuDtCalendar.set(Calendar.YEAR, year);
                InlieuDtCalendar.set(Calendar.MONTH, monthOfYear);
                InlieuDtCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myFormat = "dd-MM-yyyy";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                edittxt_inlieudate.setText(sdf.format(InlieuDtCalendar.getTime()));
            }

        };

        edittxt_inlieudate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(context, inlieudate, InlieuDtCalendar
                        .get(Calendar.YEAR), InlieuDtCalendar.get(Calendar.MONTH),
                        InlieuDtCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The picker's current hour and minute are formatted as zero-padded HH:mm, for example
        // hour 9 and minute 5 give "09:05". Submit and the click handlers below rely on that fixed
        // shape when they cut the text at characters 0-1 and 3-4.
        TimePickerDialog.OnTimeSetListener timepickertimeto = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // strTimeto is kept alongside the field text and sent to the service; resetPart
                // sets it back to null whenever the leave type changes.
                strTimeto = String.format(Locale.US, "%02d:%02d", view.getCurrentHour(),
                        view.getCurrentMinute());
                edittxt_timeto.setText(String.format(Locale.US, "%02d:%02d", view.getCurrentHour(),
                        view.getCurrentMinute()));
            }
        };

        edittxt_timeto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String strfromtime,strTotime;
                strfromtime=edittxt_timefrom.getText().toString();
                strTotime=edittxt_timeto.getText().toString();

                // start the picker at the chosen "to" time, or at the "from" time if none is chosen yet
                if(!strfromtime.equalsIgnoreCase("") && strTotime.equalsIgnoreCase(""))
                {
                    TimeToCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strfromtime.substring(0, 2)));
                    TimeToCalendar.set(Calendar.MINUTE, Integer.parseInt(strfromtime.substring(3, 5)));
                }
                else if (!strTotime.equalsIgnoreCase("")) {
                    TimeToCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strTotime.substring(0, 2)));
                    TimeToCalendar.set(Calendar.MINUTE, Integer.parseInt(strTotime.substring(3, 5)));

                }
                new TimePickerDialog(context, timepickertimeto, TimeToCalendar
                        .get(Calendar.HOUR_OF_DAY), TimeToCalendar.get(Calendar.MINUTE),
                        true).show();
            }
        });

        // Reopens the from-time picker at the time already in the field, or at TimeFromCalendar's
        // current value when the field is empty.
        edittxt_timefrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String strfromtime;
                strfromtime = edittxt_timefrom.getText().toString();
                if (!strfromtime.equalsIgnoreCase("")) {
                    TimeFromCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strfromtime.substring(0, 2)));
                    TimeFromCalendar.set(Calendar.MINUTE, Integer.parseInt(strfromtime.substring(3, 5)));
                }
                // The listener is created inline here, unlike the to-time listener; it writes
                // strTimefrom and the field in the same HH:mm form.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        strTimefrom = String.format(Locale.US, "%02d:%02d", view.getCurrentHour(),
                                view.getCurrentMinute());
                        edittxt_timefrom.setText(String.format(Locale.US, "%02d:%02d", view.getCurrentHour(),
                                view.getCurrentMinute()));
                    }
                }, TimeFromCalendar
                        .get(Calendar.HOUR_OF_DAY), TimeFromCalendar.get(Calendar.MINUTE),
                        true).show();


            }
        });

        // Officer lists are built from shared preference values saved elsewhere; missing keys
        // default to empty strings.
        String strpsid,strLeaveofficer,strdefaultrecofficer,strdefaultsancofficer;

        strpsid=BestlmsSharedPreferences.readSharedSetting(getContext(), "psid" ,"");
        strLeaveofficer=BestlmsSharedPreferences.readSharedSetting(getContext(), "Leaveofficer","");
        strdefaultrecofficer=BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultrecofficer","");
        strdefaultsancofficer=BestlmsSharedPreferences.readSharedSetting(getContext(),"defaultsancofficer","");
        int recoffcdsel = 0,recindex,sancindex;
        int sancoffcdsel = 0;
        // default recommendation and sanction officer codes
        if(strdefaultrecofficer!=null && !(strdefaultrecofficer.trim().equalsIgnoreCase("")))
        {
            recoffcdsel=Integer.parseInt(strdefaultrecofficer);
        }
        if(strdefaultsancofficer!=null && !(strdefaultsancofficer.trim().equalsIgnoreCase("")))
        {
            sancoffcdsel=Integer.parseInt(strdefaultsancofficer);
        }
        // The same officer data and the same psid feed both lists; the last argument, R or S, and
        // the default code are the only differences between the two calls.
        recoff=utls.fillDefaultOfficerList(strLeaveofficer, strpsid,recoffcdsel,"R");
        sancoff=utls.fillDefaultOfficerList(strLeaveofficer, strpsid,sancoffcdsel,"S");
        // An index of -1 is treated below as the default officer not being in the list: the
        // spinner keeps its first entry and the alert that returns to the dashboard is shown.
        recindex=utls.getIndexFromOfficerList(recoff, recoffcdsel);
        sancindex=utls.getIndexFromOfficerList(sancoff, sancoffcdsel);

        ArrayAdapter<CharSequence> shalfdaymrkadapter = ArrayAdapter.createFromResource(getContext(), R.array.halfdaymark, android.R.layout.simple_spinner_item);
        shalfdaymrkadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spin_halfdaymark.setAdapter(shalfdaymrkadapter);

        // Switching to "No" hides and disables the half spinner and unlocks the to date; switching
        // to "Yes" copies the from date into the to date, locks the to date and shows the half
        // spinner. Any other label, such as a placeholder, changes nothing.
        spin_halfdaymark.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                String selectedhalfdaymk = parent.getItemAtPosition(pos).toString();
                if(selectedhalfdaymk.equals("No"))
                {
                    spin_half.setEnabled(false);
                    edittxt_todate.setEnabled(true);
                    // Putting the half spinner back at position 0 means a later switch to "Yes"
                    // starts with no half chosen, which submit rejects until one is picked.
                    spin_half.setSelection(0);
                    txtview_half.setVisibility(View.GONE);
                    spin_half.setVisibility(View.GONE);
                }
                else if(selectedhalfdaymk.equals("Yes"))
                {
                    spin_half.setEnabled(true);
                    edittxt_todate.setText(edittxt_fromdate.getText());
                    edittxt_todate.setEnabled(false);
                    txtview_half.setVisibility(View.VISIBLE);
                    spin_half.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<CharSequence> shalfadapter = ArrayAdapter.createFromResource(getContext(), R.array.half, android.R.layout.simple_spinner_item);
        shalfadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spin_half.setAdapter(shalfadapter);

        ArrayAdapter<CharSequence> sreasonadapter = ArrayAdapter.createFromResource(getContext(), R.array.reason, android.R.layout.simple_spinner_item);
        sreasonadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spin_reasoncd.setAdapter(sreasonadapter);

        // Turns the chosen reason label into the code stored in strReasoncd; only "Others" shows
        // the free-text field. An unmatched label, such as a placeholder at position 0, leaves
        // strReasoncd at its previous value, and submit rejects position 0 before that value is
        // used.
        spin_reasoncd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                strReason = parent.getItemAtPosition(pos).toString();
                switch (strReason)
                {
                    case "Urgent Work":
                        strReasoncd="1";
                        txtview_otherreason.setVisibility(View.GONE);
                        edittxt_otherreason.setVisibility(View.GONE);
                        break;
                    case "Domestic Work":
                        strReasoncd="2";
                        txtview_otherreason.setVisibility(View.GONE);
                        edittxt_otherreason.setVisibility(View.GONE);
                        break;
                    case "Not feeling well":
                        strReasoncd="3";
                        txtview_otherreason.setVisibility(View.GONE);
                        edittxt_otherreason.setVisibility(View.GONE);
                        break;
                    case "Going to native place":
                        strReasoncd="4";
                        txtview_otherreason.setVisibility(View.GONE);
                        edittxt_otherreason.setVisibility(View.GONE);
                        break;
                    case "Substitute Off":
                        strReasoncd="5";
                        txtview_otherreason.setVisibility(View.GONE);
                        edittxt_otherreason.setVisibility(View.GONE);
                        break;
                    case "Others":
                        // The code for "Others" is "34", not the next number in sequence; the
                        // reverse map filled below uses the same code, and submit looks it up
                        // there to decide where the reason text comes from.
                        strReasoncd="34";
                        txtview_otherreason.setVisibility(View.VISIBLE);
                        edittxt_otherreason.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> dataAdapterrec = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, recoff);
        dataAdapterrec.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spin_recofficer.setAdapter(dataAdapterrec);
        if(recindex!=-1)
        {
            // Selecting the default here makes Android report that position to the listener
            // registered next, which stores the officer code; without a selection the first entry
            // is reported instead.
            spin_recofficer.setSelection(recindex);
        }
        spin_recofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                strRecofficer = parent.getItemAtPosition(pos).toString();
                // Keeps only the first six characters, trimmed, of the chosen entry as the officer
                // value sent on submit; the rest of the entry is display text.
                strRecofficer=strRecofficer.substring(0, 6).trim();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ArrayAdapter<String> dataAdaptersanc = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, sancoff);
        dataAdaptersanc.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spin_sancofficer.setAdapter(dataAdaptersanc);
        if(sancindex!=-1)
        {
            spin_sancofficer.setSelection(sancindex);
        }
        spin_sancofficer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                strSancofficer = parent.getItemAtPosition(pos).toString();
                // Same six-character cut as for the recommendation officer, taken from the
                // sanction officer entry.
                strSancofficer=strSancofficer.substring(0, 6).trim();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Shown when either default officer code was not found in its list. The user is told to
        // have the officers assigned, and OK replaces this fragment with the dashboard; cancelling
        // the alert leaves the form open.
        if(sancindex==-1 || recindex==-1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String messageStr="Please check Rec/Sanc Officer is not assigned By your " +
                    "Est Section!!!";
            builder.setMessage(messageStr);
            builder.setTitle("Alert");
            builder.setIcon(R.drawable.ic_report_red_24dp);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                    Dashboard.setDashboard();
                    FragmentManager fm;
                    FragmentTransaction ft;
                    // getFragmentManager here is the fragment's own manager, so the dashboard
                    // replaces this fragment in the content_frame container of the host activity.
                    fm = getFragmentManager();
                    ft = fm.beginTransaction();
                    Fragment fragment = new dashboard_main();
                    ft.replace(R.id.content_frame, fragment);
                    ft.commit();

                }
            });
            AlertDialog alertbox = builder.create();
            alertbox.setCancelable(true);
            alertbox.show();
        }

        // Reverse of the mapping in the reason spinner listener; the keys must match the codes set
        // there, or the lookup on submit returns null for that code.
        reasoncdHashmap.put("1", "Urgent Work");
        reasoncdHashmap.put("2", "Domestic Work");
        reasoncdHashmap.put("3", "Not feeling well");
        reasoncdHashmap.put("4", "Going to native place");
        reasoncdHashmap.put("5", "Substitute Off");
        reasoncdHashmap.put("34", "Others");

        btn_submit=rootView.findViewById(R.id.btn_submit);

        // Submit runs in a fixed order: require a leave type, pick the required fields by type,
        // report the first missing field, convert dates and times, set the half-day values, choose
        // the reason text, then call LeaveService and open the dashboard. Any dialog shown before
        // the service call ends the attempt with nothing sent.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean boolvalidate = false;
                boolean blnHalfdaymark,blnTodate,blnInlieudate,blnTimefrom,blnTimeto;
                try {
                    String strfromdate=edittxt_fromdate.getText().toString();
                    String strtodate=edittxt_todate.getText().toString();
                    String strinlieudate=edittxt_inlieudate.getText().toString();
                    String strtimefrom=edittxt_timefrom.getText().toString();
                    String strtimeto=edittxt_timeto.getText().toString();
                    String strMessage="";
                    // Position 0 of the leave type spinner is treated as no type chosen; the
                    // position is compared as a string, so "0" here means index 0.
                    String selectedlvtypeid= Integer.toString(spin_lvtypeid.getSelectedItemPosition());
                    if(selectedlvtypeid.equals("0"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Please select Leave type..");
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertbox = builder.create();
                        alertbox.setCancelable(true);
                        alertbox.show();
                        return;
                    }
                    // Same two-character prefix that drove the layout in the leave type listener,
                    // so the required fields match the fields that were shown.
                    String strSelectedlvtype=spin_lvtypeid.getSelectedItem().toString().substring(0, 2);
                    // fields required by each leave type
                    switch (strSelectedlvtype)
                    {
                        case "CL":
                        case "PL":
                        case "SL":
                            blnHalfdaymark=true;
                            blnTodate=true;
                            blnInlieudate=false;
                            blnTimefrom=false;
                            blnTimeto=false;
                            break;
                        case "SO":
                            blnHalfdaymark=false;
                            blnTodate=false;
                            blnInlieudate=true;
                            blnTimefrom=false;
                            blnTimeto=false;
                            break;
                        case "PD":
                            blnHalfdaymark=false;
                            blnTodate=false;
                            blnInlieudate=false;
                            blnTimefrom=true;
                            blnTimeto=true;
                            break;
                        case "TO":
                            blnHalfdaymark=false;
                            blnTodate=false;
                            blnInlieudate=true;
                            blnTimefrom=true;
                            blnTimeto=true;
                            break;
                        // A prefix not listed above requires every optional field, including the
                        // half-day choice, to dates, in-lieu dates and both times.
                        default:
                            blnHalfdaymark=true;
                            blnTodate=true;
                            blnInlieudate=true;
                            blnTimefrom=true;
                            blnTimeto=true;
                            break;
                    }
                    // only the first failed check is reported
                    if(blnHalfdaymark && Integer.toString(spin_halfdaymark.getSelectedItemPosition()).equals("0"))
                    {
                        boolvalidate=true;
                        strMessage="Please select the half day..";
                    }
                    else if(blnHalfdaymark && Integer.toString(spin_halfdaymark.getSelectedItemPosition()).equals("1")
                            && Integer.toString(spin_half.getSelectedItemPosition()).equals("0"))
                    {
                        boolvalidate=true;
                        strMessage="Please select the half..";
                    }
                    else if(strfromdate.equals("")) {
                        boolvalidate = true;
                        strMessage = "Please select from date..";
                    }
                    else if(blnTodate && strtodate.equals("")) {
                        boolvalidate = true;
                        strMessage = "Please select to date..";
                    }
                    else if(blnInlieudate && strinlieudate.equals("")) {
                        boolvalidate = true;
                        strMessage = "Please select inlieu date..";
                    }
                    else if(blnTimefrom && strtimefrom.equals("")) {
                        boolvalidate = true;
                        strMessage = "Please select Time from..";
                    }
                    else if(blnTimeto && strtimeto.equals("")) {
                        boolvalidate = true;
                        strMessage = "Please select Time to..";
                    }
                    else if(Integer.toString(spin_reasoncd.getSelectedItemPosition()).equals("0"))
                    {
                        boolvalidate=true;
                        strMessage="Please select reason..";
                    }
                    else if(spin_reasoncd.getSelectedItem().toString().equals("Others")
                            && edittxt_otherreason.getText().toString().equals(""))
                    {
                        boolvalidate=true;
                        strMessage="Please enter other reason..";
                    }
                    //Check for Recommendation Officer
                    else if (strRecofficer.trim().equalsIgnoreCase(""))
                    {
                        boolvalidate = true;
                        strMessage = "Please select recommendation officer..";
                    }
                    //Check for Sanction Officer
                    else if (strSancofficer.trim().equalsIgnoreCase(""))
                    {
                        boolvalidate = true;
                        strMessage = "Please select sanction officer..";
                    }

                    if(boolvalidate)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(strMessage);
                        builder.setTitle("Alert");
                        builder.setIcon(R.drawable.ic_report_red_24dp);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertbox = builder.create();
                        alertbox.setCancelable(true);
                        alertbox.show();
                    }
                    else
                    {
                        // The type code sent to the service is the two-character prefix, not the
                        // full spinner text.
                        strLvtypeid=strSelectedlvtype;

                        // The inner call reads the dd-MM-yyyy text from the field, and the outer
                        // call writes it as yyyy-MM-dd, the form sent to the service.
                        strFromdate=utls.getDateByFormat(utls.getDateByFormat(strfromdate,"dd-MM-yyyy" ),"yyyy-MM-dd" );

                        if(blnTodate)
                        {
                            strTodate=utls.getDateByFormat(utls.getDateByFormat(strtodate,"dd-MM-yyyy" ),"yyyy-MM-dd" );
                        }
                        else
                        {
                            strTodate=strFromdate;
                        }
                        if(blnInlieudate)
                        {
                            strInlieudate=utls.getDateByFormat(utls.getDateByFormat(strinlieudate,"dd-MM-yyyy" ),"yyyy-MM-dd" );
                        }
                        else
                        {
                            // Types without an in-lieu date send null for it rather than an empty
                            // string.
                            strInlieudate=null;
                        }
                        // Both flags are true only for PD and TO. The times are parsed from the
                        // HH:mm field text and turned into minutes past midnight, and their
                        // difference becomes strLeavetime in HH:mm form.
                        if(blnTimefrom && blnTimeto)
                        {
                            int time_hh=Integer.parseInt(strtimefrom.substring(0, 2));
                            int tmp_hh=Integer.parseInt(strtimeto.substring(0, 2));
                            int time_mm=Integer.parseInt(strtimefrom.substring(3,5));
                            int tmp_mm=Integer.parseInt(strtimeto.substring(3,5));
                            // a late-evening start ending earlier on the clock runs past midnight
                            if ((time_hh > tmp_hh) && (time_hh >= 21)){
                                // Example: 22:30 to 01:15 gives time_hh 22 above tmp_hh 1 with
                                // time_hh at least 21, so tmp_hh becomes 25; then 22*60+30 = 1350
                                // and 25*60+15 = 1515, a difference of 165 minutes, "02:45".
                                tmp_hh=tmp_hh + 24;
                            }
                            time_hh=(time_hh * 60) + time_mm;
                            tmp_hh=(tmp_hh * 60) + tmp_mm;
                            // time_mm is reused to hold the difference in minutes. Example: 09:00
                            // to 17:30 gives 540 and 1050, so time_mm is 510, which prints as
                            // "08:30".
                            time_mm=tmp_hh - time_hh;

                            if(time_hh<tmp_hh) {
                                strLeavetime = (String.format("%02d", time_mm / 60)).concat(":").concat(String.format("%02d", time_mm % 60));
                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage("Please check selected Times..");
                                builder.setTitle("Alert");
                                builder.setIcon(R.drawable.ic_report_red_24dp);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertbox = builder.create();
                                alertbox.setCancelable(true);
                                alertbox.show();
                                return;
                            }
                        }
                        // Only CL, PL and SL, along with unknown prefixes, read the half-day
                        // spinners; every other type sends "N" and an empty half.
                        if(blnHalfdaymark)
                        {
                            String selectedhalfdm=spin_halfdaymark.getSelectedItem().toString();
                            if(selectedhalfdm.equals("Yes"))
                            {
                                strHalfdaymark="Y";
                                // A half-day leave always covers a single date, so the to date
                                // sent is forced back to the from date even if the to date field
                                // holds something else.
                                strTodate=strFromdate;
                                String selectedhalf=spin_half.getSelectedItem().toString();
                                // The half is coded as "F" for "First" and "S" for "Second"; any
                                // other label leaves strHalf at its previous value.
                                if(selectedhalf.equals("First"))
                                {
                                    strHalf="F";
                                }
                                else if(selectedhalf.equals("Second"))
                                {
                                    strHalf="S";
                                }
                            }
                            else
                            {
                                strHalfdaymark="N";
                                strHalf="";
                            }
                        }
                        else
                        {
                            strHalfdaymark="N";
                            strHalf="";
                        }

                        // Looks up the code set by the reason listener. For "Others" the typed
                        // text is sent as the reason, and for any other code the spinner label
                        // itself is sent.
                        if(reasoncdHashmap.get(strReasoncd).equals("Others"))
                        {
                            strReason=edittxt_otherreason.getText().toString();
                        }
                        else
                        {
                            strReason=spin_reasoncd.getSelectedItem().toString();
                        }

                        // The same stored checkno value is sent both as the applicant number and
                        // as the user id.
                        strCheckno=BestlmsSharedPreferences.readSharedSetting(getContext(), "checkno" ,"");
                        strUserid=strCheckno;
                        LeaveService service=new LeaveService();
                        // The flag is cleared before each attempt so a true value left over from
                        // an earlier submit cannot let a CL leave skip its count check.
                        setAllowtoinsertleave(false);

                        // For CL the flag stays false as far as this method goes, so applyLeave
                        // runs only if the count-check call, which receives the same values, turns
                        // it on. All other types go straight to applyLeave.
                        if(strLvtypeid.equalsIgnoreCase("CL")) {
                            service.chkCLCountAtLeaveEntry(strCheckno,strLvtypeid,strHalfdaymark,strHalf,strFromdate,strTodate,strInlieudate,strReasoncd,strReason,strTimefrom,strTimeto,strLeavetime,strRecofficer,strSancofficer,strUserid,getContext());
                        }else{
                            setAllowtoinsertleave(true);
                        }

                        if(getAllowtoinsertleave()) {
                            service.applyLeave(strCheckno, strLvtypeid, strHalfdaymark, strHalf, strFromdate, strTodate, strInlieudate, strReasoncd, strReason, strTimefrom, strTimeto, strLeavetime, strRecofficer, strSancofficer, strUserid, getContext());

                            Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();

                            FragmentManager fm;
                            FragmentTransaction ft;
                            fm = getFragmentManager();
                            ft = fm.beginTransaction();
                            dashboard_main dashboard_main = new dashboard_main();
                            // The "refresh" argument set to "1" is passed to the new dashboard
                            // fragment; the back and missing-officer paths open the dashboard
                            // without it.
                            Bundle args = new Bundle();
                            args.putString("refresh", "1");
                            dashboard_main.setArguments(args);
                            ft.replace(R.id.content_frame, dashboard_main);
                            ft.commit();
                        }
                    }

                }
                catch (Exception ex)
                {
                    // Any exception in the submit path, including parse failures on field text, is
                    // printed and shown in a short toast, and the form stays open so the user can
                    // correct it.
                    ex.printStackTrace();
                    Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Asks for confirmation before leaving; YES replaces this fragment with the dashboard, and
        // nothing typed into the form is kept.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String messageStr="Are you sure you want to go to Dashboard?\nChanges made won't be saved!!";
                builder.setMessage(messageStr);
                builder.setTitle("Alert");
                builder.setIcon(R.drawable.ic_report_red_24dp);
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getContext(), "Opening Dashboard... ", Toast.LENGTH_SHORT).show();
                        Dashboard.setDashboard();
                        FragmentManager fm;
                        FragmentTransaction ft;
                        fm = getFragmentManager();
                        ft = fm.beginTransaction();
                        Fragment fragment = new dashboard_main();
                        ft.replace(R.id.content_frame, fragment);
                        ft.commit();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertbox = builder.create();
                alertbox.setCancelable(true);
                alertbox.show();
            }
        });

        // Shows the punch times for one day: the in-lieu date for TO, the from date for any other
        // type. The button is made visible only for PD and TO. An empty date shows an alert
        // instead of fetching.
        btn_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String strfromdate=edittxt_fromdate.getText().toString();
                    String strlvtypeid=spin_lvtypeid.getSelectedItem().toString().substring(0, 2);
                    if(strlvtypeid.equalsIgnoreCase("TO")) {
                        String strinlieudate=edittxt_inlieudate.getText().toString();
                        if (strinlieudate.equals("")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            String messageStr="Please check Inlieu Date!!!";
                            builder.setMessage(messageStr);
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertbox = builder.create();
                            alertbox.setCancelable(true);
                            alertbox.show();
                        } else {
                            String strPunDate;
                            // Converts the displayed dd-MM-yyyy date to the yyyy-MM-dd form the
                            // punch request sends.
                            strPunDate=utls.getDateByFormat(utls.getDateByFormat(strinlieudate,"dd-MM-yyyy" ),"yyyy-MM-dd" );
                            System.out.println("pundate : " + strPunDate);
                            FetchPunchData(context, strPunDate, DialogView);
                        }
                    }
                    else {
                        if (strfromdate.equals("")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            String messageStr="Please check From Date!!!";
                            builder.setMessage(messageStr);
                            builder.setTitle("Alert");
                            builder.setIcon(R.drawable.ic_report_red_24dp);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertbox = builder.create();
                            alertbox.setCancelable(true);
                            alertbox.show();
                        } else {
                            String strPunDate;
                            strPunDate=utls.getDateByFormat(utls.getDateByFormat(strfromdate,"dd-MM-yyyy" ),"yyyy-MM-dd" );
                            System.out.println("pundate : " + strPunDate);
                            FetchPunchData(context, strPunDate, DialogView);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Making the date and time fields non-focusable means a tap fires their click listeners
        // and opens a picker instead of the keyboard, so their text always comes from a picker in
        // the fixed format.
        edittxt_fromdate.setFocusable(false);
        edittxt_todate.setFocusable(false);
        edittxt_inlieudate.setFocusable(false);
        edittxt_timefrom.setFocusable(false);
        edittxt_timeto.setFocusable(false);
        // The half spinner starts disabled and is enabled only when the half-day spinner is set to
        // "Yes".
        spin_half.setEnabled(false);

        btn_reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetAll();
            }

        });


        // The free-text reason starts hidden; the reason listener shows it when "Others" is
        // chosen.
        txtview_otherreason.setVisibility(View.GONE);
        edittxt_otherreason.setVisibility(View.GONE);
        return rootView;
    }
    /**
     * Puts the form back to its starting layout. Unlike resetPart it also moves the leave type to
     * position 0 and the reason to position 1, and it does not clear the stored time strings or
     * hide the view button; a change of leave type position makes the type listener run resetPart
     * as well.
     */
    void resetAll(){
        spin_lvtypeid.setSelection(0);
        // Half-day position 2 is the position both reset methods treat as the starting choice.
        spin_halfdaymark.setSelection(2);
        spin_half.setSelection(0);
        spin_reasoncd.setSelection(1);
        edittxt_fromdate.setText("");
        edittxt_todate.setText("");
        edittxt_inlieudate.setText("");
        edittxt_timefrom.setText("");
        edittxt_timeto.setText("");
        txtview_todate.setVisibility(View.VISIBLE);
        edittxt_todate.setVisibility(View.VISIBLE);
        txtview_halfdaymark.setVisibility(View.VISIBLE);
        spin_halfdaymark.setVisibility(View.VISIBLE);
        txtview_half.setVisibility(View.GONE);
        spin_half.setVisibility(View.GONE);
        txtview_inlieudate.setVisibility(View.GONE);
        edittxt_inlieudate.setVisibility(View.GONE);
        txtview_pdmessage.setVisibility(View.GONE);
        txtview_timefrom.setVisibility(View.GONE);
        edittxt_timefrom.setVisibility(View.GONE);
        txtview_timeto.setVisibility(View.GONE);
        edittxt_timeto.setVisibility(View.GONE);
        txtview_otherreason.setVisibility(View.GONE);
        edittxt_otherreason.setVisibility(View.GONE);
    }
    /**
     * Called by the leave type listener before it shows the fields for the new type. It clears
     * every entered date and time, the stored time strings and leave time, moves the reason to
     * position 0 and returns every optional view to hidden or shown as in the default layout.
     */
    void resetPart()
    {
        spin_halfdaymark.setSelection(2);
        spin_half.setSelection(0);
        // Reason position 0 is the position submit rejects as no reason, so the user must choose
        // one unless the type listener preselects one right after this call.
        spin_reasoncd.setSelection(0);
        edittxt_fromdate.setText("");
        edittxt_todate.setText("");
        edittxt_inlieudate.setText("");
        edittxt_timefrom.setText("");
        edittxt_timeto.setText("");
        strTimefrom=null;
        strTimeto=null;
        strLeavetime=null;
        txtview_todate.setVisibility(View.VISIBLE);
        edittxt_todate.setVisibility(View.VISIBLE);
        txtview_halfdaymark.setVisibility(View.VISIBLE);
        spin_halfdaymark.setVisibility(View.VISIBLE);
        txtview_half.setVisibility(View.GONE);
        spin_half.setVisibility(View.GONE);
        txtview_inlieudate.setVisibility(View.GONE);
        edittxt_inlieudate.setVisibility(View.GONE);
        txtview_pdmessage.setVisibility(View.GONE);
        txtview_timefrom.setVisibility(View.GONE);
        edittxt_timefrom.setVisibility(View.GONE);
        txtview_timeto.setVisibility(View.GONE);
        edittxt_timeto.setVisibility(View.GONE);
        txtview_otherreason.setVisibility(View.GONE);
        edittxt_otherreason.setVisibility(View.GONE);
        btn_view.setVisibility(View.GONE);
    }
    /**
     * Posts the stored check number, the given date, the user id and the stored mPin value to the
     * punch list endpoint on a background thread, then builds a dialog on the main thread from the
     * response. The punches are put into a JSONObject under keys time1, time2 and so on, and up to
     * twelve of them are shown next to the date.
     */
    private void FetchPunchData(Context mcontext, String strDate, final View DialogView) throws JSONException
    {
        class GetPunch extends AsyncTask<String,Void,String> {
            /**
             * The endpoint is the Utility base path with the punch list path appended; it is built
             * when the task object is created.
             */
            String strUrl = new Utility().getURLPath() + "/webresources/punch/getListOfPunch";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {

                RequestData rh = new RequestData();
                // Shared preferences are read inside doInBackground, so they are read on the
                // background thread each time the task runs.
                String strCheckno= BestlmsSharedPreferences.readSharedSetting(mcontext, "checkno" ,"");
                String strUserid=strCheckno;

                HashMap<String, String> data = new HashMap<String,String>();
                data.put("checkno",strCheckno);
                // params[0] is the date passed to execute at the end of FetchPunchData, already in
                // yyyy-MM-dd form.
                data.put("pundate",params[0]);
                data.put("userid",strUserid);
                data.put("mpin", BestlmsSharedPreferences.readSharedSetting(mcontext, "mPin",""));
                String result ="";

                result = rh.sendPostRequest(strUrl,data);
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject punObj = new JSONObject();
                    // The date stored here is the requested date, not a value from the response,
                    // so it is shown even when the response holds no punches.
                    punObj.put("date",strDate);
                    int count=0;
                    // isNull is true both when the response has no punchlist key and when that key
                    // holds JSON null; in either case only the date is filled. A response that is
                    // not valid JSON throws, and the outer catch shows it as a toast.
                    if(!((new JSONObject(result).isNull("punchlist")))) {
                        JSONArray arr = new JSONObject(result).getJSONArray("punchlist");
                        while (count < arr.length()) {
                            JSONObject obj = new JSONObject(arr.get(count).toString());
                            // Keys are numbered from 1 in array order, so the first punch is
                            // stored as time1 and the third as time3.
                            punObj.put("time" + String.valueOf(count + 1), obj.getString("puntime"));
                            count++;
                        }
                    }

                    // The dialog view is reused across calls, so it is removed from the parent it
                    // got from an earlier dialog; a view can have only one parent, and setView
                    // would fail otherwise.
                    if (DialogView.getParent() != null)
                        ((ViewGroup) DialogView.getParent()).removeView(DialogView);
                    final AlertDialog viewAlertDialog = new AlertDialog.Builder(mcontext).create();
                    viewAlertDialog.setView(DialogView);

                    View btn_close = DialogView.findViewById(R.id.btn_close);
                    // The close button is wired on every call; each new listener replaces the
                    // previous one and dismisses the dialog just created.
                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewAlertDialog.dismiss();
                        }
                    });

                        TextView txtview_date = (TextView) DialogView.findViewById(R.id.pundate);
                        TextView txtview_pun1 = (TextView) DialogView.findViewById(R.id.pun1);
                        TextView txtview_pun2 = (TextView) DialogView.findViewById(R.id.pun2);
                        TextView txtview_pun3 = (TextView) DialogView.findViewById(R.id.pun3);
                        TextView txtview_pun4 = (TextView) DialogView.findViewById(R.id.pun4);
                        TextView txtview_pun5 = (TextView) DialogView.findViewById(R.id.pun5);
                        TextView txtview_pun6 = (TextView) DialogView.findViewById(R.id.pun6);
                        TextView txtview_pun7 = (TextView) DialogView.findViewById(R.id.pun7);
                        TextView txtview_pun8 = (TextView) DialogView.findViewById(R.id.pun8);
                        TextView txtview_pun9 = (TextView) DialogView.findViewById(R.id.pun9);
                        TextView txtview_pun10 = (TextView) DialogView.findViewById(R.id.pun10);
                        TextView txtview_pun11 = (TextView) DialogView.findViewById(R.id.pun11);
                        TextView txtview_pun12 = (TextView) DialogView.findViewById(R.id.pun12);

                        Utility utls = new Utility();
                        try {
                            // The stored yyyy-MM-dd date is converted back to dd-MM-yyyy for
                            // display.
                            String strdate = punObj.has("date") ? utls.getDateByFormat(utls.getDateByFormat(punObj.getString("date"), "yyyy-MM-dd"), "dd-MM-yyyy") : "";
                            txtview_date.setText(strdate);
                            // A missing key and the text "null" both show as an empty field. Only
                            // time1 to time12 have views, so punches past the twelfth are stored
                            // in punObj but not shown.
                            txtview_pun1.setText(punObj.has("time1") && !punObj.getString("time1").equalsIgnoreCase("null") ? punObj.getString("time1") : "");
                            txtview_pun2.setText(punObj.has("time2") && !punObj.getString("time2").equalsIgnoreCase("null") ? punObj.getString("time2") : "");
                            txtview_pun3.setText(punObj.has("time3") && !punObj.getString("time3").equalsIgnoreCase("null") ? punObj.getString("time3") : "");
                            txtview_pun4.setText(punObj.has("time4") && !punObj.getString("time4").equalsIgnoreCase("null") ? punObj.getString("time4") : "");
                            txtview_pun5.setText(punObj.has("time5") && !punObj.getString("time5").equalsIgnoreCase("null") ? punObj.getString("time5") : "");
                            txtview_pun6.setText(punObj.has("time6") && !punObj.getString("time6").equalsIgnoreCase("null") ? punObj.getString("time6") : "");
                            txtview_pun7.setText(punObj.has("time7") && !punObj.getString("time7").equalsIgnoreCase("null") ? punObj.getString("time7") : "");
                            txtview_pun8.setText(punObj.has("time8") && !punObj.getString("time8").equalsIgnoreCase("null") ? punObj.getString("time8") : "");
                            txtview_pun9.setText(punObj.has("time9") && !punObj.getString("time9").equalsIgnoreCase("null") ? punObj.getString("time9") : "");
                            txtview_pun10.setText(punObj.has("time10") && !punObj.getString("time10").equalsIgnoreCase("null") ? punObj.getString("time10") : "");
                            txtview_pun11.setText(punObj.has("time11") && !punObj.getString("time11").equalsIgnoreCase("null") ? punObj.getString("time11") : "");
                            txtview_pun12.setText(punObj.has("time12") && !punObj.getString("time12").equalsIgnoreCase("null") ? punObj.getString("time12") : "");
                        } catch (JSONException e) {
                            // A JSON error while filling the views is shown as a toast, but the
                            // dialog is still shown below with whatever fields were filled before
                            // the error.
                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        viewAlertDialog.show();

                    }catch(Exception ex){ex.printStackTrace();Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();}

            }
        }
        // A new task object is created on every call because an AsyncTask instance can be executed
        // only once.
        GetPunch gp = new GetPunch();
        gp.execute(strDate);
    }

    /**
     * Read by the submit handler right after the CL count check to decide whether applyLeave runs.
     */
    boolean getAllowtoinsertleave() {
        return allowtoinsertleave;
    }
    /**
     * Set to false before each submit attempt and to true for every type other than CL.
     */
    void setAllowtoinsertleave(boolean allowtoinsertleave) {
        this.allowtoinsertleave = allowtoinsertleave;
    }
}
