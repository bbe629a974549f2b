/*
 * Collects stateless helpers for the leave screens. They turn a JSON officer response into spinner
 * rows of the form six-digit check number, " - ", name, and find a check number's row again.
 * Others convert dates to and from strings, count whole days between two dates, and build year and
 * month choices. The methods share no instance state, so they can be called in any order on any
 * instance.
 */
package in.edu.ralnorex.bestleavemanagement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utility
{
    /**
     * Static, so one copy of each message serves every caller of the class.
     */
    public static String networkDataError = "Check your Internet connection";
    public static String requestDataError = "Error in getting data from BEST-LMS server";

    /********************************************************************************************************************************************
     * Function Name       ::  getIndexFromOfficerList
     * Description         ::  This function will take a leave officer check no as input and return the index of the office if found
     *                         in  the spinner list.
     *
     *                         Format of strings in list - [empcheckno(6 digits) - empname]
     **********************************************************************************************************************************************/
    public int  getIndexFromOfficerList(ArrayList<String> officerList , Integer officerPsId)
    {
        // Advances in step with the loop so that the value returned is the list position of the
        // matching row.
        int index = 0;
        for(String listitem:officerList)
        {
            // Pads the id to six digits to match the prefix fillOfficerList writes, e.g. 1234
            // becomes 001234. The placeholder row starts with spaces, so it never matches a
            // number.
            String empcheckno = String.format("%06d", officerPsId);
            if(listitem.substring(0, 6).equalsIgnoreCase(empcheckno))
                return index;

            index++;

        }

        // Reached when no row matches, including for an empty list.
        return -1;
    }




    /********************************************************************************************************************************************
     * Function Name       ::  fillOfficerList
     * Description         ::  This function will generate the Officer List for the officer spinner
     *
     *                         Request Type -
     *                                        1)R - officer than employee
     *                                        2)S - next senior officer
     **********************************************************************************************************************************************/
    public ArrayList<String> fillOfficerList(String jsonString , String empCompany , Integer empCheckno, String requestType) {

        ArrayList<String> personList = new ArrayList<String>();

        int i = 0;

        try
        {
            // Add default dummy item at the begin of list
            personList.add("       --Select--");


            // Invalid JSON, a missing leaveofficer array or a missing field in an entry all jump
            // to the catch. The caller then gets the rows built up to that point, at least the
            // placeholder.
            org.json.JSONObject root = new org.json.JSONObject(jsonString);
            JSONArray officerList = root.getJSONArray("leaveofficer");

            if(officerList!=null) {
                for (i = 0; i < officerList.length(); i++) {
                    JSONObject personObj = officerList.getJSONObject(i);
                    // Only officers matching the psid or the check number are listed
                    if(!(personObj.getString("psid").equalsIgnoreCase(empCompany)||(personObj.getInt("checkno")==empCheckno)))
                        continue;

                        // Type R keeps every entry that passed the filter, and type S keeps only
                        // entries whose officertype is S. Any other type adds nothing. The check
                        // number is parsed and padded, so checkno "1234" with name A becomes
                        // "001234 - A".
                        if(requestType.equalsIgnoreCase("R"))
                            personList.add(String.format("%06d", Integer.parseInt(personObj.getString("checkno"))) + " - " + personObj.getString("name"));
                        else if (requestType.equalsIgnoreCase("S")&&personObj.getString("officertype").equalsIgnoreCase("S"))
                            personList.add(String.format("%06d", Integer.parseInt(personObj.getString("checkno"))) + " - " + personObj.getString("name"));




                }
            }
        }
        catch (Exception e)
        {
            // The error is only logged; no exception reaches the caller.
            e.printStackTrace();
        }




        // Index 0 is always the placeholder, so officer rows start at index 1, matching the
        // indexes getIndexFromOfficerList returns.
        return personList;

    }

    /********************************************************************************************************************************************
     * Function Name       ::  fillDefaultOfficerList
     * Description         ::  This function will generate the Officer List for the officer spinner
     *
     *                         Request Type -
     *                                        1)R - officer than employee
     *                                        2)S - next senior officer
     **********************************************************************************************************************************************/
    public ArrayList<String> fillDefaultOfficerList(String jsonString , String empCompany , Integer empCheckno, String requestType)
    {
        ArrayList<String> personList = new ArrayList<String>();

        int i = 0;

        try
        {
            // Add default dummy item at the begin of list
            personList.add("       --Select--");


            org.json.JSONObject root = new org.json.JSONObject(jsonString);
            // Uses the same row format and R/S rules as fillOfficerList, but reads the
            // leavedefaultofficer array with no psid or check-number filter, so empCompany and
            // empCheckno do not change the result.
            JSONArray officerList = root.getJSONArray("leavedefaultofficer");

            if(officerList!=null) {
                for (i = 0; i < officerList.length(); i++) {
                    JSONObject personObj = officerList.getJSONObject(i);
                    if(requestType.equalsIgnoreCase("R"))
                        personList.add(String.format("%06d", Integer.parseInt(personObj.getString("checkno"))) + " - " + personObj.getString("name"));
                    else if (requestType.equalsIgnoreCase("S")&&personObj.getString("officertype").equalsIgnoreCase("S"))
                        personList.add(String.format("%06d", Integer.parseInt(personObj.getString("checkno"))) + " - " + personObj.getString("name"));


                }
            }
        }
        catch (Exception e)
        {
            // As above, a failure part way through returns the rows added before it.
            e.printStackTrace();
        }




        return personList;
    }


    /**
     * A new formatter is built on each call. Text that does not fit the pattern makes parse throw
     * ParseException, which passes to the caller.
     */
    public Date getDateByFormat(String dateString , String dateFormat) throws Exception
    {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        Date returnDate =  sdf.parse(dateString);

        return returnDate;

    }

    public String getDate(Date dateValue) throws Exception
    {
        // Fixed yyyy-MM-dd pattern in the default time zone. The Date's millisecond value is
        // passed to format, which accepts a Number.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String date =  sdf.format(dateValue.getTime());

        return date;

    }


    public String getDateByFormat(Date dateValue , String format) throws Exception
    {
        // Same as getDate but with a caller-supplied pattern; an invalid pattern makes the
        // constructor throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        String date =  sdf.format(dateValue.getTime());

        return date;

    }


    public String getURLPath()
    {

        // A fixed value; nothing is read from settings.
        return "http://leave.example:8080/leaveservice";

    }

    public long getDiffOfDatesinDays(Date firstDate , Date secondDate) throws Exception
    {
        long diff = firstDate.getTime() - secondDate.getTime();

        // Divides by the 86,400,000 milliseconds in a day, and integer division truncates toward
        // zero. Dates 36 hours apart give 1, and a firstDate earlier than secondDate gives zero or
        // a negative count.
        long diffDays = diff / (24 * 60 * 60 * 1000);

        return diffDays;
    }


    public String getOutdoordescription(String code)
    {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric code. Codes 4
        // and any other unlisted number fall to the default and return an empty string.
        String description = "";
        //---------------------------------------------
        switch(Integer.parseInt(code))
        {
            case 1 : description = "Outdoor - IN"; break;
            case 2 : description = "Outdoor - OUT"; break;
            case 3 : description = "Outdoor - IN BETWEEN"; break;
            case 5 : description = "Full Outdoor"; break;
            case 6 : description = "Time Off [First]"; break;
            case 7 : description = "Time Off [Last]"; break;
            case 8 : description = "Full Time Off"; break;

            default:
                description = "";
        }
        return description;

    }

    public ArrayList<String> getYearList()
    {
        ArrayList<String> years =  new ArrayList<>();
        // The last year is the current one, or the next one during December, so the next year
        // already appears in December.
        int lastYear =  Calendar.getInstance().get(Calendar.YEAR);

        if(Calendar.getInstance().get(Calendar.MONTH)==Calendar.DECEMBER)
            lastYear = lastYear+1;

        int firstYear = 2017;

        // Index 0 is an empty entry, followed by each year from 2017 through lastYear in ascending
        // order.
        years.add("");

        for(int year = firstYear; year <= lastYear; year++)
                years.add(Integer.toString(year));


        return years;

    }


    public HashMap getMonthidHashMap()
    {

        // A raw map from month name to month number as a string. Iteration order is not calendar
        // order, and --Select-- maps to an empty string.
        HashMap monthsID = new HashMap();
        //-------------------------------------------
        monthsID.put("--Select--","");
        monthsID.put("January","1");
        monthsID.put("February","2");
        monthsID.put("March","3");
        monthsID.put("April","4");
        monthsID.put("May","5");
        monthsID.put("June","6");
        monthsID.put("July","7");
        monthsID.put("August","8");
        monthsID.put("September","9");
        monthsID.put("October","10");
        monthsID.put("November","11");
        monthsID.put("December","12");


        return monthsID;
    }



}
